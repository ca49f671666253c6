// Stand-in for the Paper API: a command failed with an unexpected error.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
