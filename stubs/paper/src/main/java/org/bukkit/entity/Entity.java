// Stand-in for the Paper API: an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * This is only part of Paper's Entity, which also extends Metadatable and Nameable and has many
 * more methods, such as getPassengers.
 */
public interface Entity extends CommandSender, PersistentDataHolder {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    double getHeight();
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isValid();
    void remove();
    Component customName();
    void customName(Component name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean visible);
    boolean isInvisible();
    void setInvisible(boolean invisible);
    boolean isGlowing();
    void setGlowing(boolean glowing);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isSilent();
    void setSilent(boolean silent);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    int getFireTicks();
    void setFireTicks(int ticks);
    int getFreezeTicks();
    void setFreezeTicks(int ticks);
}
