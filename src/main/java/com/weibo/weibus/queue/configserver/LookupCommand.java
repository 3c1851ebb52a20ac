/*
 * Command carrying one key and rendered as "lookup <key>"; buildCommand parses it back from text.
 */
package com.weibo.weibus.queue.configserver;

import com.weibo.weibus.utils.WeibusLogger;

public class LookupCommand extends DiscoCommand {
    private String key;

    public LookupCommand(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getName() {
        return "lookup";
    }

    @Override
    protected String buildCommandParameter() {
        return buildParameter(key);
    }

    /**
     * Uses only the first parameter and ignores the rest, so "lookup pos" gives key "pos"; a
     * command without parameters is logged and yields null.
     */
    public static LookupCommand buildCommand(String command) {
        String[] parameters = getCommandParameter(command);
        if (parameters == null || parameters.length < 1) {
            WeibusLogger.error("build lookup command failed, command=" + command);
            return null;
        }

        return new LookupCommand(parameters[0]);
    }
}
