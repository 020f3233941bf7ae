/*
 * Ties the three stat stores together. init turns stats on and gives the context to Counters, Logs
 * and Values. retrieveAndFormat reads all three and hands them to a formatter. retrieveAndUpload
 * does the same on a new thread and POSTs the text as form field "data", and reset clears every
 * store.
 */
package com.welletro.pocketcloudfull.stats;

import android.content.Context;

import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.LogWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StatsFacade {
    /**
     * Checked by the stores before they write; only init sets it, and nothing here clears it.
     */
    public static boolean initialized = false;
    /** CommonDb key naming the upload address in place of the default one. */
    public static final String STATS_URL = "Stats Url";

    public static void init(Context context) {
        initialized = true;

        Counters.init(context);
        Logs.init(context);
        Values.init(context);
    }

    public static String retrieveAndFormat(StatsFormatter formatter) throws Exception {
        Map<String, Integer> counters = Counters.retrieve();
        Map<String, String> values = Values.retrieve();
        List<String> logs = Logs.retrieve();

        // With no counters the call throws, so values or logs alone never cause an upload.
        if ( counters.size() == 0 ) {
            throw new Exception("no stats!");
        }

        return formatter.process(counters, values, logs);
    }

    public static void retrieveAndUpload(final StatsFormatter formatter) {
        // The work runs on its own thread, so the caller gets no result, and errors are only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                // The address comes from CommonDb under STATS_URL, read with the context that
                // Counters holds, and a built-in default is used when the key is missing.
                HttpPost httppost = new HttpPost(CommonDb.getKeyValueString(Counters.context, STATS_URL, "https://stats.example/upload/androidpaid"));

                try {
                    String data = retrieveAndFormat(formatter);

                    // The capacity of 2 is only a size hint; one pair is added.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("data", data));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // The response status is not read, so any reply the server sends counts as
                    // delivered.
                    httpclient.execute(httppost);

                    // Stores are cleared once the request went through, so a failed upload keeps
                    // them for the next one.
                    StatsFacade.reset();
                } catch ( Exception e ) {
                    LogWrapper.e("Unable to retreive and upload stats.");
                    e.printStackTrace();
                } finally {
                    // The client's connections are released whether the upload succeeded or
                    // failed.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    public static void reset() {
        // Clears counters, then values, then logs; each store does nothing if it has no context.
        Counters.reset();
        Values.reset();
        Logs.reset();
    }
}
