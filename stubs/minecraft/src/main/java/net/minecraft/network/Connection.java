// Stand-in for the Minecraft server's Connection: packets sent go to its netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    public final PacketFlow receiving;
    public Channel channel;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    /** Writes the packet to the channel (an EmbeddedChannel keeps it readable with readOutbound()). */
    public void send(Packet<?> packet) {
        if (isConnected()) channel.writeAndFlush(packet);
    }

    public boolean isConnected() { return channel != null && channel.isOpen(); }
}
