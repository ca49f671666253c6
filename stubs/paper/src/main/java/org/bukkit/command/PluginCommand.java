// Stand-in for the Paper API: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    /** A command from plugin.yml's {@code commands:} (description, usage, aliases, permission). */
    public PluginCommand(String name, Map<String, Object> props, Plugin owner) {
        super(name, str(props.get("description")), str(props.get("usage")), aliases(props.get("aliases")));
        if (props.get("permission") != null) setPermission(str(props.get("permission")));
        this.owningPlugin = owner;
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private static List<String> aliases(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(a -> out.add(String.valueOf(a)));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /** Runs the executor if the plugin is enabled and the sender holds the permission; false shows the usage. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled() || !testPermission(sender)) return true;
        CommandExecutor run = executor != null ? executor : owningPlugin instanceof CommandExecutor ce ? ce : null;
        boolean ok = run != null && run.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return ok;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    @Override public Plugin getPlugin() { return owningPlugin; }
}
