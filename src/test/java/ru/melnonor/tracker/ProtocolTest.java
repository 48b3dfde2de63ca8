/*
 * Tests the binary packet layer without a socket. Requests are built with TrackingServer.packet,
 * parsed into BinPacket and answered by BinReadResponse or BinWriteResponse, and the tests read
 * the answer bytes at fixed offsets. The assertions show the layout: bytes 4-5 hold the total
 * length, bytes 8-9 the packet number, and the last two bytes a CRC16 of everything before them.
 * RLE is checked by a round trip through the stub's decoder. Bin2Packet numbering rests on a
 * static counter, so packets built elsewhere in the same run move it.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackingServer;

/** The rules the server session rests on: packets in, answers out, RLE, sequence numbers. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Builds a READ request numbered 7 from index/record pairs. The body is a pair count followed
     * by each int in two bytes, so read(120, 1, 1450, 1) gives a 9-byte body that starts with 2.
     */
    private static byte[] read(int... indexAndRecord) {
        byte[] body = new byte[1 + 2 * indexAndRecord.length];
        body[0] = (byte) (indexAndRecord.length / 2);
        for (int i = 0; i < indexAndRecord.length; i++)
            RitmUtil.IntToBuf(indexAndRecord[i], body, 1 + 2 * i, 2);
        return TrackingServer.packet(1, 7, BinPacketFunc.READ, body);
    }

    /**
     * The length argument lets a test hand over fewer bytes than the array holds, as the size
     * check below does.
     */
    private static BinPacket parse(byte[] p) {
        return new BinPacket(p, p.length);
    }

    @Test
    public void packetRefusesBadMarkerSizeCrcFunctionAndCount() {
        byte[] good = read(120, 1, 1450, 1);
        BinPacket bp = parse(good);
        assertTrue(bp.isValid1() && bp.isRead());
        assertEquals(2, bp.GetReadList().size());
        assertEquals(1450, bp.GetReadList().get(1).index);

        // Each copy changes one thing in the valid packet: the first byte, the length given, or
        // one bit of the CRC.
        byte[] marker = good.clone();
        marker[0] = 0x7f;
        assertFalse(parse(marker).isValid1());
        assertFalse(new BinPacket(good, good.length - 1).isValid1());
        byte[] crc = good.clone();
        crc[crc.length - 1] ^= 1;
        assertFalse(parse(crc).isValid1());
        // Function code 2 is refused in a packet built with first argument 1, even though it has a
        // body.
        assertFalse(parse(TrackingServer.packet(1, 7, 2, new byte[]{0})).isValid1());
        // For packets built with first argument 2 and empty bodies, isValid2 accepts TB2_WRENCERR
        // and refuses TB2_WR.
        assertFalse(parse(TrackingServer.packet(2, 7, BinPacketFunc.TB2_WR, new byte[0])).isValid2());
        assertTrue(parse(TrackingServer.packet(2, 7, BinPacketFunc.TB2_WRENCERR, new byte[0])).isValid2());
        byte[] count = read(120, 1);
        // Byte 11 is the pair count. It now claims 2 pairs while only 1 is present, and the CRC is
        // rewritten over all but the last two bytes, so the count mismatch is the only thing the
        // parser can reject.
        count[11] = 2;
        RitmUtil.IntToBuf(RitmUtil.Crc16(count, count.length - 2), count, count.length - 2, 2);
        assertFalse(parse(count).isValid1());
    }

    @Test
    public void readAnswersErrorsForUnknownIndexAndRecordPastRecords() {
        // Index 4242 is not known, so the answer is 19 bytes with 0x82 at byte 10, 1 at byte 11
        // and the rejected index at bytes 12-13.
        byte[] unknown = new BinReadResponse(parse(read(120, 1, 4242, 1))).GetBuffer();
        assertEquals(19, unknown.length);
        assertEquals(0x82, unknown[10] & 0xff);
        assertEquals(1, unknown[11]);
        assertEquals(4242, RitmUtil.BufToInt(unknown, 12, 2));

        // Record 3 of index 120 lies past the stored records: byte 11 becomes 2 instead of 1, and
        // bytes 14-15 carry 2.
        byte[] past = new BinReadResponse(parse(read(120, 3))).GetBuffer();
        assertEquals(2, past[11]);
        assertEquals(2, RitmUtil.BufToInt(past, 14, 2));
    }

    @Test
    public void radioSignalAndWiFiAreAnsweredWithNoNetworkNorCells() {
        // With the active network cleared, the answer is built with no network at all, and its
        // declared length must still match the buffer.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        byte[] out = new BinReadResponse(parse(read(121, 1, 122, 1, 65497, 1))).GetBuffer();
        assertEquals(3, out[11]);
        assertEquals('G', out[18]);
        assertEquals(out.length, RitmUtil.BufToInt(out, 4, 2));
    }

    @Test
    public void readOfRecordZeroPacksEveryRecordInOneBlock() {
        // Record 0 packs records 1 and 2 together, so the value at bytes 16-17 is the sum of
        // theirs. The length and CRC fields must then match the larger buffer.
        int one = RitmUtil.BufToInt(new BinReadResponse(parse(read(120, 1))).GetBuffer(), 16, 2);
        int two = RitmUtil.BufToInt(new BinReadResponse(parse(read(120, 2))).GetBuffer(), 16, 2);
        byte[] all = new BinReadResponse(parse(read(120, 0))).GetBuffer();
        assertEquals(one + two, RitmUtil.BufToInt(all, 16, 2));
        assertEquals(all.length, RitmUtil.BufToInt(all, 4, 2));
        assertEquals(RitmUtil.Crc16(all, all.length - 2), RitmUtil.BufToInt(all, all.length - 2, 2));
    }

    @Test
    public void writesOfLoginAndTrackingModeAreStoredAndAcked() {
        // A count byte followed by two seven-byte entries, 15 bytes in all. The last byte of each
        // entry is the value stored, 1 and 3, as the preference checks below confirm.
        byte[] body = {2, (byte) 0xab, 5, 1, 0, 1, 0, 1, (byte) 0xb2, 5, 1, 0, 1, 0, 3};
        byte[] ack = new BinWriteResponse(parse(TrackingServer.packet(1, 9, BinPacketFunc.WRITE, body))).GetBuffer();
        assertEquals(13, ack.length);
        assertEquals(4, ack[10]);
        assertEquals(9, RitmUtil.BufToInt(ack, 8, 2));
        assertEquals(1, AppSettings.getIntPref(PrefNames.I_GET_HISTORY_SERVER, 0));
        assertEquals(3, AppSettings.getIntPref(PrefNames.I_TRACKING_MODE, 0));

        // An entry cut off after its fifth byte still gets the plain 13-byte ack. An entry for an
        // index that is not handled gets a 19-byte answer, the same length as the read error
        // answer.
        byte[] empty = {1, (byte) 0xb2, 5, 1, 0, 0, 0};
        assertEquals(13, new BinWriteResponse(parse(TrackingServer.packet(1, 9, BinPacketFunc.WRITE, empty))).GetBuffer().length);
        byte[] unknown = {1, 1, 0, 1, 0, 1, 0, 1};
        assertEquals(19, new BinWriteResponse(parse(TrackingServer.packet(1, 9, BinPacketFunc.WRITE, unknown))).GetBuffer().length);
    }

    @Test
    public void rleRoundTripsLiteralsAndRunsOver127() {
        // The data is 200 distinct bytes, then 399 zeros, then a final 9. The zero run is longer
        // than 127 and must be split, and the trailing literal shows that no byte is lost after
        // the run.
        byte[] data = new byte[600];
        for (int i = 0; i < 200; i++)
            data[i] = (byte) i;
        data[599] = 9;
        assertArrayEquals(data, TrackingServer.rleDecode(RLE.encode(data)));
    }

    @Test
    public void bin2PacketsNumberOnAndResendKeepsItsNumber() {
        // Each new Bin2Packet takes the next number from a static counter and writes it at bytes
        // 8-9.
        Bin2Packet a = new Bin2Packet(530, 1);
        int n = RitmUtil.BufToInt(a.GetBuffer(), 8, 2);
        Bin2Packet b = new Bin2Packet(530, 1);
        assertEquals(n + 1, RitmUtil.BufToInt(b.GetBuffer(), 8, 2));

        // Rebuilding from an existing buffer keeps every byte and sets the last sequence number
        // back to that packet's own number, so the next new packet gets n + 1 again.
        Bin2Packet resent = new Bin2Packet(a.GetBuffer());
        assertArrayEquals(a.GetBuffer(), resent.GetBuffer());
        assertEquals(n, Bin2Packet.GetLastSeqNumber());
        assertEquals(n + 1, RitmUtil.BufToInt(new Bin2Packet(530, 1).GetBuffer(), 8, 2));
    }
}
