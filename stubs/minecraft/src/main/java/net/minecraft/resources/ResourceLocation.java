// Stand-in for the Minecraft server's namespaced id (e.g. minecraft:entity).
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
}
