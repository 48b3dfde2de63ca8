/*
 * Follows the GPS engine through the LocationManager and reports its state both as a GPS_STATE
 * event on the event bus and in the i_gps_state preference. Start registers the listener and Stop
 * removes it. In between, the callback reports engine start and stop, and turns satellite status
 * updates into fix-started or fix-stopped reports. gpsFixed remembers the last reported fix state,
 * so a change is published once rather than on every update.
 */
package ru.melnonor.tracker;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

/**
 * Application "RETTrack"
 * <p>
 * GPS state listener
 */
class GpsStatusListener implements GpsStatus.Listener {
    /**
     * True when the last reported state had at least one satellite used in the fix.
     */
    private boolean gpsFixed = false;
    private Context context = null;

    /**
     * Constructor get application context
     *
     * @param ctx
     */
    GpsStatusListener(Context ctx) {
        context = ctx;
    }

    /**
     * A missing location permission shows up as a SecurityException, which is logged; the listener
     * then stays unregistered.
     */
    void Start() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.addGpsStatusListener(this);
        } catch (SecurityException se) {
            Dbg.e("RITM.Tracker", se.toString());
        }
    }

    /**
     * Clears gpsFixed so that, after a restart, the first update with a fix is reported again.
     */
    void Stop() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.removeGpsStatusListener(this);
        gpsFixed = false;
        EventBus.getDefault().post(new BusEvent("GPS_STATE", GpsState.GPS_STOPPED));
        AppSettings.setIntPref("i_gps_state", GpsState.GPS_STOPPED);
    }

    /**
     * GPS callback
     * <p>
     * event The type of GPS event.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            // Only logged; the fix state comes from satellite status updates.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Dbg.v("RITM.Tracker", "GPS_EVENT_FIRST_FIX");
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                try {
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Passing null asks the manager for a new status object.
                    GpsStatus gpsStatus = lm.getGpsStatus(null);

                    Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> satI = satellites.iterator();
                    int satTotal = 0;
                    int satInFix = 0;
                    while (satI.hasNext()) {
                        GpsSatellite satellite = satI.next();
                        satTotal++;
                        if (satellite.usedInFix()) satInFix++;
                    }

                    // Logged only when some satellites are visible.
                    if (satTotal > 0) {
                        Dbg.v("RITM.Tracker", "satTotal " + satTotal + " satInFix " + satInFix);
                    }

                    /** Fix state changed */
                    if ((satInFix != 0) != gpsFixed) {
                        // Example: with gpsFixed false and satInFix 3, true differs from false, so
                        // gpsFixed becomes true and GPS_FIX_STARTED is posted; later updates with
                        // a fix post nothing until satInFix drops to 0.
                        gpsFixed = !gpsFixed;
                        int state = gpsFixed ? GpsState.GPS_FIX_STARTED : GpsState.GPS_FIX_STOPPED;
                        EventBus.getDefault().post(new BusEvent("GPS_STATE", state));
                        AppSettings.setIntPref("i_gps_state", state);
                    }
                } catch (SecurityException se) {
                    Dbg.e("RITM.Tracker", se.toString());
                }
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                Dbg.v("RITM.Tracker", "GPS_EVENT_STARTED");
                EventBus.getDefault().post(new BusEvent("GPS_STATE", GpsState.GPS_STARTED));
                AppSettings.setIntPref("i_gps_state", GpsState.GPS_STARTED);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Dbg.v("RITM.Tracker", "GPS_EVENT_STOPPED");
                // Reset so the next fix after the engine restarts is posted.
                gpsFixed = false;
                EventBus.getDefault().post(new BusEvent("GPS_STATE", GpsState.GPS_STOPPED));
                AppSettings.setIntPref("i_gps_state", GpsState.GPS_STOPPED);
                break;
        }
    }
}
