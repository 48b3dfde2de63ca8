/*
 * Serializable record of one alarm: its index, on/off state and time value, queued by AlarmList.
 */
package ru.melnonor.tracker;

import java.io.Serializable;

class Alarm implements Serializable {
    public boolean on;
    public int index;
    long time;

    Alarm(int _index, boolean _on, long _time) {
        index = _index;
        on = _on;
        time = _time;
    }
}
