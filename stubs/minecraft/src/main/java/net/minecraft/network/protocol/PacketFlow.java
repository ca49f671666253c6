// Stand-in for the Minecraft server's PacketFlow: the direction a connection receives.
package net.minecraft.network.protocol;

public enum PacketFlow {
    CLIENTBOUND
}
