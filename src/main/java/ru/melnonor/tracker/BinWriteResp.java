/*
 * Builds the fixed 13-byte acknowledgement to a write request. It uses the read reply's header
 * without the command count, sets the length field to 13 and raises the function code by one.
 */
package ru.melnonor.tracker;

class BinWriteResp {

    private byte[] buffer;
    private final int BUF_SIZE = 13;

    BinWriteResp(BinPacket bp) {
        buffer = new byte[BUF_SIZE];
        RitmUtil.IntToBuf(BinPacket.MARKER, buffer,0, 3);
        RitmUtil.IntToBuf(1, buffer, 3, 1);
        RitmUtil.IntToBuf(buffer.length, buffer, 4, 2);
        RitmUtil.IntToBuf(bp.addrTo, buffer, 6, 1);
        RitmUtil.IntToBuf(bp.addrFrom, buffer, 7, 1);
        RitmUtil.IntToBuf(bp.number, buffer, 8, 2);
        RitmUtil.IntToBuf(bp.function + 1, buffer, 10, 1);
        // The CRC covers the first 11 bytes, everything before its own two-byte slot.
        RitmUtil.IntToBuf(RitmUtil.Crc16(buffer, buffer.length - 2), buffer, 11, 2);
    }

    byte[] GetBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        String ret_val = "RespW [";
        int count = buffer.length;
        for (int i = 0; i < count; i++) {
            ret_val += " " + Integer.toHexString(0xFF & buffer[i]);
        }
        ret_val += "]";
        return ret_val;
    }

}
