/*
 * Command description parsed from one JSON object: index, name, record count and a BinCmdParam for
 * each element of the parameters array. A JSONException is printed and stops parsing, leaving
 * later fields at their defaults; params stays null if the failure comes before the array.
 * toString prints a compact line for the command and each parameter.
 */
package ru.melnonor.tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BinCmd {
    private static final String NAME = "name";
    static final String IDX = "index";
    static final String COMMANDS = "commands";
    private static final String PARAMS = "parameters";
    private static final String REC = "records";

    /**
     * Type codes set by BinCmdParam: the text "int" gives TYPE_INT, and any other text gives
     * TYPE_STRING.
     */
    static final int TYPE_INT = 0;
    static final int TYPE_STRING = 1;

    public int index;
    public String name;

    private List<BinCmdParam> params;
    List<BinCmdParam> GetParams() { return params; }

    int records;

    BinCmd(JSONObject obj) {
        try {
            index = obj.getInt(IDX);
            name = obj.getString(NAME);
            records = obj.getInt(REC);

            JSONArray jsonArray = obj.getJSONArray(PARAMS);
            int length = jsonArray.length();
            params = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                params.add(new BinCmdParam(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String str;
        str = "I:" + String.valueOf(index);
        str += " N:" + name;
        str += " R:" + records;
        for (BinCmdParam p : params) {
            str += "[";
            str += "ro:" + String.valueOf(p.readonly) + " ";
            str += "t:" + ((p.type == TYPE_INT) ? "int" : "string") + " ";
            str += "l:" + String.valueOf(p.length);
            str += "] ";
        }

        return str;
    }
}
