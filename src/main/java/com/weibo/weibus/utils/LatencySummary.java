/*
 * Accumulates a count, a total and a maximum of submitted latencies in static fields, guarded by
 * the class lock. On the first submit that comes at least a minute after the last report, it logs
 * the count, the integer average and the maximum, then resets all three.
 */
package com.weibo.weibus.utils;

/**
 * Sums up the latencies of queue reads and logs the summary once a minute.
 */
public class LatencySummary {
    private static final long REPORT_INTERVAL_MS = 60 * 1000L;

    private static long count;
    private static long total;
    private static long max;
    private static long lastReport = System.currentTimeMillis();

    public static synchronized void submit(long ms) {
        count++;
        total += ms;
        max = Math.max(max, ms);
        long now = System.currentTimeMillis();
        // A report is triggered only by a submit, so a minute with no reads logs nothing. count is
        // at least 1 here, so the division is safe from zero.
        if (now - lastReport >= REPORT_INTERVAL_MS) {
            WeibusLogger.info(new StringBuilder(64).append("[weibus latency] count=").append(count)
                    .append(";avg=").append(total / count).append(";max=").append(max));
            count = 0;
            total = 0;
            max = 0;
            lastReport = now;
        }
    }
}
