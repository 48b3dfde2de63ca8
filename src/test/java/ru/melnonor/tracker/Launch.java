package ru.melnonor.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: the app under Robolectric, with Launch playing the phone's part. Run by name only:
 * mvn -B -q test -Dtest=Launch [-Dlaunch.seconds=10] [-Dlaunch.user=allow,start,alarm]
 * It starts the app and MainActivity as the launcher icon does, runs each service that the app
 * starts (one instance each, as a phone keeps it), gives a GPS fix each second while the app
 * listens, keeps the main looper going for launch.seconds and prints what the screen shows. launch.user lists what the user does, in order,
 * a second apart: allow (taps Allow, then grants what is asked), start (taps the start button),
 * alarm (holds the alarm button for alarm_delay_ms, then lets go).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service has one instance, as on a phone.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * This gives each start a fresh id from 1 up.
     */
    private int starts = 0;
    private Activity activity;
    private int fixes = 0;

    @Test
    public void run() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // This tracks the last resumed activity. act and printScreen work on it.
            public void onActivityResumed(Activity a) { activity = a; }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        List<String> user = new ArrayList<>(Arrays.asList(System.getProperty("launch.user", "").split(",")));
        // Splitting "" gives [""], and removing it means no launch.user runs no actions.
        user.remove("");
        long end = System.currentTimeMillis() + 1000 * Long.getLong("launch.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // One second of phone time passes per loop, so actions come a second apart.
            phone(1000);
            if (!user.isEmpty())
                act(user.remove(0));
        }
        printScreen();
        activity.finish();
        for (ServiceController<?> s : services.values())
            s.destroy();
        // Half a second more lets the looper and service threads run their teardown.
        phone(500);
    }

    /** The phone for a while: started services run, the GPS gives fixes, the main looper turns. */
    private void phone(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                services.get(name).withIntent(i).startCommand(0, ++starts);
            }
            // idleFor moves the looper clock by 100 ms, and the sleep gives real threads matching
            // wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // t is 0, 1000, 2000 and so on, so one fix is given per second; a 500 ms run gives one
            // at t=0.
            if (t % 1000 == 0)
                gps();
        }
    }

    private void gps() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        ShadowGpsLocationManager shadow = Shadow.extract(lm);
        // A fix is given only while something listens on GPS; fixes counts those given.
        if (!shadow.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            Location l = Setup.fix(fixes++);
            // The fix is stamped with the current time.
            l.setTime(System.currentTimeMillis());
            shadow.simulateLocation(l);
        }
        GnssStatus.Builder sats = new GnssStatus.Builder();
        // Six GPS satellites, each at 40 dB-Hz, 45° elevation and 90° azimuth, all with ephemeris
        // and almanac and all used in the fix.
        for (int sv = 1; sv <= 6; sv++)
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, sv, 40, 45, 90, true, true, true, false, 0, false, 0);
        // The new status is set before the listeners are told of it.
        ShadowGpsLocationManager.gnssStatus = sats.build();
        for (GpsStatus.Listener g : shadow.getGpsStatusListeners())
            g.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    private void act(String what) throws Exception {
        System.out.println("user: " + what);
        switch (what) {
            case "allow":
                Setup.tap(activity, activity.findViewById(R.id.allow_btn));
                Setup.grantAsked(activity);
                break;
            case "start":
                touch(R.id.start_btn, MotionEvent.ACTION_DOWN);
                touch(R.id.start_btn, MotionEvent.ACTION_UP);
                break;
            case "alarm":
                touch(R.id.alarm_btn, MotionEvent.ACTION_DOWN);
                // The phone keeps running while the alarm is held, for 500 ms past the alarm
                // delay, so the hold clearly passes it.
                phone(app.getResources().getInteger(R.integer.alarm_delay_ms) + 500);
                touch(R.id.alarm_btn, MotionEvent.ACTION_UP);
                break;
        }
    }

    /** A touch where the user sees the button: the alarm's centre, the start ring's middle. */
    private void touch(int id, int action) {
        View v = activity.findViewById(id);
        // This point lies on the start ring, about 0.8 of the width from its top-right corner
        // along the diagonal.
        float[] p = id == R.id.start_btn ? Setup.at(v, 0.44f, 0.56f) : Setup.at(v, 0.5f, 0.5f);
        Setup.touch(activity, p[0], p[1], action);
    }

    private void printScreen() {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private void print(View v) {
        // Hidden views are skipped with all their children.
        if (!v.isShown())
            return;
        String id = v.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(v.getId());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  text " + id + ": " + ((TextView) v).getText());
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            // "?" means the drawable was not made from a resource.
            System.out.println("  image " + id + ": " + (res > 0 ? app.getResources().getResourceEntryName(res) : "?"));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
