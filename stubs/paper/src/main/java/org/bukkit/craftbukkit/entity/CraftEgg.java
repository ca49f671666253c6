// Stand-in for the Paper server: a thrown egg; where it lands it may hatch chickens (PlayerEggThrowEvent decides).
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;

public class CraftEgg extends CraftProjectile implements Egg {
    public CraftEgg(CraftWorld world, Location at, UUID uuid) { super(world, EntityType.EGG, at, uuid); }

    /** Lands here: a hit entity takes no damage; 1 in 8 eggs hatch a chicken (PlayerEggThrowEvent for a player's egg). */
    @Override protected void onHit(LivingEntity hit, Location at) {
        if (hit != null) hit.damage(0, this);
        teleport(at);
        boolean hatching = world.random().nextInt(8) == 0;
        byte hatches = (byte) (hatching && world.random().nextInt(32) == 0 ? 4 : 1);
        EntityType hatchType = EntityType.CHICKEN;
        if (getShooter() instanceof Player p) {
            PlayerEggThrowEvent event = new PlayerEggThrowEvent(p, this, hatching, hatches, hatchType);
            event.callEvent();
            hatching = event.isHatching(); hatches = event.getNumHatches(); hatchType = event.getHatchingType();
        }
        if (hatching) for (int i = 0; i < hatches; i++) world.spawn(at, hatchType, LivingEntity.class, null, CreatureSpawnEvent.SpawnReason.EGG);
        remove();
    }
}
