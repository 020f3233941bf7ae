/*
 * Counts named events in the database through the shared DatabaseManager, keying each counter by
 * the event name plus the device's SDK, brand and device strings. init must supply a context
 * first, and increment writes nothing until StatsFacade has set its initialized flag. Each call
 * opens and closes the database itself.
 */
package com.welletro.pocketcloudfull.stats;

import android.content.Context;
import android.os.Build;

import com.welletro.pocketcloudfull.DatabaseManager;
import com.welletro.pocketcloudfull.helper.LogWrapper;

import java.util.Map;

public class Counters {
    /**
     * Shared by all methods here; while it is null, retrieve returns null and reset does nothing.
     */
    public static Context context = null;

    public static void init (Context context) {
        Counters.context = context;
    }

    public static void increment(String statName) {
        increment(statName, 1);
    }

    public static void increment(String statName, int amount) {
        try {
            if ( StatsFacade.initialized && context != null ) {
                DatabaseManager dbManager = DatabaseManager.getInstance(context);

                dbManager.openDB();
                // For example, "launch" on SDK "8", brand "x" and device "y" is stored as
                // "launch.8.x.y", so each device model keeps its own counter.
                String fullStatName = statName + "." + Build.VERSION.SDK + "." + Build.BRAND + "." + Build.DEVICE;
                dbManager.incrementCounter(fullStatName, amount);
                dbManager.closeDB();
            }
        } catch ( Exception e ) {
            // Any failure is only logged, so a counting error never reaches the caller.
            LogWrapper.e("(DB ERROR) Could not open the tdata base to increment");
        }
    }

    public static Map<String, Integer> retrieve() {
        // dont try to map anything if we don't have a context
        if ( context == null ) {
           return null;
        }

        DatabaseManager dbManager = DatabaseManager.getInstance(context);

        try {
            dbManager.openDB();
            return dbManager.retrieveCounters();
        } finally {
            dbManager.closeDB();
        }
    }

    public static void reset() {
        if ( context != null ) {
            DatabaseManager dbManager = DatabaseManager.getInstance(context);
            dbManager.openDB();
            dbManager.resetCounters();
            dbManager.closeDB();
        }
    }
}
