package com.weibo.weibus.queue.configserver;

import com.weibo.weibus.utils.WeibusLogger;

/**
 * Stores a value under one key; the text form is "update key value".
 */
public class UpdateCommand extends DiscoCommand {
    private String key;
    private String value;

    public UpdateCommand(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getName() {
        return "update";
    }

    @Override
    protected String buildCommandParameter() {
        // Gives the "key value" part of "update key value".
        return buildParameter(key, value);
    }

    /**
     * The first parameter is the key and the second the value; extra ones are ignored.
     */
    public static UpdateCommand buildCommand(String command) {
        // Null or too few parameters is logged and answers null, so callers must check the result.
        String[] parameters = getCommandParameter(command);
        if (parameters == null || parameters.length < 2) {
            WeibusLogger.error("build update command failed, command=" + command);
            return null;
        }

        return new UpdateCommand(parameters[0], parameters[1]);
    }
}
