package com.welletro.pocketcloudfull.json;

import org.json.JSONObject;

/**
 * Asks the companion for a folder listing: file type, path length and path.
 */
public class JSONFileRequest {
    private final int ft;
    private final int fl;
    private final String path;

    public JSONFileRequest(int ft, int fl, String path) {
        this.ft = ft;
        this.fl = fl;
        this.path = path;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("FT", ft).put("FL", fl).put("FP", path).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
