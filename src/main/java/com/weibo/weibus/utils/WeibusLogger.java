/*
 * Static wrappers over a single java.util.logging logger, mapping info, warn, error and debug onto
 * INFO, WARNING, SEVERE and FINE, with optional Throwable overloads. Each takes a CharSequence so
 * callers can pass a StringBuilder. toString runs even when the level is disabled.
 */
package com.weibo.weibus.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, over java.util.logging under the name "weibus".
 */
public class WeibusLogger {
    private static final Logger LOGGER = Logger.getLogger("weibus");

    public static void info(CharSequence msg) {
        LOGGER.info(msg.toString());
    }

    public static void warn(CharSequence msg) {
        LOGGER.warning(msg.toString());
    }

    public static void warn(CharSequence msg, Throwable e) {
        LOGGER.log(Level.WARNING, msg.toString(), e);
    }

    public static void error(CharSequence msg) {
        LOGGER.severe(msg.toString());
    }

    public static void error(CharSequence msg, Throwable e) {
        LOGGER.log(Level.SEVERE, msg.toString(), e);
    }

    public static void debug(CharSequence msg) {
        LOGGER.fine(msg.toString());
    }

    /**
     * Callers can check this before building a costly debug message, since debug itself builds the
     * string regardless of level.
     */
    public static boolean isDebugEnabled() {
        return LOGGER.isLoggable(Level.FINE);
    }
}
