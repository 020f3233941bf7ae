/*
 * Contract for rendering collected counters, values and log lines as text; process takes all
 * three, and each other method renders one part.
 */
package com.welletro.pocketcloudfull.stats;

import java.util.List;
import java.util.Map;

public interface StatsFormatter {
    public String process(
        Map<String,Integer> counters,
        Map<String,String> values,
        List<String> logs);

    public String processCounters(
        Map<String,Integer> counters);

    public String processLogs(
        List<String> logs);

    public String processValues(
        Map<String,String> values);
}
