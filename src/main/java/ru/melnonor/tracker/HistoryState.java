/*
 * Lists the states of GeoRitmTask's connection and exchange in the order a link goes through them;
 * the task treats any value from READY_TO_BIN2_HISTORY up as past the handshake when deciding to
 * ping.
 */
package ru.melnonor.tracker;

/**
 *  Application "RETTrack"
 * <p>
 *  GeoRitm object saved state
 */
class HistoryState {
    static final int NOT_CONNECTED = 0;
    static final int JUST_CONNECTED = 1;
    static final int READY_TO_BIN2_HANDSHAKE = 2;
    static final int BIN2_HANDSHAKE_PHASE1 = 3;
    static final int READY_TO_BIN2_HANDSHAKE_PHASE2 = 4;
    static final int BIN2_HANDSHAKE_PHASE2 = 5;
    static final int READY_TO_BIN2_HISTORY = 6;
    static final int BIN2_HISTORY = 7;
    static final int BIN2_ALARM = 8;
    static final int BIN2_PING = 8;
}
