package ru.melnonor.tracker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One history point of a 1454 packet, little-endian, GetHistorySize() bytes: uid 4 | time 6 (BCD
 * yy mm dd hh mi ss, UTC) | latitude 4, longitude 4 (degrees * 10^7) | altitude 2 (m) | speed 2
 * (0.1 km/h) | bearing 2 (0.1 degree) | accuracy 2 (m). 175 names these fields by id in this order,
 * 179 gives each id with its size.
 */
class HistoryUtil {
    /**
     * The ids are sent in this order, and the field at each index must match HISTORY_FIELD_SIZE
     * and the write order in HistoryToByte.
     */
    static final byte[] HISTORY_SELECT_PAR = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final int[] HISTORY_FIELD_SIZE = {4, 6, 4, 4, 2, 2, 2, 2};

    /**
     * 4+6+4+4+2+2+2+2 gives 26 bytes per point.
     */
    static int GetHistorySize() {
        int size = 0;
        for (int s : HISTORY_FIELD_SIZE)
            size += s;
        return size;
    }

    /**
     * Each field becomes an (id, size) byte pair: 1,4, 2,6, 3,4, … 8,2, which is 16 bytes.
     */
    static byte[] Make_HISTORY_SIZE_PAR() {
        byte[] par = new byte[0];
        for (int i = 0; i < HISTORY_SELECT_PAR.length; i++) {
            par = RitmUtil.AppendBufferInt(par, HISTORY_SELECT_PAR[i], 1);
            par = RitmUtil.AppendBufferInt(par, HISTORY_FIELD_SIZE[i], 1);
        }
        return par;
    }

    static byte[] HistoryToByte(History h) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(h.time);

        byte[] buf = RitmUtil.AppendBufferInt(new byte[0], h.index, 4);
        // Calendar.MONTH counts from 0, so +1 gives the calendar month (January is 1).
        int[] time = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        for (int t : time)
            buf = RitmUtil.AppendBufferInt(buf, RitmUtil.BCD2(t), 1);
        // Degrees times 10^7 still fit an int at ±180 (1.8e9 < 2^31). For example, 55.7558 is sent
        // as 557558000.
        buf = RitmUtil.AppendBufferInt(buf, (int) Math.round(h.latitude * 1e7), 4);
        buf = RitmUtil.AppendBufferInt(buf, (int) Math.round(h.longitude * 1e7), 4);
        buf = RitmUtil.AppendBufferInt(buf, (int) Math.round(h.altitude), 2);
        // Times 36 gives units of 0.1 km/h from m/s. For example, 10 m/s is sent as 360, which is
        // 36.0 km/h.
        buf = RitmUtil.AppendBufferInt(buf, Math.round(h.speed * 36), 2);
        buf = RitmUtil.AppendBufferInt(buf, Math.round(h.bearing * 10), 2);
        buf = RitmUtil.AppendBufferInt(buf, Math.round(h.accuracy), 2);
        return buf;
    }
}
