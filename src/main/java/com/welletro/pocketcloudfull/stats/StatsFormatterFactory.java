/*
 * Returns a new JSON formatter on each call as the default.
 */
package com.welletro.pocketcloudfull.stats;

public class StatsFormatterFactory {
    public static StatsFormatter getDefaultFormatter() {
        return new JsonStatsFormatter();
    }
}
