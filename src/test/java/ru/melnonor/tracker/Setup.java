package ru.melnonor.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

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
        // The first-screen consent flag.
        AppSettings.setBooleanPref(PrefNames.BG_LOC_CONFIRM, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** The user grants what the activity asked for, and the system delivers the answer. */
    static String[] grantAsked(Activity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // An int array starts as zeros, and 0 is PERMISSION_GRANTED, so every permission is
        // reported granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        return asked.requestedPermissions;
    }

    /** Turns the main looper, as the phone does, until cond holds; false after ms. */
    static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            // Each round moves the looper clock 50 ms and sleeps 50 ms so task threads can run.
            // With a condition that is always false, this simply pumps for ms.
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
        // 15 m/s is 54 km/h.
        l.setSpeed(15);
        l.setBearing(0);
        l.setAccuracy(5);
        l.setTime(1765530000000L + 10000L * i);
        return l;
    }

    /** A finger on the screen at (x, y) in the window. */
    static void touch(Activity a, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The point of v at (fx, fy) of its width from its top-left corner, in the window. */
    static float[] at(View v, float fx, float fy) {
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        // Both fractions scale by the width. tap passes fy = 0.5 * h / w to reach half the height.
        // For example, w 200 and h 100 give fy 0.25, and 0.25 * 200 = 50.
        return new float[]{l[0] + fx * v.getWidth(), l[1] + fy * v.getWidth()};
    }

    /** A tap in the middle of v, as a finger gives it. */
    static void tap(Activity a, View v) {
        float[] p = at(v, 0.5f, 0.5f * v.getHeight() / v.getWidth());
        touch(a, p[0], p[1], MotionEvent.ACTION_DOWN);
        touch(a, p[0], p[1], MotionEvent.ACTION_UP);
    }

    /** A quick horizontal fling across the window at height y. */
    static void swipe(Activity a, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Five events 10 ms apart: down, three moves a quarter of the way each, then up.
            MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, action, fromX + (toX - fromX) * i / 4, y, 0);
            a.dispatchTouchEvent(ev);
            ev.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live threads of the given kind. */
    static long threads(Class<? extends Thread> kind) {
        // Counts across the whole process, so threads left by earlier tests are included.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> kind.isInstance(t) && t.isAlive()).count();
    }

    /** Destroys the service, if any, and waits for its tasks to end, so that none outlives the test. */
    static void stop(ServiceController<?> service) throws InterruptedException {
        if (service != null)
            service.destroy();
        // The result is ignored; this waits at most 10 s.
        until(() -> threads(RitmServiceTask.class) + threads(GeoRitmTask.class) == 0, 10000);
    }

    /** Empties the track that an earlier test left in memory. */
    static void clearTrack() {
        while (HistoryTrack.getInstance().Size() > 0)
            HistoryTrack.getInstance().PopFront();
    }
}
