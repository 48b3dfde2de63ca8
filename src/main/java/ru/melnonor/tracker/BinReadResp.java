/*
 * Serialises the reply to a binary read request into one growing byte array. The constructor
 * writes a twelve-byte header. The caller then runs PrepareBinCmd, one or more AddBinCmd calls and
 * FinalizeBinCmd for each requested command, and calls FinalizePacket once at the end. The field
 * position links the prepare and finalize steps of the command in progress, so commands must be
 * built one after another, never interleaved. Values come from device services and stored
 * preferences, each written at the width its command parameter declares.
 */
package ru.melnonor.tracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

class BinReadResp {
    private byte[] buffer;
    /**
     * Offset of the current command's two-byte length field, recorded by PrepareBinCmd and read by
     * FinalizeBinCmd.
     */
    private int position;

    /**
     * Header layout by offset: marker at 0 to 2, the constant 1 at 3, total length at 4 to 5, the
     * request's addrTo at 6 and addrFrom at 7 copied unswapped, request number at 8 to 9, function
     * at 10, command count at 11.
     */
    BinReadResp(BinPacket pkt) {
        buffer = new byte[0];

        // Each append helper returns the array to use next, so every result must be reassigned to
        // buffer.
        buffer = RitmUtil.AppendBufferInt(buffer, BinPacket.MARKER, 3);
        buffer = RitmUtil.AppendBufferInt(buffer, 1, 1);
        buffer = RitmUtil.AppendBufferInt(buffer, 0xDEAD, 2); // packet length placeholder, set in FinalizePacket
        buffer = RitmUtil.AppendBufferInt(buffer, pkt.addrTo, 1);
        buffer = RitmUtil.AppendBufferInt(buffer, pkt.addrFrom, 1);
        buffer = RitmUtil.AppendBufferInt(buffer, pkt.number, 2);

        // The reply's function code is the request's plus one, so a request with function 3 is
        // answered with 4.
        buffer = RitmUtil.AppendBufferInt(buffer, pkt.function +1, 1); // Function
        buffer = RitmUtil.AppendBufferInt(buffer, pkt.count,1);  // Cmd count
    }

    /**
     * Opens a command block with the two-byte index and the record number exactly as passed, so a
     * request for record 0 still sends 0 here even though every record follows.
     */
    void PrepareBinCmd(BinCmd bc, int record) {

        buffer = RitmUtil.AppendBufferInt(buffer, bc.index, 2);
        buffer = RitmUtil.AppendBufferInt(buffer, record, 2); // Record number
        // Saved before the placeholder is appended, so it points at the length field itself; a
        // second PrepareBinCmd before FinalizeBinCmd would overwrite it.
        position = buffer.length;
        buffer = RitmUtil.AppendBufferInt(buffer, 0xDEAD, 2); // command length placeholder, set in FinalizeBinCmd
    }

    /**
     * Appends one record's values, each at the width of the parameter in the same list position,
     * so the command's parameter list needs at least as many entries as fields written. Records
     * are numbered from 1; an index with no case appends nothing and leaves a zero-length command
     * body.
     */
    void AddBinCmd(BinCmd bc, int record) {

        switch (bc.index) {
            case 120: // device type
                // Record 1 sends the application name and its version resource; any other record
                // sends fixed strings.
                if (record == 1) {
                    buffer = RitmUtil.AppendBufferString(buffer, "RITM.Mobile", bc.GetParams().get(0).length);
                    buffer = RitmUtil.AppendBufferString(buffer, AppSettings.getInstance().getResources().getString(R.string.ver_v), bc.GetParams().get(1).length);
                } else {
                    buffer = RitmUtil.AppendBufferString(buffer, "001.00001.001", bc.GetParams().get(0).length);
                    buffer = RitmUtil.AppendBufferString(buffer, "000", bc.GetParams().get(1).length);
                }
                buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(2).length);
                break;
            case 121: // radio
                ConnectivityManager cm = (ConnectivityManager) AppSettings.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                TelephonyManager tm = (TelephonyManager) AppSettings.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                // getActiveNetworkInfo() returns null when no network is active, and GPRS is sent then.
                NetworkInfo active = cm.getActiveNetworkInfo();
                // Any active network type other than Wi-Fi, such as mobile data, also reports
                // GPRS.
                String netType = active != null && active.getType() == ConnectivityManager.TYPE_WIFI ?
                        "Wi-Fi" : "GPRS";
                buffer = RitmUtil.AppendBufferString(buffer, netType, bc.GetParams().get(0).length);
                buffer = RitmUtil.AppendBufferString(buffer, android.os.Build.DEVICE, bc.GetParams().get(1).length);
                buffer = RitmUtil.AppendBufferString(buffer, android.os.Build.getRadioVersion(), bc.GetParams().get(2).length);
                // Record 2 sends the identifier, SIM serial and operator fields empty while the
                // device and radio fields stay filled.
                buffer = RitmUtil.AppendBufferString(buffer, (record == 2) ? "" : AppSettings.getInstance().getImeiID(), bc.GetParams().get(3).length);
                buffer = RitmUtil.AppendBufferString(buffer, (record == 2) ? "" : tm.getSimSerialNumber(), bc.GetParams().get(4).length);
                buffer = RitmUtil.AppendBufferString(buffer, (record == 2) ? "" : tm.getNetworkOperatorName(), bc.GetParams().get(5).length);
                break;
            case 122: // signal level
                TelephonyManager signaltm = (TelephonyManager) AppSettings.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                // 99 is sent whenever no level is read: on releases up to Ice Cream Sandwich, with
                // no cell list, or when the first cell is not LTE, WCDMA or GSM.
                int signalLevel = 99;

                // getAllCellInfo is read once, since each call can return a different list.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    List<CellInfo> cells = signaltm.getAllCellInfo();
                    if (cells == null || cells.isEmpty()) {
                        Dbg.w("RITM.Tracker", "No signal level present");
                    } else {
                        // Only the first cell is examined, and the exact class comparison means a
                        // subclass of these cell types would not match.
                        if (cells.get(0).getClass() == CellInfoLte.class) {
                            CellInfoLte info = (CellInfoLte) cells.get(0);
                            signalLevel = info.getCellSignalStrength().getAsuLevel();
                            // LTE levels are scaled down by integer division, so an ASU of 97
                            // becomes 19; WCDMA and GSM levels pass unchanged.
                            signalLevel /= 5;
                        } else {
                            if (cells.get(0).getClass() == CellInfoWcdma.class) {
                                CellInfoWcdma info = (CellInfoWcdma) cells.get(0);
                                signalLevel = info.getCellSignalStrength().getAsuLevel();
                            } else {
                                if (cells.get(0).getClass() == CellInfoGsm.class) {
                                    CellInfoGsm info = (CellInfoGsm) cells.get(0);
                                    signalLevel = info.getCellSignalStrength().getAsuLevel();
                                }
                            }
                        }
                    }
                }

                // Record 2 always sends 99, whatever level was read.
                buffer = RitmUtil.AppendBufferInt(buffer, (record != 2) ? signalLevel : 99, bc.GetParams().get(0).length);
                break;
            case 65497: // Wi-Fi info
                ConnectivityManager conmgr = (ConnectivityManager) AppSettings.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo conInfo = conmgr.getActiveNetworkInfo();
                // Details are read only when the active network is Wi-Fi; the DHCP integers are
                // converted into address strings for the IP, netmask, gateway and two DNS fields.
                if (conInfo != null && conInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifimgr = (WifiManager) AppSettings.getInstance().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo winfo = wifimgr.getConnectionInfo();
                    String wssid = winfo.getSSID();
                    DhcpInfo wdhcp = wifimgr.getDhcpInfo();

                    buffer = RitmUtil.AppendBufferString(buffer, wssid, bc.GetParams().get(0).length);
                    buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(1).length);
                    buffer = RitmUtil.AppendBufferString(buffer, RitmUtil.InetAddrIntToStr(wdhcp.ipAddress), bc.GetParams().get(2).length);
                    buffer = RitmUtil.AppendBufferString(buffer, RitmUtil.InetAddrIntToStr(wdhcp.netmask), bc.GetParams().get(3).length);
                    buffer = RitmUtil.AppendBufferString(buffer, RitmUtil.InetAddrIntToStr(wdhcp.gateway), bc.GetParams().get(4).length);
                    buffer = RitmUtil.AppendBufferString(buffer, RitmUtil.InetAddrIntToStr(wdhcp.dns1), bc.GetParams().get(5).length);
                    buffer = RitmUtil.AppendBufferString(buffer, RitmUtil.InetAddrIntToStr(wdhcp.dns2), bc.GetParams().get(6).length);
                    // The RSSI is converted to a percentage; without Wi-Fi this field is 0 and the
                    // second field is 0xFF instead of 0.
                    buffer = RitmUtil.AppendBufferInt(buffer, RitmUtil.RssiToPercent(winfo.getRssi()), bc.GetParams().get(7).length);
                } else {
                    buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(0).length);
                    buffer = RitmUtil.AppendBufferInt(buffer, 0xFF, bc.GetParams().get(1).length);
                    buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(2).length);
                    buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(3).length);
                    buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(4).length);
                    buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(5).length);
                    buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(6).length);
                    buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(7).length);
                    Dbg.w("RITM.Tracker", "Not connected");
                }
                break;
            case 1450: // phone info
                // The fields are the extended version resource, 0, an empty string, the IMEI from
                // settings and 1, the same for every record.
                buffer = RitmUtil.AppendBufferString(buffer, AppSettings.getInstance().getResources().getString(R.string.ver_v_ex), bc.GetParams().get(0).length);
                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(1).length);
                buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(2).length);
                buffer = RitmUtil.AppendBufferString(buffer, AppSettings.getInstance().getImeiID(), bc.GetParams().get(3).length);
                buffer = RitmUtil.AppendBufferInt(buffer, 1, bc.GetParams().get(4).length);
                break;
            case 176:
                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(0).length);
                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(1).length);
                break;
            case 702:
                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(0).length);
                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(1).length);
                break;
            case 65514:
                buffer = RitmUtil.AppendBufferInt(buffer, 1, bc.GetParams().get(0).length);
                break;
            case 177:
                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(0).length);
                break;
            case 65499: // connection server
                // An i_rbidx value of 1 selects the custom address and port, each read with the
                // default host or port as its fallback value.
                int i_rb = AppSettings.getIntPref("i_rbidx", 0);
                String addr = AppSettings.getInstance().GetDefaultHost();
                int port = AppSettings.getInstance().GetDefaultPort();
                if (i_rb == 1) {
                    addr = AppSettings.getStringPref("s_customaddr", addr);
                    port = AppSettings.getIntPref("i_customport", port);
                }

                buffer = RitmUtil.AppendBufferInt(buffer, 0, bc.GetParams().get(0).length);
                buffer = RitmUtil.AppendBufferString(buffer, "", bc.GetParams().get(1).length);
                buffer = RitmUtil.AppendBufferString(buffer, addr, bc.GetParams().get(2).length); // server address
                buffer = RitmUtil.AppendBufferInt(buffer, port, bc.GetParams().get(3).length);   // Port
                break;
            case 65513: // tracking interval
                buffer = RitmUtil.AppendBufferInt(buffer, 1024, bc.GetParams().get(0).length);
                buffer = RitmUtil.AppendBufferInt(buffer, 1024, bc.GetParams().get(1).length);
                break;
            case 1458: // tracking mode
                // Reports the value BinWriteResponse stores under the same TRACKING_MODE key when
                // command 1458 is written, with 0 as the fallback.
                int tmode = AppSettings.getIntPref("TRACKING_MODE", 0);
                buffer = RitmUtil.AppendBufferInt(buffer, tmode, bc.GetParams().get(0).length);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the number of bytes after the length field and excludes the index and record bytes.
     * If 10 bytes were added since PrepareBinCmd, buffer.length - position - 2 gives 10.
     */
    void FinalizeBinCmd() {
        // set cmd len
        RitmUtil.IntToBuf(buffer.length-position-2, buffer, position, 2);
    }

    /**
     * Call it once, after the last command. The length at offset 4 counts the two CRC bytes not
     * yet appended, so 40 bytes so far gives 42. It is written before the CRC is computed, so the
     * checksum covers the final length.
     */
    void FinalizePacket() {
        // Set packet len
        RitmUtil.IntToBuf(buffer.length+2, buffer,4, 2);  // 2 bytes for CRC16

        // Calculate CRC
        buffer = RitmUtil.AppendBufferInt(buffer, RitmUtil.Crc16(buffer, buffer.length), 2);
    }

    byte[] GetBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        // Bytes print as hex without zero padding, so 0x0A shows as "a" and only the spaces
        // separate bytes.
        String ret_val = "RespR [";
        int count = buffer.length;
        for (int i = 0; i < count; i++) {
            ret_val += " " + Integer.toHexString(0xFF & buffer[i]);
        }
        ret_val += "]";
        return ret_val;
    }
}
