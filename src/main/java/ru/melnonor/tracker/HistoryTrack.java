/*
 * Keeps the queue of recorded History points in one process-wide instance and saves it with Java
 * object serialization. ReadFromDisk must run first: it loads the saved list or starts an empty
 * one, and sets the length cap and file path that PushBack and WriteOnDisk use. New points join at
 * the back, and the oldest is dropped past the cap. Points leave from the front through PopFront,
 * which counts them.
 */
package ru.melnonor.tracker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Application "RETTrack"
 * <p>
 * History track manager
 */
class HistoryTrack {
    private List<History> history = null;
    private int max_history_length;
    /**
     * Lazy singleton, shared by the socket thread and its other callers, so its methods lock it.
     */
    private static HistoryTrack ht = null;
    /**
     * Count of points taken by PopFront; it only grows.
     */
    private long send_count = 0;

    private String history_file_name;

    private HistoryTrack() {
    }

    long GetSendCount() {
        return send_count;
    }

    public static synchronized HistoryTrack getInstance() {
        if (ht == null) {
            ht = new HistoryTrack();
        }

        return ht;
    }

    synchronized void ReadFromDisk() {
        // A list already loaded is kept, so a second call does not replace unsent points with the
        // saved file.
        if (history != null && history.size() > 0) {
            Dbg.w("RITM.Tracker", "Track already in memory, do nothing");
            return;
        }

        max_history_length = AppSettings.getInstance().getResources().getInteger(R.integer.max_history_length);
        history_file_name = AppSettings.getInstance().getFilesDir() + "/" + AppSettings.getInstance().getResources().getString(R.string.history_file_name);
        String msg;

        // create a fileinputstream object, and an objectinputstream object to read object
        try (FileInputStream file = new FileInputStream(history_file_name);
             ObjectInputStream in = new ObjectInputStream(file)) {
            history = (ArrayList<History>) in.readObject();
            msg = "READ";
        } catch (Exception e) {
            e.printStackTrace();
            history = new ArrayList<>();
            msg = "CREATED";
        }

        Dbg.v("RITM.Tracker", "Track " + Integer.toString(history.size())
                + " (from " + Integer.toString(max_history_length)
                + ") file: [" + history_file_name + "] - " + msg);
    }

    /**
     * Overwrites the whole file with the current list; a failure is only logged, and the list in
     * memory stays as it is.
     */
    synchronized void WriteOnDisk() {
        String msg;

        try (FileOutputStream fos = new FileOutputStream(history_file_name);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(history);
            oos.flush();
            msg = "SUCCESS";
        } catch (Exception e) {
            e.printStackTrace();
            msg = "FAILED";
        }

        Dbg.v("RITM.Tracker", "Track write " + Integer.toString(history.size())
                + " (from " + Integer.toString(max_history_length)
                + ") file: [" + history_file_name + "] - " + msg);
    }

    synchronized void PushBack(History h) {
        history.add(h);

        // Example: with a cap of 3 and 3 points queued, adding a fourth removes the oldest and
        // leaves 3.
        if (history.size() > max_history_length) {
            history.remove(0);
        }

        Dbg.v("RITM.Tracker", "History added, size: " + history.size());
    }

    synchronized History ReadBack() {
        if (!history.isEmpty()) {
            return history.get(history.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Returns null on an empty queue without counting.
     */
    synchronized History PopFront() {
        History h = null;

        if (!history.isEmpty()) {
            h = history.get(0);
            history.remove(0);
            send_count++;
        }

        return h;
    }

    synchronized int Size() {
        // Returns 0 before ReadFromDisk has created the list.
        return history != null ? history.size() : 0;
    }
}
