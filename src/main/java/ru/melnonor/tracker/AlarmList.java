/*
 * Lazily created process-wide first-in-first-out queue of Alarm records. Producers append with
 * PushBack, and packet building takes the oldest entry with PopFront. PopFront returns null when
 * the queue is empty.
 */
package ru.melnonor.tracker;

import java.util.ArrayList;
import java.util.List;

class AlarmList {
    private List<Alarm> alarm = null;
    private static AlarmList al;

    private AlarmList() {
        alarm = new ArrayList<>();
    }

    public static AlarmList getInstance() {
        if (al == null) {
            al = new AlarmList();
        }
        return al;
    }

    void PushBack(Alarm a) {
        alarm.add(a);
    }

    Alarm PopFront() {
        if (!alarm.isEmpty()) {
            Alarm a = alarm.get(0);
            alarm.remove(0);
            return a;
        } else {
            return null;
        }
    }

    int Size() {
        return alarm != null ? alarm.size() : 0;
    }
}
