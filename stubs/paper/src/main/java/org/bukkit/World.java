// Stand-in for the Paper API: a world with blocks, entities, time and weather.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only a small subset of Bukkit's World methods, so code compiled against this stub can
 * call only these, while Paper's interface offers many more.
 */
public interface World {
    String getName();
    UUID getUID();
    WorldType getWorldType();
    Difficulty getDifficulty();
    void setDifficulty(Difficulty difficulty);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Chunk getChunkAt(Location location);

    List<Entity> getEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Entity spawnEntity(Location location, EntityType type);
    Entity spawnEntity(Location location, EntityType type, boolean randomizeData);
    <T extends Entity> T spawn(Location location, Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location location);
    LightningStrike strikeLightningEffect(Location location);
    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    void spawnParticle(Particle particle, Location location, int count);
    void playSound(Location location, String sound, float volume, float pitch);

    long getGameTime();
    long getTime();
    void setTime(long time);
    long getFullTime();
    void setFullTime(long time);
    boolean isDayTime();
    boolean hasStorm();
    boolean isStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    int getWeatherDuration();
    void setWeatherDuration(int ticks);
}
