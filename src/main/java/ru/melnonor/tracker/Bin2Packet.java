/*
 * Builds or wraps a version-2 binary packet. The building constructor looks up a command by index
 * and writes a header: marker, version, addresses, a sequence number shared by all instances,
 * function, index and record count. It then appends a body chosen by the index, patches the total
 * length at offset 4 and appends a CRC16. For the history index it drains records from
 * HistoryTrack, reorders them with MatrixTranspose and run-length encodes them. The second
 * constructor copies a received buffer and takes over its sequence number.
 */
package ru.melnonor.tracker;

import java.util.Arrays;

class Bin2Packet {

    /**
     * Shared by all instances and incremented before use, so the first built packet carries 0; the
     * buffer constructor overwrites it with the received number.
     */
    private static int seqNum = -1;
    private byte[] buffer = new byte[0];
    static final int MAX_HISTORY_IN_PACKAGE = 31;

    Bin2Packet(int index, int rec) {
        BinCmd bc = BinCommands.getInstance().GetCommand(index);
        // An unknown index leaves the buffer empty.
        if (bc == null) return;

        Dbg.v("RITM.Tracker", "Build BIN2 packet, index: " + Integer.toString(index) + ", rec: " + Integer.toString(rec));

        // Resulting layout: 0–2 marker, 3 version, 4–5 length (the two bytes written here are
        // replaced at the end), 6 from, 7 to, 8–9 sequence, 10 function, 11–12 index, 13–14 record
        // count.
        buffer = RitmUtil.AppendBufferInt(buffer, BinPacket.MARKER, 3);
        buffer = RitmUtil.AppendBufferInt(buffer, 2, 1); // Version
        buffer = RitmUtil.AppendBufferInt(buffer, 0xdead, 2); // HW
        buffer = RitmUtil.AppendBufferInt(buffer, 0xff, 1); // addrFrom
        buffer = RitmUtil.AppendBufferInt(buffer, 0xfd, 1); // addrTo
        buffer = RitmUtil.AppendBufferInt(buffer, ++seqNum, 2); // Sequence Number
        // The history index uses the encoded write function; every other index uses the plain
        // write function.
        buffer = RitmUtil.AppendBufferInt(buffer, (bc.index == BinCommands.IDX_FOR_HISTORY) ? (BinPacketFunc.TB2_WRENC) : (BinPacketFunc.TB2_WR), 1); // Func
        buffer = RitmUtil.AppendBufferInt(buffer, bc.index, 2);
        buffer = RitmUtil.AppendBufferInt(buffer, rec, 2);

        switch (bc.index) {
            case 530:
                buffer = RitmUtil.AppendBufferInt(buffer, 1, 1);
                break;

            case 1456:
                Alarm a = AlarmList.getInstance().PopFront();
                buffer = RitmUtil.AppendBufferInt(buffer, a.index, 2);
                buffer = RitmUtil.AppendBufferInt(buffer, (a.on ? 1 : 0), 1);
                buffer = RitmUtil.AppendBufferInt(buffer, (int) (a.time / 1000), 4);
                break;

            case BinCommands.IDX_FOR_HISTORY:
                byte[] historyRaw = new byte[0];
                boolean need_save_this = false;
                // Only when a full packet of 31 records is requested and more remain is the last
                // slot read with ReadBack, so PopFront runs 30 times in that case.
                if (rec == Bin2Packet.MAX_HISTORY_IN_PACKAGE && HistoryTrack.getInstance().Size() > Bin2Packet.MAX_HISTORY_IN_PACKAGE) {
                    need_save_this = true;
                }
                for (int i = 0; i < rec; i++) {
                    byte buf[];
                    if (need_save_this && i == Bin2Packet.MAX_HISTORY_IN_PACKAGE - 1) {
                        buf = HistoryUtil.HistoryToByte(HistoryTrack.getInstance().ReadBack());
                    }
                    else {
                        buf = HistoryUtil.HistoryToByte(HistoryTrack.getInstance().PopFront());
                    }
                    historyRaw = RitmUtil.AppendBufferBuffer(historyRaw, buf);
                }
                // The concatenated records go through MatrixTranspose with the record size and
                // count, then RLE; the count field at offset 13 becomes the encoded byte length.
                historyRaw = RitmUtil.MatrixTranspose(historyRaw, HistoryUtil.GetHistorySize(), rec);
                byte[] buffer_rle = RLE.encode(historyRaw);
                ChangeCount(buffer_rle.length);
                for (byte buf : buffer_rle) {
                    buffer = RitmUtil.AppendBufferInt(buffer, buf, 1);
                }
                Dbg.v("RITM.Tracker", "His: " + rec + " RAW: " + Integer.toString(historyRaw.length) + " => RLE: " + Integer.toString(buffer_rle.length));
                break;

            case 175:
                for (byte buf : HistoryUtil.HISTORY_SELECT_PAR) {
                    buffer = RitmUtil.AppendBufferInt(buffer, buf, 1);
                }
                break;

            case 179:
                byte[] par = HistoryUtil.Make_HISTORY_SIZE_PAR();
                ChangeCount(par.length);
                for (byte buf : par) {
                    buffer = RitmUtil.AppendBufferInt(buffer, buf, 1);
                }
                break;

            default:
                break;
        }

        // The length includes the two CRC bytes appended next, e.g. a body-less packet is 15
        // header bytes plus 2, giving 17; the CRC covers every byte before it, length included.
        RitmUtil.IntToBuf(buffer.length + 2, buffer, 4, 2);
        buffer = RitmUtil.AppendBufferInt(buffer, RitmUtil.Crc16(buffer, buffer.length), 2); // Crc16

        Dbg.v("RITM.Tracker", toString());
    }

    Bin2Packet(byte[] buf) {
        buffer = Arrays.copyOf(buf, buf.length);
        // Offsets 8, 11 and 13 match the layout written by the building constructor.
        seqNum = RitmUtil.BufToInt(buffer, 8, 2);
        int index = RitmUtil.BufToInt(buffer, 11, 2);
        int rec = RitmUtil.BufToInt(buffer, 13, 2);
        Dbg.v("RITM.Tracker", "Build BIN2 packet from buffer, index: " + Integer.toString(index) + ", rec: " + Integer.toString(rec));
        Dbg.v("RITM.Tracker", toString());
    }

    /**
     * Masked to the 16-bit field, so before any build the value -1 reports as 65535.
     */
    static int GetLastSeqNumber() { return seqNum & 0xffff; }

    /**
     * Overwrites the two-byte record-count field at offset 13.
     */
    private void ChangeCount(int count) { RitmUtil.IntToBuf(count, buffer, 13,  2); }

    byte[] GetBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        String str = "Bin2 [";
        for (byte b : buffer)
            str += " " + Integer.toHexString(b & 0xFF);
        str += "]";

        return str;
    }
}
