// Stand-in for the Minecraft server's ServerLevel: the entities in one world.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;

public class ServerLevel {
    public final List<Entity> entities = new ArrayList<>();

    /** Adds the entity unless it is already here; true when added. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.removalReason = null;
        return entities.add(entity);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        entities.remove(player);
        player.removalReason = reason;
    }
}
