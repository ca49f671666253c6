// Stand-in for the Paper server: loads the plugins of a server folder and dispatches events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class SimplePluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, int priority, boolean ignoreCancelled, long order) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();
    /** Permission name to its plugin.yml default ("true", "false", "op", "not op"). */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Logger log;
    private final Function<String, Logger> loggers;
    private final CommandMap commandMap;
    private long registered;

    public SimplePluginManager(Logger log, Function<String, Logger> loggers, CommandMap commandMap) {
        this.log = log;
        this.loggers = loggers;
        this.commandMap = commandMap;
    }

    /**
     * Loads every jar in {@code pluginsDir} (and, when asked, every plugin.yml on the class path),
     * in dependency order, and calls onLoad on each. Data folders are {@code pluginsDir/<name>/}.
     */
    public List<Plugin> loadPlugins(File pluginsDir, boolean classPath) {
        pluginsDir.mkdirs();
        Map<String, Object> sources = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        List<Object> found = new ArrayList<>();
        try {
            if (classPath) found.addAll(Collections.list(Thread.currentThread().getContextClassLoader().getResources("plugin.yml")));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not read plugin.yml from the class path", e);
        }
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) Stream.of(jars).sorted().forEach(found::add);
        for (Object source : found) {
            try (InputStream in = source instanceof File jar ? JavaPluginLoader.describe(jar) : ((URL) source).openStream()) {
                PluginDescriptionFile d = new PluginDescriptionFile(in);
                if (descriptions.putIfAbsent(d.getName(), d) == null) sources.put(d.getName(), source);
                else log.warning("Ambiguous plugin name '" + d.getName() + "': " + source + " is skipped");
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load '" + source + "': no valid plugin.yml", e);
            }
        }
        List<Plugin> loaded = new ArrayList<>();
        Set<String> visiting = new HashSet<>();
        for (String name : descriptions.keySet()) load(name, descriptions, sources, pluginsDir, visiting, loaded);
        return loaded;
    }

    private boolean load(String name, Map<String, PluginDescriptionFile> descriptions, Map<String, Object> sources, File dir, Set<String> visiting, List<Plugin> loaded) {
        if (plugins.containsKey(name)) return true;
        PluginDescriptionFile d = descriptions.get(name);
        if (d == null || !visiting.add(name)) return false;
        for (String dep : d.getDepend()) {
            if (!load(dep, descriptions, sources, dir, visiting, loaded)) {
                log.severe("Could not load plugin '" + name + "': unknown dependency " + dep);
                return false;
            }
        }
        // loadbefore entries are not read, unlike Bukkit, which also orders plugins by them.
        for (String dep : d.getSoftDepend()) if (descriptions.containsKey(dep)) load(dep, descriptions, sources, dir, visiting, loaded);
        try {
            File data = new File(dir, name);
            Object source = sources.get(name);
            JavaPlugin plugin = source instanceof File jar
                ? JavaPluginLoader.load(jar, d, data, loggers)
                : JavaPluginLoader.load((URL) source, d, data, loggers);
            plugins.put(name, plugin);
            // Only each permission's default is kept; children are not read, unlike Bukkit, where
            // granting a parent permission also sets its children.
            d.getPermissions().forEach((perm, props) -> permissionDefaults.put(perm.toLowerCase(), String.valueOf(props.getOrDefault("default", "op")).toLowerCase()));
            d.getCommands().forEach((label, props) -> commandMap.register(label, name.toLowerCase(), new PluginCommand(label, props, plugin)));
            plugin.getLogger().info("Loading " + d.getFullName());
            plugin.onLoad();
            loaded.add(plugin);
            return true;
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Could not load plugin '" + name + "'", e);
            return false;
        }
    }

    /** Whether a sender holds a permission by its plugin.yml default; one nobody declared is for operators. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(), "op")) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads !operator, notoperator, !admin and notadmin as not-op; here they
            // fall to the default branch and mean op.
            case "not op", "!op", "notop", "not_op" -> !op;
            default -> op;
        };
    }

    public boolean isPermissionDeclared(String permission) { return permissionDefaults.containsKey(permission.toLowerCase()); }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = plugins.get(name); return p != null && p.isEnabled(); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is fired here, unlike Bukkit, which fires one after enabling
            // the plugin.
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        // Fired after onDisable here; Bukkit fires PluginDisableEvent before it calls onDisable.
        callEvent(new PluginDisableEvent(plugin));
        org.bukkit.Bukkit.getScheduler().cancelTasks(plugin);
        handlers.values().forEach(list -> list.removeIf(h -> h.plugin() == plugin));
    }

    /** Disables every plugin, last loaded first. */
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        try {
            JavaPluginLoader.closeAll();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not close plugin jars", e);
        }
    }

    /** Registers each method of the listener marked {@link EventHandler} that takes one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException
        // with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        try {
            methods.addAll(List.of(listener.getClass().getMethods()));
            methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().severe("Failed to register events for " + listener.getClass() + " because " + e.getMessage() + " does not exist.");
            return;
        }
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            Handler h = new Handler(plugin, listener, m, eh.priority().ordinal(), eh.ignoreCancelled(), registered++);
            handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>()).add(h);
        }
    }

    /** Calls the handlers of the event's class and of every supertype, lowest priority first. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made; Paper throws IllegalStateException when an event is fired on a
        // thread that does not match its asynchronous flag.
        List<Handler> matched = new ArrayList<>();
        // Walks every superclass and interface; Bukkit instead fires only the handlers in the
        // event's own HandlerList, and refuses at registration an event type that has no handler
        // list.
        for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass()) {
            addHandlers(c, matched);
            for (Class<?> i : c.getInterfaces()) addHandlers(i, matched);
        }
        if (matched.isEmpty()) return;
        matched.sort(Comparator.comparingInt(Handler::priority).thenComparingLong(Handler::order));
        for (Handler h : matched) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void addHandlers(Class<?> c, List<Handler> into) {
        List<Handler> list = handlers.get(c);
        if (list != null) for (Handler h : list) if (!into.contains(h)) into.add(h);
    }
}
