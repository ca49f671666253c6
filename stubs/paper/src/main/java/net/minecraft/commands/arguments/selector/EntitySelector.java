// Stand-in for the Minecraft server: a parsed entity selector, and the entities it picks for a command source.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;

public class EntitySelector {
    public final List<Predicate<Entity>> filters = new ArrayList<>();
    public boolean playersOnly, self;
    public String playerName, sort = "arbitrary";
    public UUID uuid;
    public int limit = Integer.MAX_VALUE;
    public double minDistance = -1, maxDistance = -1;

    public List<? extends CraftEntity> findEntities(CommandSourceStack source) {
        List<CraftEntity> found = new ArrayList<>();
        if (self) { if (source.entity != null) found.add(source.entity); }
        else if (playerName != null) { if (Bukkit.getPlayerExact(playerName) instanceof CraftPlayer p) found.add(p); }
        else if (uuid != null) { if (Bukkit.getEntity(uuid) instanceof CraftEntity e) found.add(e); }
        else for (World w : Bukkit.getWorlds()) {
            if (maxDistance < 0 || w == source.position.getWorld())
                for (Entity e : playersOnly ? w.getPlayers() : w.getEntities()) found.add((CraftEntity) e);
        }
        found.removeIf(e -> filters.stream().anyMatch(f -> !f.test(e)) || maxDistance >= 0 && !inRange(e, source));
        Comparator<CraftEntity> byDistance = Comparator.comparingDouble(e -> e.getLocation().distanceSquared(source.position));
        switch (sort) {
            case "nearest" -> found.sort(byDistance);
            case "furthest" -> found.sort(byDistance.reversed());
            case "random" -> Collections.shuffle(found);
            default -> { }
        }
        return found.subList(0, Math.min(limit, found.size()));
    }

    public List<CraftPlayer> findPlayers(CommandSourceStack source) {
        return findEntities(source).stream().filter(CraftPlayer.class::isInstance).map(CraftPlayer.class::cast).toList();
    }

    /**
     * Vanilla throws a syntax exception when no entity or more than one matches; this stub returns
     * the first match, or null when none does.
     */
    public CraftEntity findSingleEntity(CommandSourceStack source) {
        return findEntities(source).stream().findFirst().orElse(null);
    }

    /**
     * Vanilla likewise throws when no player matches, where this returns null.
     */
    public CraftPlayer findSinglePlayer(CommandSourceStack source) {
        return findPlayers(source).stream().findFirst().orElse(null);
    }

    private boolean inRange(CraftEntity e, CommandSourceStack source) {
        if (e.getWorld() != source.position.getWorld()) return false;
        double d = e.getLocation().distance(source.position);
        return d >= minDistance && d <= maxDistance;
    }
}
