/*
 * Builds the reply to a read request by walking its read list. Each entry's command is looked up,
 * its record is checked against the command's record count, and it is written through
 * BinReadResp's prepare, add and finalize steps. Record 0 writes every record from 1 to the count
 * under one command header. The first unknown index (error 1) or out-of-range record (error 2,
 * carrying the count) stops the walk, and the error packet replaces the partly built reply.
 */
package ru.melnonor.tracker;

class BinReadResponse {

    private BinErrResponse ber;
    private BinReadResp brr;
    private byte[] buffer;

    byte[] GetBuffer() {
        return buffer;
    }

    BinReadResponse(BinPacket bp) {

        brr = new BinReadResp(bp);
        boolean isError = false;

        for (BinPacket.ReadStruct rec : bp.GetReadList()) {

            BinCmd bc = BinCommands.getInstance().GetCommand(rec.index);
            if (bc == null) {
                ber = new BinErrResponse(bp, 1, rec.index, 0, 0);
                isError = true;
                break;
            }
            if (rec.record > bc.records) {
                ber = new BinErrResponse(bp, 2, rec.index, bc.records, 0);
                isError = true;
                break;
            }

            brr.PrepareBinCmd(bc, rec.record);
            if (rec.record == 0) {
                for (int rr = 1; rr <= bc.records; rr++) {
                    brr.AddBinCmd(bc, rr);
                }
            } else {
                brr.AddBinCmd(bc, rec.record);
            }

            brr.FinalizeBinCmd();
        }

        if (!isError) {
            brr.FinalizePacket();
            buffer = brr.GetBuffer();
            Dbg.v("RITM.Tracker", brr.toString());
        }
        else {
            buffer = ber.GetBuffer();
        }
    }

    @Override
    public String toString() {
        String ret_val = "[";
        int count = buffer.length;
        for (int i = 0; i < count; i++) {
            ret_val += " " + Integer.toHexString(0xFF & buffer[i]);
        }
        ret_val += "]";
        return ret_val;
    }

}
