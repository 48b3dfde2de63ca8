/*
 * Parses and validates a received binary packet. The constructor checks, in order, the three-byte
 * marker, the length field against the expected size and the buffer, and the CRC16 over all bytes
 * before the last two; any failure is logged and leaves the packet invalid. Version 2 accepts only
 * write or encoded-write acknowledgement and error functions and reads no body. Version 1 accepts
 * read or write and decodes a counted list of entries: index/record pairs for reads, or index,
 * record, length and data blocks for writes.
 */
package ru.melnonor.tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BinPacket {
    private boolean valid;
    class ReadStruct {
        public int index;
        int record;
    }
    class WriteStruct {
        public int index;
        int record;
        byte[] data;
    }
    private List<ReadStruct> readList;
    List<ReadStruct> GetReadList() { return readList; }
    private List<WriteStruct> writeList;
    List<WriteStruct> GetWriteList() { return writeList; }
    private int marker;
    public int size;
    public int version;
    int addrFrom;
    int addrTo;
    int number;
    int function;
    int count;
    /**
     * valid becomes true only after every check for the packet's version passes, so callers test
     * these before using the other fields.
     */
    boolean isValid1() { return valid && version == 1; }
    boolean isValid2() { return valid && version == 2; }
    boolean isRead() { return function == BinPacketFunc.READ; }
    boolean isWrite() { return function == BinPacketFunc.WRITE; }

    BinPacket(byte[] buf, int expectSize) {
        valid = false;
        marker = RitmUtil.BufToInt(buf, 0, 3);
        if (marker != MARKER) {
            Dbg.e("RITM.Tracker", "Invalid marker (expect " + Integer.toHexString(MARKER) + "): " + Integer.toHexString(marker));
            return;
        }
        // The length field at offset 4 counts the whole packet, CRC included.
        size = RitmUtil.BufToInt(buf, 4, 2);
        if (size != expectSize) {
            Dbg.e("RITM.Tracker", "Invalid size (expect " + Integer.toString(expectSize) + "): " + Integer.toString(size));
            return;
        }
        // A size within buf keeps every later read inside the array; the 12-byte minimum covers
        // the fixed fields read up to offset 11.
        if (size < 12 || size > buf.length) {
            Dbg.e("RITM.Tracker", "Invalid size (buffer " + Integer.toString(buf.length) + "): " + Integer.toString(size));
            return;
        }
        // dataEnd is where the CRC starts, so entries must end at or before it.
        int dataEnd = size - 2;

        addrFrom = RitmUtil.BufToInt(buf, 6, 1);
        addrTo = RitmUtil.BufToInt(buf, 7, 1);
        number = RitmUtil.BufToInt(buf, 8, 2);
        int crcFact = RitmUtil.BufToInt(buf, size - 2, 2);
        int crcCalc = RitmUtil.Crc16(buf, size - 2);
        if (crcFact != crcCalc) {
            Dbg.e("RITM.Tracker", "Invalid CRC (expect " + Integer.toHexString(crcCalc) + "): " + Integer.toHexString(crcFact));
            return;
        }
        function = RitmUtil.BufToInt(buf, 10, 1);
        version = RitmUtil.BufToInt(buf, 3, 1);
        if (version == 2) {
            if (function == BinPacketFunc.TB2_WROK || function == BinPacketFunc.TB2_WRERR ||
                    function == BinPacketFunc.TB2_WRENCOK || function == BinPacketFunc.TB2_WRENCERR ) {
                // get commands response, do nothing
            }
            else {
                Dbg.e("RITM.Tracker", "Invalid function: " + Integer.toString(function));
                return;
            }
            valid = true;
        }
        else if (version == 1) {
            if (function == BinPacketFunc.READ || function == BinPacketFunc.WRITE) {
                // get commands, do nothing
            }
            else {
                Dbg.e("RITM.Tracker", "Invalid function: " + Integer.toString(function));
                return;
            }

            // The version-1 entry count is one byte at offset 11; entries start at offset 12.
            count = RitmUtil.BufToInt(buf, 11, 1);

            if (function == BinPacketFunc.READ) {
                readList = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    ReadStruct rs = new ReadStruct();
                    int offset = 4 * i;
                    // Entry i occupies bytes 12+4i to 15+4i, so 16+4i must not pass dataEnd; e.g.
                    // count 2 needs dataEnd of at least 20, which means a size of at least 22.
                    if (16 + offset > dataEnd) {
                        Dbg.e("RITM.Tracker", "Invalid count: " + Integer.toString(count));
                        return;
                    }
                    rs.index = RitmUtil.BufToInt(buf, 12 + offset, 2);
                    rs.record = RitmUtil.BufToInt(buf, 14 + offset, 2);
                    Dbg.v("RITM.Tracker", "ReadStruct: i:" + Integer.toString(rs.index) + " r:" + Integer.toString(rs.record));
                    readList.add(rs);
                }
            }

            else {
                int dataOffset = 0;
                writeList = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    WriteStruct ws = new WriteStruct();
                    // Entry i starts at 12 plus six header bytes per earlier entry plus their data
                    // lengths; e.g. entry 0 with 3 data bytes puts entry 1 at 12 + 6 + 3 = 21.
                    int offset = dataOffset + 12 + i * (2 + 2 + 2);
                    if (offset + 6 > dataEnd) {
                        Dbg.e("RITM.Tracker", "Invalid count: " + Integer.toString(count));
                        return;
                    }
                    ws.index = RitmUtil.BufToInt(buf, offset, 2);
                    ws.record = RitmUtil.BufToInt(buf, offset + 2, 2);
                    int sz = RitmUtil.BufToInt(buf, offset + 4, 2);
                    // The data block must end no later than dataEnd.
                    if (sz < 0 || offset + 6 + sz > dataEnd) {
                        Dbg.e("RITM.Tracker", "Invalid data size: " + Integer.toString(sz));
                        return;
                    }
                    ws.data = Arrays.copyOfRange(buf, offset + 6, offset + 6 + sz);
                    dataOffset += sz;
                    Dbg.v("RITM.Tracker", "WriteStruct: i:" + Integer.toString(ws.index) + " r:" + Integer.toString(ws.record) + " s:" + Integer.toString(ws.data.length));
                    writeList.add(ws);
                }
            }

            // Any failed entry check returns before this line, so the packet stays invalid even
            // though its list is partly filled.
            valid = true;
        }
    }

    /**
     * Three-byte start marker, also written by Bin2Packet and BinErrResponse.
     */
    static final int MARKER = 0x808080;
}
