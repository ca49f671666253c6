// Stand-in for the Paper server: the console host. Lays out a server folder, loads its plugins, makes world
// "world" and operator Steve, then runs input lines (see DESIGN.md) and prints what anyone receives.
package org.bukkit.craftbukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Runs an in-memory server from text lines. Each run() call hands one line to handle(), then
 * advances the server one tick and returns only the output lines added meanwhile. Messages
 * delivered to players pass through clicks(), which numbers their clickable parts so that a later
 * "chat n" line can replay them through chat().
 */
public final class ConsoleHost {
    private final List<String> output = new ArrayList<>();
    private final boolean print;
    private final CraftServer server;
    private final CraftWorld world;
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    /** Each player's clickable message parts, in the order received; "chat n" clicks the n-th. */
    private final Map<CommandSender, List<ClickEvent>> clickables = new LinkedHashMap<>();
    private CraftPlayer current;
    private boolean stopped;

    private ConsoleHost(File folder, boolean classPathPlugins, boolean print) {
        this.print = print;
        folder.mkdirs();
        server = new CraftServer(folder, this::out);
        server.onDeliver(d -> clicks((CommandSender) d[0], (Component) d[1]));
        world = new CraftWorld("world", WorldType.FLAT, 0L);
        server.addWorld(world);
        server.loadPlugins(classPathPlugins);
        world.loadEntities();
        join("Steve", null, true);
        server.tick();
    }

    /**
     * Starts a server on {@code folder}: plugins from {@code folder/plugins/} (and, for a module's own
     * tests, every plugin.yml on the class path), world "world", operator Steve as the current player.
     */
    public static ConsoleHost start(File folder, boolean classPathPlugins) { return new ConsoleHost(folder, classPathPlugins, false); }

    /** {@code java -cp <paper stub + deps> org.bukkit.craftbukkit.host.ConsoleHost <dir>}: lines from standard input. */
    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File(args.length > 0 ? args[0] : "server"), false, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.stopped && (line = in.readLine()) != null; ) host.run(line);
        host.quit();
        System.exit(0);
    }

    private synchronized void out(String line) {
        output.add(line);
        if (print) System.out.println(line);
    }

    /** Everything printed since the start. */
    public synchronized List<String> output() { return new ArrayList<>(output); }

    public CraftServer server() { return server; }
    public CraftWorld world() { return world; }
    public Player player() { return current; }
    public boolean isStopped() { return stopped; }

    /** Runs one input line, then one tick passes; returns what was printed meanwhile. */
    public List<String> run(String line) {
        int from;
        synchronized (this) { from = output.size(); }
        line = line.strip();
        if (stopped || line.isEmpty() || line.startsWith("#")) return List.of();
        if (print) System.out.println("> " + line);
        try {
            handle(line);
        } catch (ArrayIndexOutOfBoundsException e) {
            out("[host] " + line + ": missing argument");
        } catch (RuntimeException e) {
            out("[host] " + line + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        if (!stopped) server.tick();
        synchronized (this) { return new ArrayList<>(output.subList(from, output.size())); }
    }

    /** The players leave, then the plugins are disabled; later lines are ignored. */
    public void quit() {
        if (stopped) return;
        stopped = true;
        for (CraftPlayer p : players.values()) if (p.isOnline()) p.quit();
        server.shutdown();
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(need(current), line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest.startsWith("/") ? rest.substring(1) : rest);
            case "join" -> join(w[1], w.length >= 5 ? new Location(world, d(w[2]), d(w[3]), d(w[4])) : null, false);
            case "as" -> {
                CraftPlayer p = players.get(w[1]);
                if (p == null || !p.isOnline()) throw new IllegalArgumentException("no player " + w[1]);
                current = p;
            }
            // The loop starts at 1 because run() adds one more tick after this line, so "tick 5"
            // advances five ticks in all, and "tick" or "tick 1" advances only that one.
            case "tick" -> { for (int i = 1; i < (w.length > 1 ? Integer.parseInt(w[1]) : 1); i++) server.tick(); }
            case "tp" -> need(current).teleport(new Location(current.getWorld(), d(w[1]), d(w[2]), d(w[3]),
                w.length > 4 ? (float) d(w[4]) : current.getLocation().getYaw(), w.length > 5 ? (float) d(w[5]) : current.getLocation().getPitch()));
            case "look" -> need(current).lookAt(i(w[1]), i(w[2]), i(w[3]));
            case "block" -> world.getBlockAt(i(w[1]), i(w[2]), i(w[3])).setType(material(w[4]));
            case "time" -> world.setTime(Long.parseLong(w[1]));
            case "weather" -> {
                world.setStorm(!w[1].equalsIgnoreCase("clear"));
                world.setThundering(w[1].equalsIgnoreCase("thunder"));
            }
            case "entities" -> entities();
            case "inv" -> inventory(need(current));
            case "click" -> need(current).click(i(w[1]), w.length < 3 ? ClickType.LEFT
                : w[2].equalsIgnoreCase("right") ? ClickType.RIGHT : w[2].equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "anvil" -> need(current).anvil(rest);
            case "chat" -> chat(need(current), i(w[1]));
            case "hold" -> need(current).hold(material(w[1]), w.length > 2 ? i(w[2]) : 1);
            case "throw" -> need(current).throwHeld();
            case "interact" -> {
                if (w.length > 3) need(current).interact(world.getBlockAt(i(w[1]), i(w[2]), i(w[3])));
                else need(current).interact(entity(w[1]));
            }
            case "attack" -> need(current).attack(entity(w[1]), w.length > 2 ? d(w[2]) : 1.0);
            case "break" -> need(current).breakBlock(world.getBlockAt(i(w[1]), i(w[2]), i(w[3])));
            case "natural" -> world.spawnNatural(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)), new Location(world, d(w[2]), d(w[3]), d(w[4])));
            case "quit" -> quit();
            default -> throw new IllegalArgumentException("unknown line; see DESIGN.md for the host's lines");
        }
    }

    private CraftPlayer join(String name, Location at, boolean op) {
        CraftPlayer p = players.get(name);
        if (p != null && p.isOnline()) throw new IllegalArgumentException(name + " is already online");
        p = new CraftPlayer(server, world, name, at != null ? at : world.getSpawnLocation());
        p.setOp(op);
        players.put(name, p);
        if (!p.join()) throw new IllegalStateException(name + " could not join");
        current = p;
        return p;
    }

    private static CraftPlayer need(CraftPlayer p) {
        if (p == null || !p.isOnline()) throw new IllegalStateException("no current player");
        return p;
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    private Entity entity(String id) {
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (String.valueOf(e.getEntityId()).equals(id)) return e;
        throw new IllegalArgumentException("no entity " + id);
    }

    private void entities() {
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) {
            Location l = e.getLocation();
            Component name = e.customName();
            out(String.format(Locale.ROOT, "[host] %d %s %s %s %.2f %.2f %.2f%s", e.getEntityId(), e.getType().name(),
                name != null ? '"' + plain(name) + '"' : e.getName(), w.getName(), l.getX(), l.getY(), l.getZ(), ((CraftEntity) e).describeTags()));
        }
    }

    private void inventory(CraftPlayer p) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        out("[host] " + view.getType() + " \"" + plain(view.title()) + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < view.countSlots(); slot++) {
            ItemStack item = view.getItem(slot);
            if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) continue;
            StringBuilder b = new StringBuilder("[host] " + slot + ": " + item.getType().name() + " x" + item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.displayName() != null) b.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta != null && meta.lore() != null) for (Component lore : meta.lore()) b.append(" | ").append(plain(lore));
            out(b.toString());
        }
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** Keeps each clickable part of a message a player received and shows its number. */
    private void clicks(CommandSender to, Component message) {
        if (!(to instanceof Player)) return;
        List<ClickEvent> list = clickables.computeIfAbsent(to, k -> new ArrayList<>());
        List<Component> parts = new ArrayList<>();
        collect(message, parts);
        for (Component part : parts) {
            list.add(part.clickEvent());
            out("[host] " + to.getName() + " chat " + list.size() + ": " + plain(part).strip());
        }
    }

    private static void collect(Component c, List<Component> into) {
        // A part with a click event is kept whole and its children are not searched, so a
        // clickable part nested inside another counts once, under the outer one.
        if (c.clickEvent() != null) into.add(c);
        else for (Component child : c.children()) collect(child, into);
    }

    private void chat(CraftPlayer p, int n) {
        List<ClickEvent> list = clickables.getOrDefault(p, List.of());
        if (n < 1 || n > list.size()) throw new IllegalArgumentException(p.getName() + " has no clickable line " + n);
        ClickEvent click = list.get(n - 1);
        String value = click.value();
        switch (click.action()) {
            case RUN_COMMAND, SUGGEST_COMMAND -> {
                // Callback links go to ClickCallbacks instead of the command dispatcher, so a link
                // that is unknown, used up or expired only sends the player a message.
                if (value.startsWith(ClickCallbacks.PREFIX)) {
                    if (!ClickCallbacks.run(value, p)) p.sendMessage("This action is no longer available.");
                } else server.dispatchCommand(p, value.startsWith("/") ? value.substring(1) : value);
            }
            default -> out("[host] " + click.action() + " " + value);
        }
    }
}
