/*
 * Stand-in for the MCQ consumer library's McqUtil, which no registry serves:
 * only what the weibus processors call.
 */
package cn.sina.api.mcq;

import java.util.concurrent.atomic.AtomicInteger;

public class McqUtil {
    public static final AtomicInteger processorId = new AtomicInteger(0);

    /**
     * The stand-in has no shared init, so there is nothing to wait for.
     */
    public static void waitForInit(String name) {
    }

    /**
     * Sleeps, and on an interrupt sets the thread's interrupt flag again.
     */
    public static void safeSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
