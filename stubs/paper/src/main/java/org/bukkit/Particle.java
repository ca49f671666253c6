// Stand-in for the Paper API: particle kinds, each with the data type it takes.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    POOF, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, BUBBLE, SPLASH, FISHING, UNDERWATER, CRIT, ENCHANTED_HIT, SMOKE, LARGE_SMOKE,
    EFFECT, INSTANT_EFFECT, ENTITY_EFFECT(Color.class), WITCH, DRIPPING_WATER, DRIPPING_LAVA, ANGRY_VILLAGER, HAPPY_VILLAGER,
    MYCELIUM, NOTE, PORTAL, ENCHANT, FLAME, SOUL_FIRE_FLAME, LAVA, CLOUD, DUST(DustOptions.class), DUST_COLOR_TRANSITION(DustTransition.class), ITEM_SNOWBALL, ITEM_SLIME, HEART,
    ITEM(ItemStack.class), BLOCK(BlockData.class), BLOCK_MARKER(BlockData.class), RAIN, ELDER_GUARDIAN, END_ROD, TOTEM_OF_UNDYING;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }

    /** A dust particle that fades from its colour to a second one. */
    public static class DustTransition extends DustOptions {
        private final Color toColor;
        public DustTransition(Color fromColor, Color toColor, float size) { super(fromColor, size); this.toColor = toColor; }
        public Color getToColor() { return toColor; }
    }
}
