/*
 * Base for text commands of the form "name param1 param2". Subclasses give the name and the
 * parameter text, and toString joins them with a space. Static helpers split an incoming string
 * back into its name and parameters.
 */
package com.weibo.weibus.queue.configserver;

public abstract class DiscoCommand {
    private static final String COMMAND_SPLIT_CHAR = " ";
    private static final String PARAMETER_SPLIT_CHAR = " ";

    public abstract String getName();

    protected abstract String buildCommandParameter();

    @Override
    public String toString() {
        return getName() + COMMAND_SPLIT_CHAR + buildCommandParameter();
    }

    /**
     * Appends each arg followed by a space, then cuts the trailing separator, so ("a","b") gives
     * "a b"; null or zero args give "".
     */
    protected String buildParameter(String... args) {
        if (args != null && args.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String arg : args) {
                sb.append(arg).append(PARAMETER_SPLIT_CHAR);
            }
            sb.setLength(sb.length() - PARAMETER_SPLIT_CHAR.length());
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the text before the first space, or the whole string if it has no space; command
     * must not be null.
     */
    public static String getCommandName(String command) {
        if (command.contains(COMMAND_SPLIT_CHAR)) {
            return command.substring(0, command.indexOf(COMMAND_SPLIT_CHAR));
        } else {
            return command;
        }
    }

    /**
     * Takes everything after the first space, trims it and splits it on single spaces. "lookup
     * pos" gives ["pos"], while "lookup" or "lookup   " give null.
     */
    protected static String[] getCommandParameter(String command) {
        if (command.contains(COMMAND_SPLIT_CHAR)) {
            String parameters = command.substring(command.indexOf(COMMAND_SPLIT_CHAR), command.length()).trim();
            if (parameters == null || parameters.isEmpty()) {
                return null;
            } else {
                return parameters.split(PARAMETER_SPLIT_CHAR);
            }
        }

        return null;
    }
}
