/*
 * One command parameter read from JSON: a readonly flag, a type code and a length. Any type text
 * other than "int" becomes TYPE_STRING. A JSONException is printed and leaves the later fields at
 * their defaults.
 */
package ru.melnonor.tracker;

import org.json.JSONException;
import org.json.JSONObject;

class BinCmdParam {
    private static final String RO = "readonly";
    private static final String TYPE = "type";
    private static final String LEN = "length";

    boolean readonly;
    int type;
    public int length;

    int data_i = 0;
    String data_s = "";

    BinCmdParam(JSONObject obj) {
        try {
            readonly = obj.getBoolean(RO);
            type = obj.getString(TYPE).equals("int") ? BinCmd.TYPE_INT : BinCmd.TYPE_STRING;
            length = obj.getInt(LEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
