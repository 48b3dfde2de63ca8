/*
 * Runs a background thread that keeps a TCP link to a tracking server and pushes queued track
 * points, alarms and pings over it. On each pass, run connects if no socket is open and reads with
 * a short timeout. It answers server requests in the first packet format and, once login is
 * flagged, walks a two-step handshake before sending alarm, resend or history packets in the
 * second format. The state field sets that order, and each send waits for a matching server
 * response before the next. SetState mirrors the link status to the UI through a preference and
 * the event bus, while the enabled flag and the queued history size decide whether the link is
 * kept up at all.
 */
package ru.melnonor.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  Application "RETTrack"
 * <p>
 *  Socket connection thread.
 */
public class GeoRitmTask extends Thread {
    /**
     * Idle limit measured from the last successful write; once exceeded after the handshake, the
     * loop sends a ping packet.
     */
    private static final long TB2_PING_TIMEOUT_MS = 120 * 1000L; // 120 sec

    /**
     * Set by close and polled by run; volatile so a call from another thread is seen by the loop.
     */
    private volatile boolean done = false;
    private Socket socket = null;
    private InputStream is;
    private OutputStream os;
    /**
     * HistoryState value that chooses what the next pass of run does; the ping check relies on the
     * numeric order of these values.
     */
    private int state;
    /**
     * Time of the last successful write, starting at construction time.
     */
    private long lastSend = System.currentTimeMillis();
    /**
     * Copy of the last history packet sent; it stays set until the server acknowledges it in
     * BIN2_HISTORY, and while set, run resends it instead of building a new packet.
     */
    private byte[] resendbuffer = null;

    private boolean enabled = false;

    private int GetState() {
        return state;
    }

    /**
     * Stores the state but publishes only two cases: BIN2_HANDSHAKE_PHASE2 is shown as connected,
     * and NOT_CONNECTED as connecting when enabled or disconnected otherwise; every other state
     * leaves the UI status unchanged.
     */
    private void SetState(int state) {
        this.state = state;

        switch (state) {
            case HistoryState.BIN2_HANDSHAKE_PHASE2:
                AppSettings.setIntPref("i_hs_state", HistorySocketState.CONNECTED);
                EventBus.getDefault().post(new BusEvent("CONNECTION_STATE", HistorySocketState.CONNECTED));
                break;
            case HistoryState.NOT_CONNECTED:
                if(enabled) { // update UI for enabled
                    AppSettings.setIntPref("i_hs_state", HistorySocketState.CONNECTING);
                    EventBus.getDefault().post(new BusEvent("CONNECTION_STATE", HistorySocketState.CONNECTING));
                } else { // update UI for disabled
                    AppSettings.setIntPref("i_hs_state", HistorySocketState.DISCONNECTED);
                    EventBus.getDefault().post(new BusEvent("CONNECTION_STATE", HistorySocketState.DISCONNECTED));
                }
                break;
        }
    }

    private boolean getEnabled() {
        return enabled;
    }

    /**
     * Acts only on a change; resetting to NOT_CONNECTED refreshes the UI status for the new flag,
     * but an open socket stays open and run decides on its next pass whether to close it.
     */
    void setEnabled(boolean en) {
        if (enabled != en) {
            enabled = en;
            Dbg.v("RITM.Tracker", "GeoRitmTask: " + enabled);
            SetState(HistoryState.NOT_CONNECTED);
        }
    }

    /**
     * Closes, then pauses one second so a failing connect or write does not retry in a tight loop;
     * the result is that of CloseSocket.
     */
    private boolean CloseSocketFail(String msg) {
        Dbg.w("RITM.Tracker", "CloseSocketFail: " + msg);
        boolean r = CloseSocket();
        RitmUtil.Sleep(1000);
        return r;
    }

    /**
     * The reference is dropped even when the socket was not connected, so run opens a new one on
     * its next pass; an IOException from close is printed and returns false with the reference
     * kept.
     */
    private boolean CloseSocket() {
        try {
            if (socket != null) {
                if (socket.isConnected()) {
                    socket.close();
                    Dbg.v("RITM.Tracker", "CloseSocket");
                }
                socket = null;
            }
            SetState(HistoryState.NOT_CONNECTED);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The target comes from preferences: radio index 1 selects the custom host and port, and any
     * other value selects the defaults.
     */
    private boolean ConnectSocket() {
        boolean result = false;

        int RadioIdx = AppSettings.getIntPref("i_rbidx", 0);
        String host = AppSettings.getInstance().GetDefaultHost();
        int port = AppSettings.getInstance().GetDefaultPort();

        if (RadioIdx == 1) {
            host = AppSettings.getStringPref("s_customaddr", host);
            port = AppSettings.getIntPref("i_customport", port);
        }

        try {
            socket = new Socket(host, port);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // Reads block at most 500 ms, which lets run fall through to its send steps while the
            // server is silent.
            socket.setSoTimeout(500);
            is = socket.getInputStream();
            os = socket.getOutputStream();

            // Clears the login flag so the handshake cannot start on this link until the
            // preference is set to 1 again.
            AppSettings.setIntPref("GET_HISTORY_SERVER", 0);
            SetState(HistoryState.JUST_CONNECTED);

            result = true;
        } catch (IOException e) {
            // After a failure, AppSettings is asked to switch its default host before the next
            // attempt, which run makes after its reconnect delay.
            CloseSocketFail("Unable to connect");
            AppSettings.getInstance().SwitchDefaultHost();
            e.printStackTrace();
        }

        Dbg.v("RITM.Tracker", "Connect socket: [" + host + ":" + port + "] - " + Boolean.toString(result));
        return result;
    }

    private boolean isLogin() {
        return (AppSettings.getIntPref("GET_HISTORY_SERVER", 0) == 1); // 1 -- login ok
    }

    private long ElapsedTime() {
        return (System.currentTimeMillis() - lastSend);
    }

    /**
     * Returns false on any IOException and leaves lastSend untouched; each caller then closes the
     * socket.
     */
    private boolean WriteBuffer(byte buff[]) {
        try {
            os.write(buff);
            lastSend = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Answers a read or write request from the server with the matching response; any other
     * first-format packet drops the link. After a successful reply on a fresh link with the login
     * flag set, the state advances to the handshake.
     */
    private boolean ProcessBin1Packet(BinPacket bp) {
        byte[] out;

        if (bp.isRead()) {
            BinReadResponse rr = new BinReadResponse(bp);
            out = rr.GetBuffer();
        } else if (bp.isWrite()) {
            BinWriteResponse wr = new BinWriteResponse(bp);
            out = wr.GetBuffer();
        } else {
            CloseSocket();
            return false;
        }

        if (WriteBuffer(out) == false) {
            CloseSocketFail("ProcessBin1Packet: Unable to write data");
            return false;
        }

        if (GetState() == HistoryState.JUST_CONNECTED && isLogin()) {
            SetState(HistoryState.READY_TO_BIN2_HANDSHAKE);
        }

        return true;
    }

    /**
     * Error responses, and responses whose number differs from the last sequence number sent, are
     * logged and ignored, so the state stays and run keeps waiting. A matching response moves one
     * step on: phase 1 to phase 2, phase 2 to history, and history, ping or alarm back to ready
     * for history.
     */
    private void ProcessBin2Response(BinPacket bp) {
        if ((bp.function == BinPacketFunc.TB2_WRERR) || (bp.function == BinPacketFunc.TB2_WRENCERR)) { // error responses
            Dbg.w("RITM.Tracker", "Response error: " + Integer.toString(bp.number));
            return;
        }

        if (Bin2Packet.GetLastSeqNumber() != bp.number) {
            Dbg.w("RITM.Tracker", "Incorrect packet number (expect " +
                    Integer.toString(Bin2Packet.GetLastSeqNumber()) + "): " + Integer.toString(bp.number));
            return;
        }

        if (GetState() == HistoryState.BIN2_HANDSHAKE_PHASE1) {
            SetState(HistoryState.READY_TO_BIN2_HANDSHAKE_PHASE2);
        } else if (GetState() == HistoryState.BIN2_HANDSHAKE_PHASE2) {
            SetState(HistoryState.READY_TO_BIN2_HISTORY);
        } else if (GetState() == HistoryState.BIN2_HISTORY) {
            // The history batch was acknowledged, so nothing is left to resend.
            resendbuffer = null;
            SetState(HistoryState.READY_TO_BIN2_HISTORY);
        } else if (GetState() == HistoryState.BIN2_PING) {
            SetState(HistoryState.READY_TO_BIN2_HISTORY);
        } else if (GetState() == HistoryState.BIN2_ALARM) {
            SetState(HistoryState.READY_TO_BIN2_HISTORY);
        }
    }

    /**
     * Acts only in the two READY handshake states, sending the request in the first and the
     * response in the second, then waits for the server reply in the matching PHASE state; in any
     * other state it sends nothing and returns true.
     */
    private boolean Bin2Handshake() {
        if (GetState() == HistoryState.READY_TO_BIN2_HANDSHAKE) {
            Bin2Packet hs1 = new Bin2Packet(175, 1); // handshake request
            if (WriteBuffer(hs1.GetBuffer()) == false) {
                CloseSocketFail("Bin2Handshake #1: Unable to write data");
                return false;
            }
            SetState(HistoryState.BIN2_HANDSHAKE_PHASE1);
        } else if (GetState() == HistoryState.READY_TO_BIN2_HANDSHAKE_PHASE2) {
            Bin2Packet hs2 = new Bin2Packet(179, 0); // handshake response
            if (WriteBuffer(hs2.GetBuffer()) == false) {
                CloseSocketFail("Bin2Handshake #2: Unable to write data");
                return false;
            }
            SetState(HistoryState.BIN2_HANDSHAKE_PHASE2);
        }
        return true;
    }

    /**
     * Sends at most MAX_HISTORY_IN_PACKAGE points: for example, 25 queued points and a limit of 10
     * give a 10-point packet. With nothing queued it sends nothing, keeps the state and returns
     * true.
     */
    private boolean Bin2SendHistory() {
        int ht_size = HistoryTrack.getInstance().Size();
        int send_size = Math.min(ht_size, Bin2Packet.MAX_HISTORY_IN_PACKAGE);

        if (send_size > 0) {
            Bin2Packet hp = new Bin2Packet(BinCommands.IDX_FOR_HISTORY, send_size);
            byte[] hb = hp.GetBuffer();
            // The copy is kept before the write, so a failed write still leaves the batch to be
            // resent once the link is back in the ready-for-history state.
            resendbuffer = Arrays.copyOf(hb, hb.length); // for resends
            if (WriteBuffer(hb) == false) {
                CloseSocketFail("Bin2SendHistory: Unable to write data");
                return false;
            }
            SetState(HistoryState.BIN2_HISTORY);
        }
        return true;
    }

    /**
     * With no alarm queued it sends nothing and returns true.
     */
    private boolean Bin2SendAlarm() {
        if (AlarmList.getInstance().Size() != 0) {
            Bin2Packet ap = new Bin2Packet(1456, 1);
            if (WriteBuffer(ap.GetBuffer()) == false) {
                CloseSocketFail("Bin2SendAlarm: Unable to write data");
                return false;
            }
            SetState(HistoryState.BIN2_ALARM);
        }
        return true;
    }

    /**
     * Only raises the flag; run finishes its current pass, which may include a reconnect sleep,
     * before it exits.
     */
    void close() {
        Dbg.d("RITM.Tracker", getName() + ": close");
        done = true;
    }

    /**
     * Runs on the main thread; a server index change closes the socket, so run reconnects with the
     * newly chosen host and port.
     */
    @Subscribe(priority = 50, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BusEvent be) {
        Dbg.d("RITM.Tracker", be.name);
        switch (be.name) {
            case "SERVER_INDEX":
                CloseSocket();
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        int length;
        byte[] in = new byte[1024];

        /** Reset connection state */
        SetState(HistoryState.NOT_CONNECTED);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Applies the saved switch; when it is off, setEnabled is not called and the NOT_CONNECTED
        // state posted above stands.
        if (AppSettings.getBooleanPref("b_enabled", false)) {
            setEnabled(true);
        }
        boolean emptyHistory = false;   // set while unsent histories are sent in disabled mode
        while (!done) {
            int ht_count = HistoryTrack.getInstance().Size();

            // While disabled, the link is used only to drain queued points. With points and
            // internet access, it flags emptyHistory and goes on to send. Without access, or with
            // nothing queued and no drain under way, it closes the socket and sleeps.
            if (!getEnabled()) {
                if (ht_count > 0) {
                    if (RitmUtil.isConnectedToInternet()) {
                        emptyHistory = true;
                        // go to send
                    } else {
                        Dbg.d("RITM.Tracker", "GeoRitmTask: alive with unsent");
                        if (null != socket) {
                            CloseSocket();
                        }
                        RitmUtil.Sleep(1000 * AppSettings.getInstance().getResources().getInteger(R.integer.socket_reconnect_timeout));
                        continue;
                    }
                } else if (!emptyHistory) {
                    Dbg.v("RITM.Tracker", "GeoRitmTask: alive with empty");
                    if (null != socket) {
                        CloseSocket();
                    }
                    RitmUtil.Sleep(1000 * AppSettings.getInstance().getResources().getInteger(R.integer.socket_reconnect_timeout));
                    continue;
                } else if (null == resendbuffer) { // are packets send ok?
                    Dbg.d("RITM.Tracker", "Finish to send unsent histories");
                    HistoryTrack.getInstance().WriteOnDisk();
                    emptyHistory = false;
                }
            } else if (ht_count > 0) {
                Dbg.d("RITM.Tracker", "GeoRitmTask: ready to send " + ht_count);
            }

            // With no socket, it connects, or waits the configured reconnect delay and tries
            // again.
            if (null == socket) {
                if (ConnectSocket() == false) {
                    RitmUtil.Sleep(1000 * AppSettings.getInstance().getResources().getInteger(R.integer.socket_reconnect_timeout));
                    continue;
                }
            }

            // Receive message
            length = 0;
            try {
                // A read timeout leaves length at 0, and the loop goes on to the send steps; any
                // other read error drops the connection.
                length = is.read(in);
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                length = -1;
            }

            // Any received data is handled as one packet and the pass ends there, so sending waits
            // for a pass with no input.
            if (length > 0) {
                BinPacket bp = new BinPacket(in, length);
                if (bp.isValid1()) {
                    ProcessBin1Packet(bp);
                } else if (bp.isValid2()) {
                    ProcessBin2Response(bp);
                } else {
                    // A packet in neither format closes the link.
                    CloseSocket();
                }
                continue;
            } else if (length == -1) {
                CloseSocketFail("server close connection");
                continue;
            } else if (GetState() == HistoryState.READY_TO_BIN2_HANDSHAKE ||
                    GetState() == HistoryState.READY_TO_BIN2_HANDSHAKE_PHASE2) {
                if (Bin2Handshake() == false) continue;
            } else if (GetState() == HistoryState.READY_TO_BIN2_HISTORY) {
                // Queued alarms go first, then an unacknowledged history batch, then a new batch.
                if (AlarmList.getInstance().Size() != 0) {
                    if (Bin2SendAlarm() == false) continue;
                } else if (resendbuffer != null) {
                    Dbg.w("RITM.Tracker", "Some histories wasn't send, re-send it.");
                    // Rebuilt from the stored bytes; the state returns to BIN2_HISTORY to wait for
                    // the acknowledgement that clears the buffer.
                    if (WriteBuffer((new Bin2Packet(resendbuffer)).GetBuffer()) == false) {
                        CloseSocketFail("resend: Unable to write data");
                        continue;
                    }
                    SetState(HistoryState.BIN2_HISTORY);
                } else {
                    if (Bin2SendHistory() == false) continue;
                }
            }

            // Example: with the handshake done and the last successful write at t=0, a pass at
            // t=121 s finds 121000 > 120000 and sends a ping.
            if (GetState() >= HistoryState.READY_TO_BIN2_HISTORY && ElapsedTime() > TB2_PING_TIMEOUT_MS) {
                Bin2Packet hp = new Bin2Packet(530, 1); // ping
                if (WriteBuffer(hp.GetBuffer()) == false) {
                    CloseSocketFail("ping: Unable to write data");
                    continue;
                }
                SetState(HistoryState.BIN2_PING);
            }
        }

        // One last history packet is sent on shutdown, when connected, without waiting for the
        // server to acknowledge it.
        if (null != socket)
            Bin2SendHistory();
        // Called whether or not a socket exists, so the final state is NOT_CONNECTED and the UI
        // status is updated.
        CloseSocket();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
