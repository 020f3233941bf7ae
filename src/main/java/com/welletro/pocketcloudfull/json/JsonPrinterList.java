package com.welletro.pocketcloudfull.json;

import com.welletro.pocketcloudfull.helper.LogWrapper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to command 44: a JSON array of {"PN": printer name}. A malformed reply gives as many
 * printers as were read before the fault.
 */
public class JsonPrinterList {
    private final List<JsonPrinter> printers = new ArrayList<JsonPrinter>();

    public JsonPrinterList(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                printers.add(new JsonPrinter(array.getJSONObject(i).getString("PN")));
            }
        } catch (Exception e) {
            LogWrapper.e("Error during printer list parse: " + json);
        }
    }

    public List<JsonPrinter> getJsonPrinter() {
        return printers;
    }
}
