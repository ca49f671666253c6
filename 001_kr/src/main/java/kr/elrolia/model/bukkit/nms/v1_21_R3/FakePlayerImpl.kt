/*
 * Builds a server-side player entity with no real client, places it at a location, and lets
 * callers add it to or remove it from its world and move or turn it. The constructor builds a
 * profile from the uuid, the name and the optional textures. It then creates the ServerPlayer,
 * positions it, and attaches a game listener backed by NoopConnection, so server code can send to
 * it while nothing leaves the process. spawn and despawn are guarded by inWorld, so a repeated
 * call does nothing. showProfileTo and hideProfileFrom send player-info packets to one viewer's
 * connection whether or not the entity is spawned.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property

import io.netty.channel.embedded.EmbeddedChannel

import java.util.EnumSet
import java.util.UUID

import kr.elrolia.model.api.nms.FakePlayer
import kr.elrolia.model.api.platform.PlatformLocation
import kr.elrolia.model.api.platform.PlatformPlayer
import kr.elrolia.model.bukkit.util.wrap

import net.minecraft.network.Connection
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.network.CommonListenerCookie
import net.minecraft.server.network.ServerGamePacketListenerImpl
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.GameType

import org.bukkit.craftbukkit.CraftWorld
import org.bukkit.craftbukkit.entity.CraftPlayer

internal class FakePlayerImpl(
    location: PlatformLocation,
    private val uuid: UUID,
    name: String,
    skinValue: String?,
    skinSignature: String?,
) : FakePlayer {

    private val profile = buildProfile(uuid, name, skinValue, skinSignature)
    /**
     * The location's world must be a CraftWorld, because any other type makes the cast throw and
     * construction fail.
     */
    private val level: ServerLevel = (location.world().unwarp() as CraftWorld).handle
    private val handle: ServerPlayer = ServerPlayer(
        MinecraftServer.getServer(),
        level,
        profile,
        ClientInformation.createDefault(),
    ).apply {
        // Yaw goes into the move, the head and the body rotation so the whole model faces the
        // location's direction, and teleport repeats these same three steps.
        moveTo(location.x(), location.y(), location.z(), location.yaw(), location.pitch())
        yHeadRot = location.yaw()
        setYBodyRot(location.yaw())
        // The listener gives the player a connection that server code can send packets to, and
        // NoopConnection discards them.
        connection = ServerGamePacketListenerImpl(
            MinecraftServer.getServer(),
            NoopConnection(),
            this,
            CommonListenerCookie.createInitial(profile, false),
        )
        // show every skin layer
        entityData.set(Player.DATA_PLAYER_MODE_CUSTOMISATION, 0x7F.toByte())
    }

    /**
     * True between a successful spawn and the next despawn, which is what makes a second spawn or
     * despawn call return early.
     */
    private var inWorld = false

    override fun entityId(): Int = handle.id
    override fun entity(): PlatformPlayer = (handle.bukkitEntity as CraftPlayer).wrap()

    override fun spawn() {
        if (inWorld) return
        level.addFreshEntity(handle)
        inWorld = true
    }

    override fun despawn() {
        if (!inWorld) return
        level.removePlayerImmediately(handle, Entity.RemovalReason.DISCARDED)
        inWorld = false
    }

    override fun showProfileTo(viewer: PlatformPlayer) = sendTo(viewer, infoAddPacket())
    override fun hideProfileFrom(viewer: PlatformPlayer) = sendTo(viewer, ClientboundPlayerInfoRemovePacket(listOf(uuid)))

    /**
     * Only the entity's rotation fields change here, and no packet is sent to viewers.
     */
    override fun rotate(bodyYaw: Float, headYaw: Float, pitch: Float) {
        handle.yRot = bodyYaw
        handle.setYBodyRot(bodyYaw)
        handle.yHeadRot = headYaw
        handle.xRot = pitch
    }

    override fun teleport(location: PlatformLocation) {
        handle.moveTo(location.x(), location.y(), location.z(), location.yaw(), location.pitch())
        handle.yHeadRot = location.yaw()
        handle.setYBodyRot(location.yaw())
    }

    /**
     * The viewer must wrap a CraftPlayer, since any other type makes the cast throw.
     */
    private fun sendTo(viewer: PlatformPlayer, packet: Packet<*>) {
        (viewer.unwarp() as CraftPlayer).handle.connection.send(packet)
    }

    private fun buildProfile(uuid: UUID, name: String, value: String?, signature: String?): GameProfile =
        GameProfile(uuid, name).apply {
            // Without a texture value the profile gets no textures property, and a value may still
            // come with a null signature.
            if (value != null) properties.put("textures", Property("textures", value, signature))
        }

    private fun infoAddPacket(): ClientboundPlayerInfoUpdatePacket {
        val entry = ClientboundPlayerInfoUpdatePacket.Entry(
            uuid,
            profile,
            false,
            0,
            GameType.SURVIVAL,
            null,
            true,
            0,
            null,
        )
        // Both actions travel in one packet carrying the single entry for this profile.
        return ClientboundPlayerInfoUpdatePacket(
            EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
            ),
            listOf(entry),
        )
    }

    // Connection that reports itself connected and drops every outgoing packet
    private class NoopConnection : Connection(PacketFlow.CLIENTBOUND) {
        /**
         * The embedded channel gives the connection a non-null channel without any socket.
         */
        init { channel = EmbeddedChannel() }
        override fun send(packet: Packet<*>) {}
        override fun isConnected(): Boolean = true
    }
}
