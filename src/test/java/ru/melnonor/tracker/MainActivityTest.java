/*
 * Drives MainActivity under Robolectric the way a user would, covering the consent screen,
 * permission results, the indicators, the start ring, holding the alarm, opening settings, copying
 * the id and the logo diagnostics. open prepares consent and permissions through Setup, can store
 * an id, builds the activity and only then registers on the EventBus. As a result, posted holds
 * only the events that come after the screen is up. Tests that build the activity themselves never
 * register, so nothing is collected for them. tearDown stops a service if one was built and
 * destroys the activity if one exists.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Consent, permissions, the main screen, start/stop, the alarm, id copy and diagnostics, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<RitmService> service;
    /**
     * The list keeps posting order, and the alarm test reads entries by index.
     */
    private final List<BusEvent> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(BusEvent e) {
        posted.add(e);
    }

    @After
    public void tearDown() throws InterruptedException {
        EventBus.getDefault().unregister(this);
        // Only the toggle test builds a service, so here service is usually null.
        if (service != null)
            Setup.stop(service);
        if (main != null)
            main.pause().stop().destroy();
    }

    private MainActivity open(boolean withId) {
        // Consent and permissions are settled before the build, so the activity opens on the main
        // screen instead of the consent view.
        Setup.consentAndPermissions();
        if (withId)
            AppSettings.setStringPref(PrefNames.IMEI_ID, "355000000000001");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Registering after setup() leaves out the events posted while the activity starts.
        EventBus.getDefault().register(this);
        return main.get();
    }

    private int image(int id) {
        ImageView v = main.get().findViewById(id);
        // This gives the drawable resource id behind the view's current image, for comparison with
        // R.drawable constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** A touch on the start button's ring, r (of its width) from its top-right corner. */
    private void startRing(float r, int action) {
        View v = main.get().findViewById(R.id.start_btn);
        // The point lies on the diagonal r away from the top-right corner, given as fractions x =
        // 1 - r/√2 and y = r/√2. For r = 0.8 this is x ≈ 0.434 and y ≈ 0.566.
        float[] p = Setup.at(v, 1 - r * 0.7071f, r * 0.7071f);
        Setup.touch(main.get(), p[0], p[1], action);
    }

    private void alarm(int action) {
        View v = main.get().findViewById(R.id.alarm_btn);
        float[] p = Setup.at(v, 0.5f, 0.5f);
        Setup.touch(main.get(), p[0], p[1], action);
    }

    @Test
    public void mainScreenShowsWaitingTextAndStartsService() {
        open(false);
        TextView id = main.get().findViewById(R.id.IMEI);
        // With no stored id, the id field shows the waiting text and the start button uses its
        // disabled image.
        assertEquals(app.getString(R.string.waiting_gps), id.getText().toString());
        assertEquals(R.drawable.start_off_disabled, image(R.id.start_btn));
        // Opening the activity asks for RitmService to start, and Robolectric records that as the
        // next started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RitmService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsIdAndIndicatorsFollowEvents() {
        open(true);
        assertEquals("IMEI: 355 000 000 000 001", ((TextView) main.get().findViewById(R.id.IMEI)).getText().toString());
        assertEquals(R.drawable.start_off, image(R.id.start_btn));
        // Each image is checked right after its post, with no idling of the main looper in
        // between.
        EventBus.getDefault().post(new BusEvent(BusEventNames.CONNECTION_STATE, HistorySocketState.CONNECTED));
        EventBus.getDefault().post(new BusEvent(BusEventNames.GPS_STATE, GpsState.GPS_FIX_STARTED));
        assertEquals(R.drawable.online_on, image(R.id.online_ind));
        assertEquals(R.drawable.gps_on, image(R.id.gps_ind));
        EventBus.getDefault().post(new BusEvent(BusEventNames.GPS_STATE, GpsState.GPS_FIX_STOPPED));
        assertEquals(R.drawable.gps_off, image(R.id.gps_ind));
    }

    @Test
    public void firstStartAllowStoresConsentAsksAndOpensMainScreenOnceGranted() {
        // No consent is stored here, so the activity opens on the consent view with the Allow
        // button.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity consent = main.get();
        Setup.tap(consent, consent.findViewById(R.id.allow_btn));
        assertTrue(AppSettings.getBooleanPref(PrefNames.BG_LOC_CONFIRM, false));
        // Tapping Allow keeps the same activity instance and stores BG_LOC_CONFIRM.
        assertTrue(main.get() == consent);
        // grantAsked returns the permissions that were asked for, and background location must be
        // one of them.
        assertTrue(Arrays.asList(Setup.grantAsked(consent)).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // After idling, the controller holds a different activity whose id view is shown, which is
        // the main screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.get() != consent);
        assertTrue(main.get().findViewById(R.id.IMEI).isShown());
    }

    @Test
    public void refusedPermissionsShowDialogWhoseOkFinishes() {
        // Consent is already stored, so only the permission result decides what happens.
        AppSettings.setBooleanPref(PrefNames.BG_LOC_CONFIRM, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Setup.touch(main.get(), 100, 100, MotionEvent.ACTION_DOWN);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Request code 0 with fine location denied must bring up the no_perm_msg dialog.
        main.get().onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_perm_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is the dialog's only action. Idling lets the finish that follows it
        // run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void refuseQuitsTheApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // This security manager lets every permission through and traps only exit. checkExit
        // records the code and throws, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            Setup.tap(main.get(), main.get().findViewById(R.id.refuse_btn));
        } catch (RuntimeException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // Status starts at -1, so reading 0 proves exit was called with status 0.
        assertEquals(0, status[0]);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void startRingPressAndReleaseTogglesTracking() throws Exception {
        open(true);
        // The service is built from the intent the activity started and then given one start
        // command, so the toggle has a running service to act on.
        service = Robolectric.buildService(RitmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        startRing(0.8f, MotionEvent.ACTION_DOWN);
        // While the ring is pressed, start_on shows. After release, stop_off shows, which means
        // tracking is now on.
        assertEquals(R.drawable.start_on, image(R.id.start_btn));
        startRing(0.8f, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.stop_off, image(R.id.start_btn));
        // The test polls for up to 3000 ms while the service enables tracking and then registers a
        // location listener.
        assertTrue(Setup.until(() -> AppSettings.getBooleanPref(PrefNames.B_ENABLED, false), 3000));
        assertTrue(Setup.until(() -> !shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty(), 3000));

        // An UP with no DOWN before it changes nothing: the image stays the same and only one
        // SERVICE_TOGGLE was posted.
        startRing(0.8f, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.stop_off, image(R.id.start_btn));
        assertEquals(1, posted.stream().filter(e -> e.name.equals(BusEventNames.SERVICE_TOGGLE)).count());
    }

    @Test
    public void startRingEdges() {
        open(true);
        // At r = 0.56 (about 0.604, 0.396) and r = 1.02 (about 0.279, 0.721), the touch falls
        // outside the ring band, so no event is posted.
        startRing(0.56f, MotionEvent.ACTION_DOWN);
        startRing(0.56f, MotionEvent.ACTION_UP);
        startRing(1.02f, MotionEvent.ACTION_DOWN);
        startRing(1.02f, MotionEvent.ACTION_UP);
        assertTrue(posted.isEmpty());
        // A DOWN at 0.6 and an UP at 0.98 both land inside the band, so together they count as one
        // press and give exactly one event.
        startRing(0.6f, MotionEvent.ACTION_DOWN);
        startRing(0.98f, MotionEvent.ACTION_UP);
        assertEquals(1, posted.size());
    }

    @Test
    public void alarmHeldRaisesAndReleaseEnds() throws Exception {
        open(true);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        alarm(MotionEvent.ACTION_DOWN);
        // Holding past alarm_delay_ms turns the image to alarm_on and starts the vibrator. The
        // wait is capped at 4000 ms.
        assertTrue(Setup.until(() -> image(R.id.alarm_btn) == R.drawable.alarm_on, 4000));
        assertTrue(shadowOf(vibrator).isVibrating());
        alarm(MotionEvent.ACTION_UP);
        assertEquals(R.drawable.alarm_off, image(R.id.alarm_btn));
        assertFalse(shadowOf(vibrator).isVibrating());
        // Exactly two events are expected: data true when the alarm is raised and false when it is
        // released.
        assertEquals(2, posted.size());
        assertEquals(true, posted.get(0).data);
        assertEquals(false, posted.get(1).data);
    }

    @Test
    public void alarmShortHoldOrCountersOutOfStepRaiseNothing() throws Exception {
        open(true);
        int delay = app.getResources().getInteger(R.integer.alarm_delay_ms);
        alarm(MotionEvent.ACTION_DOWN);
        // A hold of half the delay is too short. Waiting a full delay afterwards shows that no
        // leftover timer raises the alarm later.
        Setup.until(() -> false, delay / 2);
        alarm(MotionEvent.ACTION_UP);
        Setup.until(() -> false, delay);
        // A second DOWN without an UP in between resyncs the counters instead of arming a hold.
        alarm(MotionEvent.ACTION_DOWN);
        alarm(MotionEvent.ACTION_DOWN);
        // After the double DOWN, waiting the delay plus 500 ms must still leave nothing posted and
        // the image off.
        Setup.until(() -> false, delay + 500);
        assertTrue(posted.isEmpty());
        assertEquals(R.drawable.alarm_off, image(R.id.alarm_btn));
    }

    @Test
    public void configRingAndLeftSwipeOpenSettings() {
        open(true);
        View cfg = main.get().findViewById(R.id.config_btn);
        // A touch at 0.57, 0.57 of the settings button lands on its ring. DOWN shows config_on and
        // UP starts ConfigActivity.
        float[] p = Setup.at(cfg, 0.57f, 0.57f);
        Setup.touch(main.get(), p[0], p[1], MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.config_on, image(R.id.config_btn));
        Setup.touch(main.get(), p[0], p[1], MotionEvent.ACTION_UP);
        assertEquals(ConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        View gps = main.get().findViewById(R.id.gps_ind);
        // The swipe runs at 1.5 times the GPS indicator's height, below its top edge, and passes
        // 300 then 20, the reverse of the settings screen's swipe.
        float y = Setup.at(gps, 0, 1.5f)[1];
        Setup.swipe(main.get(), 300, 20, y);
        assertEquals(ConfigActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idTapCopiesItToTheClipboard() {
        open(true);
        Setup.tap(main.get(), main.get().findViewById(R.id.IMEI));
        // The clipboard gets the raw digits, without the spaces used on screen.
        assertEquals("355000000000001", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("IMEI copied to Clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickLogoTapsShowDiagnosticsThenSwitchSourceAndSlowTapResets() throws Exception {
        open(true);
        View logo = main.get().findViewById(R.id.logo);
        for (int i = 0; i < 3; i++)
            Setup.tap(main.get(), logo);
        // Waiting 600 ms resets the tap count, so the first three taps don't add to the next
        // series.
        Thread.sleep(600);
        Setup.tap(main.get(), logo);
        for (int i = 0; i < 3; i++)
            Setup.tap(main.get(), logo);
        // Four quick taps, one before the loop and three in it, show no toast yet. The fifth shows
        // the diagnostics.
        assertNull(ShadowToast.getLatestToast());
        Setup.tap(main.get(), logo);
        HistoryTrack track = HistoryTrack.getInstance();
        // The expected text reads the HistoryTrack counts at the time of the check.
        assertEquals("Version: 1.0\nLocation source: GPS\nRelease mode: Yes\nUnsent points: " + track.Size()
                + "\nSent points: " + track.GetSendCount(), ShadowToast.getTextOfLatestToast());
        // Five more quick taps switch the location source to network and store B_USEGPS as false.
        for (int i = 0; i < 5; i++)
            Setup.tap(main.get(), logo);
        assertEquals("Location source changed to: Network", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.getBooleanPref(PrefNames.B_USEGPS, true));
    }
}
