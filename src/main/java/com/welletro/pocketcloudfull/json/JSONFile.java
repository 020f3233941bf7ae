package com.welletro.pocketcloudfull.json;

import org.json.JSONObject;

/**
 * One entry of a listing from the computer at uri. FT is 2 for a file and 3 for a folder, FA 1
 * marks a video, FN is the name shown, TG the name used in paths, FS the size, DT the date text
 * (yyyy-MM-dd HH:mm), II the icon id and FL the path length.
 */
public class JSONFile {
    private final int ft, fa, ii, fl;
    private final long fs;
    private final String fn, tg, dt, uri;
    private final JSONFileBrowserHeader header;

    public JSONFile(JSONObject json, JSONFileBrowserHeader header, String uri) {
        ft = json.optInt("FT");
        fa = json.optInt("FA");
        fn = json.optString("FN", "");
        tg = json.optString("TG", fn);
        fs = json.optLong("FS");
        dt = json.optString("DT", "");
        ii = json.optInt("II");
        fl = json.optInt("FL");
        this.header = header;
        this.uri = uri;
    }

    public int getFT() { return ft; }
    public int getFA() { return fa; }
    public String getFN() { return fn; }
    public String getTG() { return tg; }
    public long getFS() { return fs; }
    public String getDT() { return dt; }
    public int getII() { return ii; }
    public int getFL() { return fl; }
    public JSONFileBrowserHeader getHeader() { return header; }
    public String getUri() { return uri; }

    @Override
    public String toString() {
        return header.getBf() + tg;
    }
}
