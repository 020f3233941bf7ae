package com.welletro.pocketcloudfull.json;

import org.json.JSONObject;

/**
 * Element 0 of a listing: Bf is the folder path the listed names are under ("" at the root,
 * otherwise ending with "/").
 */
public class JSONFileBrowserHeader {
    private final String bf;

    public JSONFileBrowserHeader(JSONObject json) {
        bf = json.optString("Bf", "");
    }

    public String getBf() {
        return bf;
    }
}
