// Stand-in for the Minecraft server's ServerPlayer: a player with a profile, game mode and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerLevel level;
    public final GameProfile gameProfile;
    public GameType gameMode = GameType.SURVIVAL;
    public ServerGamePacketListenerImpl connection;

    /**
     * Ignores server and information, which the server's own constructor keeps and applies.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        this.level = level;
        this.gameProfile = profile;
    }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
}
