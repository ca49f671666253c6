// Stand-in for the Minecraft server's MobEffect: a status effect type.
package net.minecraft.world.effect;

public record MobEffect(String name) {
}
