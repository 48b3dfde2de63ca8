/*
 * Runs RitmService and its tasks against a socket on the loopback address that the test controls.
 * setUp points the app's custom server settings at that socket's port and turns tracking on, and
 * tearDown stops the service before closing the socket. One test lets the scripted TrackingServer
 * answer and checks its log. The others play the server by hand on a background thread: they use
 * handshake to log the app in and acknowledge it, then read the app's raw packets. The test thread
 * waits with Setup.until while those threads fill atomic references or the log.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.TrackingServer;

/** The server session, with RitmService starting the tasks, against a loopback peer. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    private ServerSocket server;
    /**
     * Built only by tests that start the service, and Setup.stop accepts it as null.
     */
    private ServiceController<RitmService> service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which the custom-port preference below takes.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Setup.clearTrack();
        Setup.consentAndPermissions();
        AppSettings.setStringPref(PrefNames.IMEI_ID, "355000000000001");
        // I_RBIDX is 1 here, and the app connects to the custom address. The default-server test
        // sets 0 instead.
        AppSettings.setIntPref(PrefNames.I_RBIDX, 1);
        AppSettings.setStringPref(PrefNames.S_CUSTOM_ADDR, "127.0.0.1");
        AppSettings.setIntPref(PrefNames.I_CUSTOM_PORT, server.getLocalPort());
        AppSettings.setBooleanPref(PrefNames.B_ENABLED, true);
    }

    @After
    public void tearDown() throws Exception {
        // The service and its threads end before the socket closes, so no task outlives the test.
        Setup.stop(service);
        server.close();
    }

    /** Tracking on: the last known fix and two more are queued, and an alarm is raised. */
    private void startTracking() throws InterruptedException {
        // The last known fix is queued once tracking begins, so fixes 0, 1 and 2 make three
        // points.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Setup.fix(0));
        service = Robolectric.buildService(RitmService.class).create().startCommand(0, 1);
        assertTrue(Setup.until(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        gps.simulateLocation(Setup.fix(1));
        gps.simulateLocation(Setup.fix(2));
        Setup.until(() -> false, 100);
    }

    @Test
    public void sessionAnswersLogsInShakesHandsAndSendsAlarmThenPoints() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        InputStream commands = app.getResources().openRawResource(R.raw.commands);
        // \\A matches only at the start of input, so the whole raw resource comes back as one
        // token. The PrintStream flushes on each println, so the polling below sees new lines.
        TrackingServer peer = new TrackingServer(new Scanner(commands).useDelimiter("\\A").next(), new PrintStream(log, true));
        // Accepts one connection off the test thread and leaves it to the scripted peer.
        new Thread(() -> {
            try {
                peer.serve(server.accept());
            } catch (IOException ignored) {
            }
        }).start();

        startTracking();
        EventBus.getDefault().post(new BusEvent(BusEventNames.ALARM_TOGGLE, true));
        // 55.7520000 is fix 2's latitude, 55.75 + 0.002, the last point sent.
        assertTrue(Setup.until(() -> log.toString().contains("lat=55.7520000"), 15000));

        String out = log.toString();
        assertTrue(out, out.contains("<- READ answer #0: 7 blocks"));
        assertTrue(out, out.contains("\"Tracker 1.0 Android\" 0 \"\" \"355000000000001\" 1"));
        assertTrue(out, out.contains("<- login ack #1"));
        assertTrue(out, out.contains("history fields: uid time lat lon alt speed bearing accuracy"));
        assertTrue(out, out.contains("field sizes: uid=4 time=6 lat=4 lon=4 alt=2 speed=2 bearing=2 accuracy=2"));
        // The alarm report must appear in the log before the history points.
        assertTrue(out, out.indexOf("alarm: code 2001 on at 20") < out.indexOf("history: 3 points"));
        // Each point is 10 s after the one before and 0.001° further north. Its 15 m/s shows as
        // 54.0 km/h (15 × 3.6).
        for (int i = 0; i < 3; i++)
            assertTrue(out, out.contains(String.format("point uid=%d time=2025-12-12 09:%02d:%02d lat=%.7f lon=37.6200000"
                    + " alt=150 speed=54.0km/h bearing=0.0 accuracy=5", i + 1, 0, 10 * i, 55.75 + 0.001 * i)));
        assertEquals(HistorySocketState.CONNECTED, AppSettings.getIntPref(PrefNames.I_HS_STATE, 0));
    }

    @Test
    public void historyAnsweredWithErrorWaitsAndIsResentWithItsNumberAfterReconnect() throws Exception {
        // Filled by the peer thread and polled by the test thread.
        AtomicReference<byte[]> first = new AtomicReference<>(), resent = new AtomicReference<>();
        AtomicBoolean quietAfterError = new AtomicBoolean();
        new Thread(() -> {
            try (Socket a = server.accept()) {
                DataInputStream in = handshake(a);
                first.set(TrackingServer.read(in));
                // The first packet is answered with TB2_WRENCERR under its own number from bytes
                // 8-9. The app must then send nothing for 1.5 s, and the read timeout shows that
                // it did not.
                a.getOutputStream().write(TrackingServer.packet(2, TrackingServer.get(first.get(), 8, 2), BinPacketFunc.TB2_WRENCERR, new byte[0]));
                a.setSoTimeout(1500);
                try {
                    TrackingServer.read(in);
                } catch (SocketTimeoutException e) {
                    quietAfterError.set(true);
                }
            } catch (IOException ignored) {
            }
            // Closing the first socket ends that session. On the next connection, the first packet
            // after the handshake must be the same packet again.
            try (Socket b = server.accept()) {
                resent.set(TrackingServer.read(handshake(b)));
            } catch (IOException ignored) {
            }
        }).start();

        startTracking();
        assertTrue(Setup.until(() -> first.get() != null, 15000));
        // A new fix after the error adds a point, yet the resent packet must still equal the first
        // byte for byte.
        gps.simulateLocation(Setup.fix(3));
        assertTrue(Setup.until(() -> resent.get() != null, 15000));

        // Bytes 11-12 of the first packet hold the history index.
        assertEquals(BinCommands.IDX_FOR_HISTORY, TrackingServer.get(first.get(), 11, 2));
        assertTrue(quietAfterError.get());
        assertArrayEquals(first.get(), resent.get());
    }

    @Test
    public void failedConnectToTheDefaultServerSwitchesToTheOtherOne() throws Exception {
        // With I_RBIDX 0 the app uses the default servers. Only the second default port has a
        // listener here, and accept throws if nothing connects within 15 s.
        AppSettings.setIntPref(PrefNames.I_RBIDX, 0);
        try (ServerSocket other = new ServerSocket(app.getResources().getInteger(R.integer.def_port2), 5, InetAddress.getLoopbackAddress())) {
            other.setSoTimeout(15000);
            service = Robolectric.buildService(RitmService.class).create().startCommand(0, 1);
            other.accept().close();
            // The switch remains afterwards as the default host.
            assertEquals(app.getString(R.string.def_addr2), AppSettings.getInstance().GetDefaultHost());
        }
    }

    @Test
    public void aTaskBuiltMinutesAgoSendsNoPingBeforeTheHandshake() throws Exception {
        GeoRitmTask task = new GeoRitmTask();
        // lastSend is moved 180000 ms, three minutes, into the past. The server never sends the
        // handshake, and no packet may arrive within 1.5 s.
        Field lastSend = GeoRitmTask.class.getDeclaredField("lastSend");
        lastSend.setAccessible(true);
        lastSend.setLong(task, System.currentTimeMillis() - 180000);
        task.start();
        try (Socket s = server.accept()) {
            s.setSoTimeout(1500);
            assertThrows(SocketTimeoutException.class, () -> TrackingServer.read(new DataInputStream(s.getInputStream())));
        } finally {
            task.close();
            task.interrupt();
        }
    }

    @Test
    public void closedBeforeItEverConnectedKeepsTheQueuedPointAndLeavesTheBus() throws Exception {
        // Tracking is off, and one point is queued before the task starts.
        AppSettings.setBooleanPref(PrefNames.B_ENABLED, false);
        HistoryTrack.getInstance().ReadFromDisk();
        HistoryTrack.getInstance().PushBack(new History(Setup.fix(0), 1));
        GeoRitmTask task = new GeoRitmTask();
        task.start();
        Setup.until(() -> false, 300);
        // close, interrupt and join end the thread. After that the task must have left the bus and
        // the point must still be queued.
        task.close();
        task.interrupt();
        task.join(5000);
        assertFalse(EventBus.getDefault().isRegistered(task));
        assertEquals(1, HistoryTrack.getInstance().Size());
    }

    /** Logs the app in and acknowledges 175 and 179. */
    private static DataInputStream handshake(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The WRITE packet carries one seven-byte entry ending in value 1. The app's answer to it
        // is read and discarded before its own packets follow.
        s.getOutputStream().write(TrackingServer.packet(1, 0, BinPacketFunc.WRITE, new byte[]{1, (byte) 0xab, 5, 1, 0, 1, 0, 1}));
        TrackingServer.read(in);
        // Each of the next two app packets is acknowledged with TB2_WROK under the number read
        // from its bytes 8-9.
        for (int step = 0; step < 2; step++)
            s.getOutputStream().write(TrackingServer.packet(2, TrackingServer.get(TrackingServer.read(in), 8, 2), BinPacketFunc.TB2_WROK, new byte[0]));
        return in;
    }
}
