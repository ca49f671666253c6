// Stand-in for the Paper API: the block and item types the plugin, its configs and its tests name.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(0), SHORT_GRASS(1), REDSTONE_TORCH(1), OAK_SIGN(1), STONE(2), GRASS_BLOCK(2), DIRT(2), BEDROCK(2), OAK_PLANKS(2),
    GLASS(2), GLOWSTONE(2), SPAWNER(2), ANVIL(2), HOPPER(2), PISTON(2), LODESTONE(2), BARRIER(2),
    ARROW(3), CLOCK(3), EGG(3), FEATHER(3), GLOWSTONE_DUST(3), GOLDEN_APPLE(3), GRAY_DYE(3), LIME_DYE(3), IRON_CHESTPLATE(3),
    IRON_SWORD(3), IRON_HELMET(3), DIAMOND_SWORD(3), BOW(3), LEATHER_BOOTS(3), LEATHER_CHESTPLATE(3), LEATHER_HELMET(3),
    LEATHER_LEGGINGS(3), MUSIC_DISC_11(3), NAME_TAG(3), NETHER_STAR(3), SHIELD(3), SLIME_BALL(3), SPYGLASS(3), STICK(3), SUGAR(3),
    TOTEM_OF_UNDYING(3), WHEAT(3), WHEAT_SEEDS(3), CARROT(3), BONE(3), PAPER(3), DIAMOND(3), WOODEN_SWORD(3), ARMOR_STAND(3), CREEPER_BANNER_PATTERN(3);

    /** 0 air, 1 passable block, 2 solid block, 3 item. */
    private final int kind;
    private final NamespacedKey key;

    Material(int kind) { this.kind = kind; this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isAir() { return kind == 0; }
    public int getMaxStackSize() {
        String n = name();
        if (this == EGG) return 16;
        boolean one = n.endsWith("_SWORD") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
            || n.startsWith("MUSIC_DISC") || this == SHIELD || this == BOW || this == SPYGLASS || this == TOTEM_OF_UNDYING;
        return one ? 1 : 64;
    }
    public boolean isBlock() { return kind < 3; }
    public boolean isSolid() { return kind == 2; }
    public boolean isItem() { return kind != 0; }
    /** Block data of this material; throws for an item. */
    public org.bukkit.block.data.BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException("Not a block type: " + this);
        return new org.bukkit.craftbukkit.block.CraftBlockData(this);
    }

    /** Exact constant name, or null. */
    public static Material getMaterial(String name) {
        try { return valueOf(name); } catch (IllegalArgumentException | NullPointerException e) { return null; }
    }

    /** Lenient lookup: case, spaces and a "minecraft:" prefix do not matter. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        return getMaterial(n.replaceAll("\\s+", "_"));
    }
}
