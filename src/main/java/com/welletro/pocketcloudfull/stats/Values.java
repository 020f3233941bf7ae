/*
 * Records named string values in the database for upload with the other stats. set writes only
 * after StatsFacade has set initialized; retrieve and reset need init to have supplied a context.
 * Each call opens and closes the database.
 */
package com.welletro.pocketcloudfull.stats;

import android.content.Context;

import com.welletro.pocketcloudfull.DatabaseManager;

import java.util.Map;

public class Values {
    public static Context context = null;

    public static void init (Context context) {
        Values.context = context;
    }

    public static void set(String statName, String statValue) {
        if ( StatsFacade.initialized ) {
            DatabaseManager dbManager = DatabaseManager
                    .getInstance(context);
            dbManager.openDB();
            dbManager.setValue(statName, statValue);
            dbManager.closeDB();
        }
    }

    public static Map<String, String> retrieve() {
        // Returns null rather than an empty map when init has not run.
        if ( context == null ) {
           return null;
        }

        DatabaseManager dbManager = DatabaseManager.getInstance(context);

        try {
            dbManager.openDB();
            // The map is returned after the finally block has closed the database.
            return dbManager.retrieveValues();
        } finally {
            dbManager.closeDB();
        }
    }

    public static void reset() {
        if ( context != null ) {
            DatabaseManager dbManager = DatabaseManager.getInstance(context);
            dbManager.openDB();
            dbManager.resetValues();
            dbManager.closeDB();
        }
    }
}
