package ru.melnonor.tracker;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test stand-in for the device's GpsStatus: Robolectric refuses the GpsStatus listener calls above
 * SDK 30 whatever the target, while a device keeps them for this target-29 app. Named in
 * robolectric.properties, so every run has it.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    /**
     * Copy-on-write, because listeners can be added or removed off the test thread while a test
     * reads the list.
     */
    private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<>();
    /** What getGpsStatus reports: set by a test or by Launch's GPS. */
    static volatile GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // The same listener added twice is held once, and the add always reports success.
        if (!listeners.contains(listener))
            listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Every call builds a status from whatever gnssStatus holds now. The field is volatile, so
        // a value set on another thread is seen.
        return GpsStatus.create(gnssStatus, 0);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // The live list, so a test sees later adds and removes.
        return listeners;
    }
}
