/*
 * Renders counters, values and log lines as one JSON text. process builds each part with its own
 * method, then joins them into an object with a fixed "compressed" flag of false. Each argument is
 * iterated directly, so none may be null.
 */
package com.welletro.pocketcloudfull.stats;

import com.welletro.pocketcloudfull.helper.LogWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonStatsFormatter implements StatsFormatter {
    @Override
    public String process(Map<String, Integer> counters,
            Map<String, String> values, List<String> logs) {

        String jsonCounters = processCounters(counters);
        String jsonLogs = processLogs(logs);
        String jsonValues = processValues(values);

        // For example, counters {a=1} with no logs and no values gives
        // {"compressed":false,"counters":{"a":1},"logs":[],"values":{}}.
        String result = "{\"compressed\":false,\"counters\":" + jsonCounters +
            ",\"logs\":" + jsonLogs + ",\"values\":" + jsonValues + "}";

        return result;
    }

    @Override
    public String processCounters(Map<String, Integer> counters) {
        JSONObject object = new JSONObject();

        Iterator<String> keyIterator = counters.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Errors from put are ignored silently, so a bad entry is left out and the rest of the
            // object is still built.
            try {
                object.put(key, counters.get(key));
            } catch (Exception e) {
                ;
            }
        }

        return object.toString();
    }

    @Override
    public String processLogs(List<String> logs) {
        JSONArray jsonArray = new JSONArray();

        Iterator<String> logsIterator = logs.iterator();
        while (logsIterator.hasNext()) {
            String logLine = logsIterator.next();
            // Each line becomes one JSON string, kept in list order.
            jsonArray.put(logLine);
        }

        return jsonArray.toString();
    }

    @Override
    public String processValues(Map<String, String> values) {
        JSONObject object = new JSONObject();
        Iterator<String> keyIterator = values.keySet().iterator();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Unlike counters, a failed entry here is logged with its stack trace before it is
            // skipped.
            try {
                object.put(key, values.get(key) );
            } catch ( Exception e ) {
                LogWrapper.e("Failed to parse JSON values.");
                e.printStackTrace();
            }
        }
        return object.toString();
    }
}
