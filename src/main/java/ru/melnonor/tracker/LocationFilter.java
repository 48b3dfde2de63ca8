package ru.melnonor.tracker;

import android.location.Location;

/**
 * Application "RETTrack"
 * <p>
 * Loction filters
 */
class LocationFilter {
    private static final int   TIME_MAX = 120;
    private static final float ANGLE_MAX =   4.0F;
    private static final float DISTANCE_MAX =  50.0F;
    private static final float SPEED_MAX    = 300.0F;
    private static final float SPEED_HI     =  40.0F;
    private static final float SPEED_LO     =   2.5F;

    /** Location filter for GPS */
    static boolean isAcceptPointGPS(Location startLocation, Location endLocation) {
        boolean acceptable;

        // Difference of the two bearings, wrapped at 360; for example, 359 and 1 give 2.
        float angle = Math.abs(endLocation.getBearing() - startLocation.getBearing());
        if (angle > 180) angle = 360 - angle;
        float distance = startLocation.distanceTo(endLocation);
        // For example, 10 m/s becomes 36 km/h.
        float speed = (float)(endLocation.getSpeed() * 3.6); // m/sec -> km/hour
        long time = (endLocation.getTime() - startLocation.getTime()) / 1000; // msec -> sec

        if (!AppSettings.getInstance().getResources().getBoolean(R.bool.release_mode)) { // debug build
            acceptable = true;
        } else {
            if (speed > SPEED_MAX) { // unreal speed
                acceptable = false;
            } else if (speed <= SPEED_LO || speed >= SPEED_HI || angle <= ANGLE_MAX) { // filter point for radius and time
                acceptable = distance >= DISTANCE_MAX || time >= TIME_MAX;
            } else { // medium speed with direction change
                // A turn at medium speed is kept if at least a second has passed since the
                // previous point.
                acceptable = time >= 1; // skip duplicate fix
            }
        }

        if (acceptable) { // show values
            Dbg.v("RITM.Tracker", "GPS: " + Boolean.toString(acceptable) +
                    " - " + Float.toString(speed) + "km/h, " +
                    Float.toString(distance) + "m, " +
                    Long.toString(time) + "sec, " +
                    Float.toString(angle) + "deg");
        }

        return acceptable;
    }

    /** Location filter for NETWORK */
    static boolean isAcceptPointNET(Location startLocation, Location endLocation) {
        float accuracy = endLocation.getAccuracy();
        float distance = startLocation.distanceTo(endLocation);
        float speed = (float)(endLocation.getSpeed() * 3.6); // m/sec -> km/hour
        long time = (endLocation.getTime() - startLocation.getTime()) / 1000; // msec -> sec

        /** Point accepted when new coordinates and speed less MAX */
        boolean result = (distance != 0) && (speed < SPEED_MAX);

        /** DEBUG OUTPUT ONLY */
        Dbg.v("RITM.Tracker", "NET: " + Boolean.toString(result) +
                " - " + Float.toString(speed) + "km/h, " +
                Float.toString(distance) + "m, " +
                Long.toString(time) + "sec, " +
                Float.toString(accuracy) + "m");

        return result;
    }
}
