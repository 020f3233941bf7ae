package com.welletro.pocketcloudfull.json;

import com.welletro.pocketcloudfull.helper.LogWrapper;

import org.json.JSONObject;

/**
 * One message between the app and the companion program: {"cmd": id, "seq": n, "data": text}.
 * Commands: 16 list a folder, 17 an icon, 25 search results, 30 a file-data chunk, 40 open the
 * virtual channel, 44 the printers, 45 print a file. Text that is not a command parses to cmd -1.
 */
public class JsonCommand {
    private int cmdId = -1;
    private int sequence;
    private String data;

    public JsonCommand(int cmdId, int sequence, String data) {
        this.cmdId = cmdId;
        this.sequence = sequence;
        this.data = data;
    }

    public JsonCommand(String json) {
        try {
            JSONObject o = new JSONObject(json);
            cmdId = o.getInt("cmd");
            sequence = o.optInt("seq");
            data = o.optString("data", "");
        } catch (Exception e) {
            LogWrapper.e("Not a command: " + json);
        }
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("cmd", cmdId).put("seq", sequence).put("data", data == null ? "" : data).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public int getCmdId() {
        return cmdId;
    }

    public String getData() {
        return data;
    }
}
