package ru.melnonor.tracker;

/**
 * Applies a write request's values to the command definitions and preferences, then answers with
 * an acknowledgement or, for an unknown index, an error packet.
 */
class BinWriteResponse {

    private BinErrResponse ber;
    private BinWriteResp bwr;
    private byte[] buffer;

    byte[] GetBuffer() {
        return buffer;
    }

    /**
     * Only indexes 1451 and 1458 are stored in preferences. Other writes only change the in-memory
     * parameter values.
     */
    private void HandleWrite(BinCmd bc) {
        switch (bc.index) {
            case 1451:
                AppSettings.setIntPref("GET_HISTORY_SERVER", bc.GetParams().get(0).data_i);
                break;
            case 1458:
                AppSettings.setIntPref("TRACKING_MODE", bc.GetParams().get(0).data_i);
                break;
        }
    }

    BinWriteResponse(BinPacket bp) {

        bwr = new BinWriteResp(bp);
        boolean isError = false;

        // Commands earlier in the list have already been applied when a later unknown index
        // triggers the error reply.
        for (BinPacket.WriteStruct rec : bp.GetWriteList()) {

            BinCmd bc = BinCommands.getInstance().GetCommand(rec.index);
            if (bc == null) {
                ber = new BinErrResponse(bp, 1, rec.index, 0, 0);
                isError = true;
                break;
            }

            int offset = 0;
            // Values are laid out back to back in declaration order, skipping read-only
            // parameters.
            for (BinCmdParam bcp : bc.GetParams()) {
                if (bcp.readonly)
                    continue;
                // This check runs before the value is read: an integer needs its whole width, a
                // string at least its terminating zero.
                if (offset + (bcp.type == BinCmd.TYPE_INT ? bcp.length : 1) > rec.data.length) {
                    Dbg.w("RITM.Tracker", "Data underflow");
                    break;
                }
                if (bcp.type == BinCmd.TYPE_INT) {
                    bcp.data_i = RitmUtil.BufToInt(rec.data, offset, bcp.length);
                    offset += bcp.length;
                }
                else if (bcp.type == BinCmd.TYPE_STRING) {
                    bcp.data_s = RitmUtil.BufToString(rec.data, offset, Math.min(bcp.length, rec.data.length - offset));
                    // A string advances the offset by its decoded length, its bytes up to and
                    // including the zero, not by its declared width.
                    offset += bcp.data_s.length();
                }
            }
            HandleWrite(bc);
        }

        if (!isError) {
            buffer = bwr.GetBuffer();
            Dbg.v("RITM.Tracker", bwr.toString());
        }
        else {
            buffer = ber.GetBuffer();
        }
    }

}
