package com.welletro.pocketcloudfull.json;

import com.welletro.pocketcloudfull.helper.LogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class takes a JSON string and the URI associated with it and creates and
 * manages an array of JSONFile objects
 */
public class JsonSearchResults {
    private List<JSONFile> files = new ArrayList<JSONFile>();

    private JSONArray results;
    JSONFileBrowserHeader header;

    /**
     * Json search results.
     *
     * @param jsonString the json string
     * @param reqUri the req uri
     */
    public JsonSearchResults(String jsonString, String reqUri) {

        // Any parse failure is logged and not rethrown. The file list may then be empty or partly
        // filled, and the header may stay null.
        try {

            // Element 0 is the header and every later element is a file, so an array of n items
            // gives n - 1 files.
            results = new JSONArray(jsonString);
            if (results != null && results.length() > 0) {
                // get the first and only header
                header = new JSONFileBrowserHeader(results.getJSONObject(0));
                for (int i = 1; i < results.length(); i++) {
                    JSONObject json = results.getJSONObject(i);
                    files.add(new JSONFile(json, header, reqUri));
                }
            }

        } catch (Exception e) {
            LogWrapper.e("Error during json parse: " + jsonString);
        }
    }

    /**
     * Gets the header.
     *
     * @return the header
     */
    public JSONFileBrowserHeader getHeader() {
        return header;
    }

    /**
     * Gets the files.
     *
     * @return the files
     */
    public List<JSONFile> getFiles() {
        return files;
    }

}
