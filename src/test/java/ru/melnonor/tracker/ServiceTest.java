/*
 * Drives the tracker on Robolectric's main looper and shadowed system services. It covers the
 * device id made from the first GPS fix, RitmService starting its task threads, RitmServiceTask
 * turning location updates into HistoryTrack entries, the filter rules, restarts by boot and
 * alarm, and GpsStatusListener turning engine callbacks into a preference and bus events. Every
 * test collects BusEvents through onEvent, which setUp registers. Tests wait with Setup.until,
 * which turns the main looper while polling. HistoryTrack is a singleton, so setUp empties it
 * first.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

/** The device id, the service and its tasks, tracking, broadcasts, GPS state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private final ShadowLocationManager gps = shadowOf(lm);
    /**
     * Copy-on-write because EventBus by default delivers on the posting thread, often a task
     * thread, while the test streams the list from its own thread.
     */
    private final List<BusEvent> posted = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(BusEvent e) {
        posted.add(e);
    }

    @Before
    public void setUp() {
        // Consent and every permission are granted before any component is built.
        Setup.consentAndPermissions();
        Setup.clearTrack();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is process-wide, so unregistering keeps this instance from collecting
        // events in later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void firstGpsFixMakesTheIdAndTheScreenShowsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Location first = Setup.fix(0);
        // 1765530123456 ms is 1765530123 in whole seconds. The id pattern below expects those ten
        // digits after a 9, a nonzero digit and four more digits.
        first.setTime(1765530123456L);
        gps.simulateLocation(first);
        // A predicate that never holds just turns the looper for about 50 ms, which lets the fix
        // reach its listener.
        Setup.until(() -> false, 50);

        String id = AppSettings.getStringPref(PrefNames.IMEI_ID, "");
        assertTrue(id, id.matches("9[1-9]\\d{4}1765530123"));
        // Once the id exists, every location listener has been removed.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertTrue(posted.stream().anyMatch(e -> e.name.equals(BusEventNames.IMEI_SET) && e.data.equals(id)));
        assertEquals(AppSettings.getInstance().mapImeiToText(id), ((TextView) main.get().findViewById(R.id.IMEI)).getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void storedIdIsUsedAsItIs() {
        AppSettings.setStringPref(PrefNames.IMEI_ID, "912345");
        assertEquals("912345", AppSettings.getInstance().getImeiID());
        // A stored id is returned unchanged, and no location request is made to build one.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void serviceGoesForegroundStartsTasksOnceTogglesAndStopsThem() throws Exception {
        ServiceController<RitmService> service = Robolectric.buildService(RitmService.class).create().startCommand(0, 1);
        // Two start commands still leave one thread of each task, so a repeated start must not
        // spawn a second pair.
        service.startCommand(0, 2);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1, Setup.threads(RitmServiceTask.class));
        assertEquals(1, Setup.threads(GeoRitmTask.class));

        // The toggle is handled on another thread, so each effect is polled for up to 3 s: the
        // enabled preference, a GPS listener, then a CONNECTING state on the bus.
        EventBus.getDefault().post(new BusEvent(BusEventNames.SERVICE_TOGGLE, true));
        assertTrue(Setup.until(() -> AppSettings.getBooleanPref(PrefNames.B_ENABLED, false), 3000));
        assertTrue(Setup.until(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));
        assertTrue(Setup.until(() -> posted.stream().anyMatch(e -> e.name.equals(BusEventNames.CONNECTION_STATE)
                && e.data.equals(HistorySocketState.CONNECTING)), 3000));

        EventBus.getDefault().post(new BusEvent(BusEventNames.SERVICE_TOGGLE, false));
        assertTrue(Setup.until(() -> gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));
        assertFalse(AppSettings.getBooleanPref(PrefNames.B_ENABLED, true));

        Setup.stop(service);
        // Setup.stop destroys the service and waits until both task kinds have ended.
        assertEquals(0, Setup.threads(RitmServiceTask.class) + Setup.threads(GeoRitmTask.class));
    }

    @Test
    public void trackingQueuesFilteredFixesAndSavesTheTrackWhenOff() throws Exception {
        // The last known fix is queued on enable. Together with fixes 1 and 2 that makes the three
        // points.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Setup.fix(0));
        RitmServiceTask task = new RitmServiceTask();
        task.onEnableChanged(true);
        assertTrue(Setup.until(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));
        gps.simulateLocation(Setup.fix(1));
        // This fix is 0.0001° north, about 11 m, and 1 s after fix 1 at 15 m/s, so the filter
        // drops it.
        Location near = Setup.fix(1);
        near.setLatitude(near.getLatitude() + 0.0001);
        near.setTime(near.getTime() + 1000);
        gps.simulateLocation(near);
        gps.simulateLocation(Setup.fix(2));
        Setup.until(() -> false, 50);
        assertEquals(3, HistoryTrack.getInstance().Size());

        // Disabling removes the listeners and saves the track. The test then empties the queue in
        // memory and removes the last known fix, so the three points seen after the next enable
        // can only come from what was saved.
        task.onEnableChanged(false);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        Setup.clearTrack();
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        task.onEnableChanged(true);
        assertEquals(3, HistoryTrack.getInstance().Size());
        int last = 0;
        // The points come back in their original order with increasing indexes.
        for (int i = 0; i < 3; i++) {
            History h = HistoryTrack.getInstance().PopFront();
            assertTrue(h.index > last);
            last = h.index;
            assertEquals(Setup.fix(i).getLatitude(), h.latitude, 1e-9);
        }
        task.onEnableChanged(false);
    }

    @Test
    public void networkFixesTakeSpeedAndBearingFromThePreviousOne() throws Exception {
        // With GPS off, only a network listener is registered. Fix b lacks speed and bearing, so
        // both come from a. The fixes are about 111 m and 10 s apart, so speed is the distance /
        // 10 in m/s and bearing is a's bearing to b.
        AppSettings.setBooleanPref(PrefNames.B_USEGPS, false);
        Location a = Setup.fix(0), b = Setup.fix(1);
        a.setProvider(LocationManager.NETWORK_PROVIDER);
        b.setProvider(LocationManager.NETWORK_PROVIDER);
        b.removeSpeed();
        b.removeBearing();
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, a);
        RitmServiceTask task = new RitmServiceTask();
        task.onEnableChanged(true);
        assertTrue(Setup.until(() -> !gps.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty(), 3000));
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        gps.simulateLocation(b);
        Setup.until(() -> false, 50);
        task.onEnableChanged(false);

        assertEquals(2, HistoryTrack.getInstance().Size());
        HistoryTrack.getInstance().PopFront();
        History h = HistoryTrack.getInstance().PopFront();
        assertEquals(a.distanceTo(b) / 10, h.speed, 0.01);
        assertEquals(a.bearingTo(b), h.bearing, 0.01);
    }

    @Test
    public void queueKeepsAtMostMaxHistoryLength() {
        HistoryTrack.getInstance().ReadFromDisk();
        int max = app.getResources().getInteger(R.integer.max_history_length);
        // Pushing max + 1 points with indexes 0..max leaves max entries. The oldest, index 0, is
        // dropped, so index 1 is at the front.
        for (int i = 0; i <= max; i++)
            HistoryTrack.getInstance().PushBack(new History(Setup.fix(i), i));
        assertEquals(max, HistoryTrack.getInstance().Size());
        assertEquals(1, HistoryTrack.getInstance().PopFront().index);
    }

    @Test
    public void gpsFilterRules() {
        Location start = Setup.fix(0);
        // speed, metres north, seconds, bearing of the new fix -> accepted
        Object[][] cases = {
                {400f, 500, 200, 0f, false},  // faster than anything real
                {1f, 10, 130, 0f, true},      // slow: two minutes passed
                {1f, 10, 60, 0f, false},      // slow, near and soon
                {15f, 60, 5, 0f, true},       // fast, far enough
                {15f, 10, 5, 2f, false},      // fast, small turn, near
                {5f, 10, 1, 30f, true},       // medium speed turning, a second later
                {5f, 10, 0, 30f, false},      // medium speed turning, the same second
        };
        // Each case moves a copy of the start fix north by metres / 111195, about the metres in
        // one degree of latitude, and forward by whole seconds. The case array is printed in the
        // failure message.
        for (Object[] c : cases) {
            Location end = new Location(start);
            end.setSpeed((Float) c[0]);
            end.setLatitude(start.getLatitude() + (Integer) c[1] / 111195.0);
            end.setTime(start.getTime() + 1000L * (Integer) c[2]);
            end.setBearing((Float) c[3]);
            assertEquals(java.util.Arrays.toString(c), c[4], LocationFilter.isAcceptPointGPS(start, end));
        }
        // An identical network fix, with no movement and no time passed, is refused.
        assertFalse(LocationFilter.isAcceptPointNET(start, new Location(start)));
    }

    @Test
    public void bootAndTheWakeUpAlarmStartTheService() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Setup.until(() -> false, 50);
        assertEquals(RitmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A running RitmServiceTask schedules a wake-up alarm within 12 s. The task is then
        // stopped, so the fired alarm alone must start the service again.
        RitmServiceTask task = new RitmServiceTask();
        task.start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(Setup.until(() -> alarms.peekNextScheduledAlarm() != null, 12000));
        task.close();
        task.interrupt();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Setup.until(() -> false, 50);
        assertEquals(RitmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void testServiceRunsItsTaskInTheForegroundUntilDestroyed() throws Exception {
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create().startCommand(0, 1);
        service.startCommand(0, 2);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Two start commands still leave a single TestTask thread.
        assertEquals(1, Setup.threads(TestTask.class));
        service.destroy();
        assertTrue(Setup.until(() -> Setup.threads(TestTask.class) == 0, 3000));
    }

    @Test
    public void gpsEngineAndFixStateReachPreferenceAndBus() {
        // GpsStatusListener registers through the GpsStatus API, which ShadowGpsLocationManager
        // records. The test then calls that listener directly, as the phone would.
        GpsStatusListener listener = new GpsStatusListener(app);
        listener.Start();
        ShadowGpsLocationManager device = Shadow.extract(lm);
        GpsStatus.Listener phone = device.getGpsStatusListeners().get(0);

        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        assertEquals(GpsState.GPS_STARTED, AppSettings.getIntPref(PrefNames.I_GPS_STATE, -1));
        // One GPS satellite marked as used in the fix turns the next satellite-status callback
        // into a fix.
        ShadowGpsLocationManager.gnssStatus = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 45, 90, true, true, true, false, 0, false, 0).build();
        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertEquals(GpsState.GPS_FIX_STARTED, AppSettings.getIntPref(PrefNames.I_GPS_STATE, -1));
        // After the engine stops and starts again, the fix state returns as soon as a satellite in
        // use is reported.
        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertEquals(GpsState.GPS_FIX_STARTED, AppSettings.getIntPref(PrefNames.I_GPS_STATE, -1));
        // An empty status has no satellite in use, so the state falls to GPS_FIX_STOPPED while the
        // engine still runs.
        ShadowGpsLocationManager.gnssStatus = new GnssStatus.Builder().build();
        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertEquals(GpsState.GPS_FIX_STOPPED, AppSettings.getIntPref(PrefNames.I_GPS_STATE, -1));
        phone.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        assertEquals(GpsState.GPS_STOPPED, AppSettings.getIntPref(PrefNames.I_GPS_STATE, -1));

        // Seven callbacks give seven GPS_STATE events. Their order is checked here, including the
        // states the preference checks skip.
        int[] states = posted.stream().filter(e -> e.name.equals(BusEventNames.GPS_STATE)).mapToInt(e -> (int) e.data).toArray();
        assertEquals("[1, 2, 0, 1, 2, 3, 0]", java.util.Arrays.toString(states));
        listener.Stop();
        // Stop unregisters the listener from the location manager.
        assertTrue(device.getGpsStatusListeners().isEmpty());
    }
}
