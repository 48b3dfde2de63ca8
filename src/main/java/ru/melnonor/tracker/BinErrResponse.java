/*
 * Fixed 19-byte version-1 error reply to a received BinPacket. It swaps the sender and receiver
 * addresses and echoes the packet number. The function byte is the request function plus one with
 * bit 0x80 set, e.g. 3 becomes 0x84. Function, index, record and error code follow, then a CRC16
 * over the first 17 bytes.
 */
package ru.melnonor.tracker;

class BinErrResponse {
    private final int BUF_SIZE = 19;
    private byte[] buffer = new byte[BUF_SIZE];
    
    BinErrResponse(BinPacket fromPacket, int function, int index, int record, int error) {
        RitmUtil.IntToBuf(BinPacket.MARKER, buffer,0, 3);
        RitmUtil.IntToBuf(1, buffer, 3, 1);
        RitmUtil.IntToBuf(buffer.length, buffer, 4, 2);
        RitmUtil.IntToBuf(fromPacket.addrTo, buffer, 6, 1);
        RitmUtil.IntToBuf(fromPacket.addrFrom, buffer, 7, 1);
        RitmUtil.IntToBuf(fromPacket.number, buffer, 8, 2);
        RitmUtil.IntToBuf((fromPacket.function + 1) | 0x80, buffer, 10, 1);
        RitmUtil.IntToBuf(function, buffer, 11, 1);
        RitmUtil.IntToBuf(index, buffer, 12, 2);
        RitmUtil.IntToBuf(record, buffer, 14, 2);
        RitmUtil.IntToBuf(error, buffer, 16, 1);
        RitmUtil.IntToBuf(RitmUtil.Crc16(buffer, buffer.length - 2), buffer,17, 2);
    }
    
    byte[] GetBuffer() {
        return buffer;
    }
}
