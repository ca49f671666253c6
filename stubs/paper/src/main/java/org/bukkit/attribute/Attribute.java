// Stand-in for the Paper API: entity attributes .
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    /**
     * Only nine attributes exist here, far fewer than Paper defines.
     */
    MAX_HEALTH, ATTACK_DAMAGE, ARMOR, MOVEMENT_SPEED, KNOCKBACK_RESISTANCE, FOLLOW_RANGE,
    ATTACK_KNOCKBACK, SCALE, BLOCK_INTERACTION_RANGE;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
