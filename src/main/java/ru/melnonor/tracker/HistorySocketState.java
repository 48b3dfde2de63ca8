package ru.melnonor.tracker;

/**
 * Application "RETTrack"
 *
 * Retrack saved state
 */
class HistorySocketState {
    /** Socket connection state */
    static final int DISCONNECTED = 0;
    /**
     * Shown while the tracker is enabled but not yet through the handshake.
     */
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
}
