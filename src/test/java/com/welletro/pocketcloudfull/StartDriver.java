package com.welletro.pocketcloudfull;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (exec:exec@start, see README): runs StartRun, which starts the launcher under
 * Robolectric with the stand-ins up and leaves a screenshot of each screen in target/start.
 */
public class StartDriver {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
