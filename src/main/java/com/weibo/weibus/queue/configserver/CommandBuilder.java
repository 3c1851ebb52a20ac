/*
 * Parses a text command into a DiscoCommand by dispatching on its first word.
 */
package com.weibo.weibus.queue.configserver;

import com.weibo.weibus.utils.WeibusLogger;

public class CommandBuilder {
    /**
     * Matches the name case-insensitively, so "LOOKUP pos" also yields a LookupCommand. Unknown
     * names are logged and give null, and a subtype builder can return null too, so callers must
     * check the result.
     */
    public static DiscoCommand build(String command) {
        String commandName = DiscoCommand.getCommandName(command);
        if (commandName.equalsIgnoreCase("lookup")) {
            return LookupCommand.buildCommand(command);
        } else if (commandName.equalsIgnoreCase("update")) {
            return UpdateCommand.buildCommand(command);
        } else {
            WeibusLogger.error("not supported disco command, name=" + commandName + " command=" + command);
        }

        return null;
    }

    public static void main(String[] args) {
        // Builds "lookup pos" and prints it back, which shows the same text.
        String msg = "lookup pos";
        DiscoCommand command = CommandBuilder.build(msg);
        System.out.println(command.toString());
    }
}
