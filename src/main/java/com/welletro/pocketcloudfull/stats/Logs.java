/*
 * Keeps log lines in the database for later upload. init supplies the context, and append records
 * a line only after StatsFacade has set initialized. retrieve reads the lines back and reset
 * clears them, and each call opens and closes the database.
 */
package com.welletro.pocketcloudfull.stats;

import android.content.Context;

import com.welletro.pocketcloudfull.DatabaseManager;

import java.util.List;

public class Logs {
    public static Context context = null;

    public static void init(Context context) {
        Logs.context = context;
    }

    public static void append(String statName) {
        if ( StatsFacade.initialized ) {
            DatabaseManager dbManager = DatabaseManager
                    .getInstance(context);
            dbManager.openDB();
            dbManager.log(statName);
            dbManager.closeDB();
        }
    }

    public static List<String> retrieve() {
        // Returns null rather than an empty list when init has not run.
        if ( context == null ) {
           return null;
        }

        DatabaseManager dbManager = DatabaseManager.getInstance(context);

        try {
            // The finally block closes the database even when reading throws.
            dbManager.openDB();
            return dbManager.retrieveLogs();
        } finally {
            dbManager.closeDB();
        }
    }

    public static void reset() {
        if ( context != null ) {
            DatabaseManager dbManager = DatabaseManager.getInstance(context);
            dbManager.openDB();
            dbManager.resetLogs();
            dbManager.closeDB();
        }
    }
}
