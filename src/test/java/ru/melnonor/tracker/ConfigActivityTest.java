/*
 * Drives ConfigActivity under Robolectric the way a user would, with taps, typing, swipes and a
 * long press, and then checks its images, its stored preferences, its toasts, the BusEvents it
 * posts and the report it mails. setUp stores a fixed id and registers the test on the default
 * EventBus, so onEvent gathers every posted BusEvent into posted. open builds a new activity and
 * sets config, and tap, image, type and tearDown all read config, so each test must call open
 * before using them. When a test opens the screen again, config is replaced and only the last
 * activity is torn down. Preferences written in one step carry over to the next open.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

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
import org.robolectric.shadows.ShadowToast;

/** The settings screen and its log report, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * The application is used for string resources, and shadowOf(app) gives access to the
     * activities the code under test started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ConfigActivity> config;
    /**
     * Events are kept in posting order, and the list fills up across every open within a single
     * test.
     */
    private final List<BusEvent> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(BusEvent e) {
        posted.add(e);
    }

    @Before
    public void setUp() {
        // The id is stored before any open, so the screen reads it when it is created and shows it
        // grouped in threes.
        AppSettings.setStringPref(PrefNames.IMEI_ID, "355000000000001");
        // The test registers before the first open, so events posted while the screen is being
        // built are also caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The last activity goes through pause, stop and destroy only if it is not already
        // destroyed. A back tap only finishes it.
        if (!config.get().isDestroyed())
            config.pause().stop().destroy();
    }

    private ConfigActivity open() {
        // setup() takes the new activity through create, start and resume, so views can be found
        // and touched at once.
        config = Robolectric.buildActivity(ConfigActivity.class).setup();
        return config.get();
    }

    private void tap(int id) {
        Setup.tap(config.get(), config.get().findViewById(id));
    }

    private int image(int id) {
        // This returns the drawable resource id that the ImageView was built from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) config.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void type(String host, String port) {
        ((EditText) config.get().findViewById(R.id.host_edt)).setText(host);
        ((EditText) config.get().findViewById(R.id.port_edt)).setText(port);
    }

    private long serverIndexPosts() {
        // The count covers every SERVER_INDEX event since setUp, so it goes up across the opens of
        // one test, as in the final 1 and then 2.
        return posted.stream().filter(e -> e.name.equals(BusEventNames.SERVER_INDEX)).count();
    }

    @Test
    public void showsIdIndicatorsAndSwitchesBetweenDefaultAndCustom() {
        // The GPS state is preset before open so the GPS indicator starts as gps_on_c. No
        // connection state is set, so online stays off.
        AppSettings.setIntPref(PrefNames.I_GPS_STATE, GpsState.GPS_FIX_STARTED);
        ConfigActivity a = open();
        assertEquals("IMEI: 355 000 000 000 001", ((TextView) a.findViewById(R.id.IMEI_c)).getText().toString());
        assertEquals(R.drawable.gps_on_c, image(R.id.gps_c));
        assertEquals(R.drawable.online_off_c, image(R.id.online_c));
        assertEquals(R.drawable.check_on, image(R.id.def_server_chk));
        assertEquals("127.0.0.1", ((TextView) a.findViewById(R.id.host_edt)).getText().toString());
        assertFalse(a.findViewById(R.id.host_edt).isEnabled());

        // Tapping the custom label, not its checkbox, also selects custom and writes I_RBIDX 1
        // straight away.
        tap(R.id.cust_server_txt);
        assertEquals(R.drawable.check_on, image(R.id.cust_server_chk));
        assertEquals(R.drawable.check_off, image(R.id.def_server_chk));
        assertTrue(a.findViewById(R.id.port_edt).isEnabled());
        assertEquals(1, AppSettings.getIntPref(PrefNames.I_RBIDX, 0));
        type("10.0.0.1", "2000");
        // The first tap on default switches away from custom and saves the typed host and port.
        // The second tap, on the already checked box, must keep the choice at 0.
        tap(R.id.def_server_chk);
        tap(R.id.def_server_chk);
        // The default argument is 1, so a missing I_RBIDX preference would fail this check.
        assertEquals(0, AppSettings.getIntPref(PrefNames.I_RBIDX, 1));
        assertEquals("10.0.0.1", AppSettings.getStringPref(PrefNames.S_CUSTOM_ADDR, ""));
        assertEquals(2000, AppSettings.getIntPref(PrefNames.I_CUSTOM_PORT, 0));
    }

    @Test
    public void emptyHostOrPortOutOfRangeShowsPortFailAndStoresNothing() {
        open();
        tap(R.id.cust_server_chk);
        type("", "2000");
        // An empty host is rejected when the user switches away from custom, which shows the
        // port_fail toast.
        tap(R.id.def_server_chk);
        assertEquals(app.getString(R.string.port_fail), ShadowToast.getTextOfLatestToast());
        tap(R.id.cust_server_chk);
        // Port 65536 is one above the largest TCP port, 65535, so leaving with it gives the second
        // toast.
        type("example.host", "65536");
        tap(R.id.back);
        assertEquals(2, ShadowToast.shownToastCount());
        // A new screen replaces config. Here a back tap with an empty port finishes the activity,
        // and the checks below confirm that neither rejected value reached the preferences.
        open();
        type("example.host", "");
        tap(R.id.back);
        assertTrue(config.get().isFinishing());
        assertFalse(AppSettings.getStringPref(PrefNames.S_CUSTOM_ADDR, "").equals("example.host"));
        assertFalse(AppSettings.getIntPref(PrefNames.I_CUSTOM_PORT, 0) == 65536);
    }

    @Test
    public void leavingPostsServerIndexOnlyWhenTheChoiceOrCustomServerChanged() {
        open();
        // Leaving an unchanged default choice finishes the screen without a SERVER_INDEX event.
        tap(R.id.back);
        assertTrue(config.get().isFinishing());
        assertEquals(0, serverIndexPosts());

        // These preferences are written before open, so the screen opens on a custom server with
        // the same values. Leaving unchanged therefore still posts nothing.
        AppSettings.setIntPref(PrefNames.I_RBIDX, 1);
        AppSettings.setStringPref(PrefNames.S_CUSTOM_ADDR, "127.0.0.2");
        AppSettings.setIntPref(PrefNames.I_CUSTOM_PORT, 3000);
        open();
        tap(R.id.back);
        assertEquals(0, serverIndexPosts());

        open();
        // Only the port changes, from 3000 to 3001, and that is enough to count as a change.
        type("127.0.0.2", "3001");
        View row = config.get().findViewById(R.id.gps_c);
        // The swipe runs at half the height of the GPS row and passes 100 and 300 to Setup.swipe.
        // Here it, not the back button, leaves the screen and saves the new port.
        float y = Setup.at(row, 0, 0.5f)[1];
        Setup.swipe(config.get(), 100, 300, y);
        assertEquals(1, serverIndexPosts());
        assertEquals(3001, AppSettings.getIntPref(PrefNames.I_CUSTOM_PORT, 0));

        open();
        // Going back from custom to default is also a change, which brings the total to 2.
        tap(R.id.def_server_txt);
        tap(R.id.back);
        assertEquals(2, serverIndexPosts());
    }

    @Test
    public void leavingWithANewServerReconnectsTheSessionToIt() throws Exception {
        // Port 0 gives each loopback server a free ephemeral port, with a backlog of 5.
        // try-with-resources closes both servers at the end.
        try (ServerSocket first = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             ServerSocket second = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The custom server points at first and tracking is enabled before the session starts,
            // so GeoRitmTask connects to first.
            AppSettings.setIntPref(PrefNames.I_RBIDX, 1);
            AppSettings.setStringPref(PrefNames.S_CUSTOM_ADDR, "127.0.0.1");
            AppSettings.setIntPref(PrefNames.I_CUSTOM_PORT, first.getLocalPort());
            AppSettings.setBooleanPref(PrefNames.B_ENABLED, true);
            GeoRitmTask session = new GeoRitmTask();
            session.start();
            try (Socket a = first.accept()) {
                open();
                type("127.0.0.1", String.valueOf(second.getLocalPort()));
                tap(R.id.back);
                // A 5000 ms timeout makes accept on second throw instead of waiting forever if the
                // reconnect never comes.
                second.setSoTimeout(5000);
                // The condition never holds, so this only waits out the 100 ms limit to give the
                // session time to react.
                Setup.until(() -> false, 100);
                // read returns -1 at end of stream, which means the session closed its old
                // connection to first.
                assertEquals(-1, a.getInputStream().read());
                second.accept().close();
            } finally {
                // The session is closed, interrupted and then joined for up to 3 s, so its thread
                // ends before the sockets close.
                session.close();
                session.interrupt();
                session.join(3000);
            }
        }
    }

    @Test
    public void longPressOnLogoZipsTheLogsAndOffersToMailThem() throws Exception {
        // A line written to the default log ensures the zipped log entry is not empty.
        Dbg.open();
        Dbg.i(Tag.TAG, "a line for the report");
        open();
        View logo = config.get().findViewById(R.id.logo);
        float[] p = Setup.at(logo, 0.5f, 0.5f);
        Setup.touch(config.get(), p[0], p[1], MotionEvent.ACTION_DOWN);
        // The main looper idles for the long-press timeout plus 100 ms between DOWN and UP, so the
        // touch counts as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        Setup.touch(config.get(), p[0], p[1], MotionEvent.ACTION_UP);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // points at the zip file.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File report = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("report.zip", report.getName());
        try (ZipFile zip = new ZipFile(report)) {
            // The entry name is the log file name plus ".0", which is the current log segment Dbg
            // writes to.
            assertTrue(zip.getEntry(app.getString(R.string.log_file_name) + ".0").getSize() > 0);
        }
    }
}
