// Stand-in for the Minecraft server's player-info update packet: actions applied to profile entries.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet<Void> {
    /**
     * Only two actions here; the server's Action enum also has others, such as UPDATE_GAME_MODE
     * and UPDATE_LATENCY.
     */
    public enum Action { ADD_PLAYER, UPDATE_LISTED }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Object displayName, boolean showHat, int listOrder, Object chatSession) {
    }
}
