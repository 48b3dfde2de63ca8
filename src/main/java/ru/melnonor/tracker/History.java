/*
 * Holds one location fix as plain fields plus an index; it is serializable so HistoryTrack can
 * save its list to disk.
 */
package ru.melnonor.tracker;

import android.location.Location;

import java.io.Serializable;

/**
 *  Application "RETTrack"
 * <p>
 *  History trace class
 */
class History implements Serializable {
    float accuracy;
    double altitude;
    float bearing;
    double latitude;
    double longitude;
    float speed;
    long time;
    public int index;

    History(Location location, int index) {
        // Optional values missing from the fix are stored as 0.
        accuracy = location.hasAccuracy() ? location.getAccuracy() : 0;
        altitude = location.hasAltitude() ? location.getAltitude() : 0;
        bearing = location.hasBearing() ? location.getBearing() : 0;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        speed = location.hasSpeed() ? location.getSpeed() : 0;
        time = location.getTime();

        this.index = index;
    }
}
