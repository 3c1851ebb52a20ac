/*
 * Stand-in for the MCQ consumer library's McqBaseManager, which no registry serves:
 * only the switch that the weibus processors read.
 */
package cn.sina.api.mcq;

import java.util.concurrent.atomic.AtomicBoolean;

public class McqBaseManager {
    /**
     * Reading is allowed while this holds.
     */
    public static final AtomicBoolean IS_ALL_READ = new AtomicBoolean(true);
}
