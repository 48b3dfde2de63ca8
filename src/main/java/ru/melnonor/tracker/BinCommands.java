/*
 * Lazily created singleton that loads the raw commands JSON resource once and looks up command
 * descriptions by index. GetCommand scans the commands array in order and builds a new BinCmd for
 * the first matching index. It logs a warning and returns null when nothing matches or the array
 * cannot be read.
 */
package ru.melnonor.tracker;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BinCommands {
    private static BinCommands instance = null;
    private JSONObject obj;

    /**
     * Command index whose Bin2Packet body carries run-length encoded history records and uses the
     * encoded write function.
     */
    static final int IDX_FOR_HISTORY = 0x05AE;

    public static BinCommands getInstance() {
        if (instance == null) {
            instance = new BinCommands();
        }
        return instance;
    }

    private BinCommands() {
        // Needs the AppSettings instance to exist already, because its resources supply the file;
        // lines are joined without separators before JSON parsing.
        AppSettings app = AppSettings.getInstance();
        Resources res = app.getResources();

        InputStream inputStream = res.openRawResource(R.raw.commands);

        StringBuilder builder = new StringBuilder();
        String line;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonString = builder.toString();

        try {
            obj = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    BinCmd GetCommand(int idx) {
        try {
            JSONArray jsonArray = obj.getJSONArray(BinCmd.COMMANDS);
            for (int i = 0; i < jsonArray.length(); i++) {
                int index = jsonArray.getJSONObject(i).getInt(BinCmd.IDX);
                if (idx == index)
                    return new BinCmd(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Dbg.w("RITM.Tracker", "Command not found: " + String.valueOf(idx));

        return null;
    }
}
