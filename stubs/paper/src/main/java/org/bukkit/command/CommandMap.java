// Stand-in for the Paper API: where the server's commands live.
package org.bukkit.command;

public interface CommandMap {
    /** Registers under {@code label} (unless taken) and always under {@code fallbackPrefix:label}; aliases likewise. */
    boolean register(String label, String fallbackPrefix, Command command);
    boolean register(String fallbackPrefix, Command command);
    /** Runs a command line (no leading slash needed); false when no such command exists. */
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    Command getCommand(String name);
}
