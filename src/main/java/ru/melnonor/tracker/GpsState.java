package ru.melnonor.tracker;

/**
 * Application "RETTrack"
 *
 * GPS state constants.
 */
public class GpsState {
    /** GPS engine state */
    static final int GPS_STOPPED = 0;
    /**
     * Published in GPS_STATE events and stored in the i_gps_state preference.
     */
    static final int GPS_STARTED = 1;
    static final int GPS_FIX_STARTED = 2;
    static final int GPS_FIX_STOPPED = 3;
}
