// Stand-in for the Minecraft server's EquipmentSlot.
package net.minecraft.world.entity;

import java.util.List;

public enum EquipmentSlot {
    /**
     * BODY is armor here, unlike Minecraft's isArmor.
     */
    MAINHAND(false), OFFHAND(false), FEET(true), LEGS(true), CHEST(true), HEAD(true), BODY(true);

    public static final List<EquipmentSlot> VALUES = List.of(values());
    private final boolean armor;

    EquipmentSlot(boolean armor) { this.armor = armor; }

    public boolean isArmor() { return armor; }
}
