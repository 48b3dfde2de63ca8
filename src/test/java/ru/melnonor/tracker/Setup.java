package ru.melnonor.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the user and the phone have done before a test begins. */
class Setup {
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /** Consent given on the first screen and every permission granted. */
    static void consentAndPermissions() {
        AppSettings.setBooleanPref(PrefNames.BG_LOC_CONFIRM, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Turns the main looper, as the phone does, until cond holds; false after ms. */
    static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return true;
    }

    /** The i-th GPS fix of a drive north at 54 km/h, 111 m and 10 s apart. */
    static Location fix(int i) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(55.75 + 0.001 * i);
        l.setLongitude(37.62);
        l.setAltitude(150);
        l.setSpeed(15);
        l.setBearing(0);
        l.setAccuracy(5);
        l.setTime(1765530000000L + 10000L * i);
        return l;
    }
}
