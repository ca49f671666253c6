// Stand-in for the Paper server: the command map; cloud reads its knownCommands field by reflection.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every command is filed under "prefix:label", and also under its plain label unless an alias or a
 * command already labelled that way holds it; dispatch runs the first word's command with the
 * remaining words as arguments.
 */
public class SimpleCommandMap implements CommandMap {
    /** Every label, namespaced ("plugin:label") and plain, with its command. */
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        for (String alias : command.getAliases()) register(alias.toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix);
        if (!registered) command.setLabel(fallbackPrefix + ":" + label);
        command.register(this);
        return registered;
    }

    private synchronized boolean register(String label, Command command, boolean alias, String prefix) {
        knownCommands.put(prefix + ":" + label, command);
        Command existing = knownCommands.get(label);
        // Unlike the Paper map, a winning registration that is not an alias does not set the
        // command's label to the plain label here.
        if (existing != null && (alias || existing.getLabel().equals(label))) return false;
        knownCommands.put(label, command);
        return true;
    }

    @Override public boolean register(String fallbackPrefix, Command command) { return register(command.getName(), fallbackPrefix, command); }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        if (commandLine.startsWith("/")) commandLine = commandLine.substring(1);
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty()) return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            throw e;
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, e);
        }
        return true;
    }

    @Override public synchronized Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }
}
