/*
 * Creates a server-side player entity with a given UUID, name and optional skin texture, placed at
 * a location and wired to a connection whose sends do nothing, so no real client is needed. spawn
 * and despawn add it to or remove it from its level, and the inWorld flag makes repeated calls
 * no-ops. Showing its profile to viewers is separate: per-viewer info packets add or remove the
 * profile by UUID. rotate and teleport change the entity's angles and position directly.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R6

import com.google.common.collect.LinkedHashMultimap
import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import com.mojang.authlib.properties.PropertyMap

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
import net.minecraft.world.entity.Avatar
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.GameType

import org.bukkit.craftbukkit.CraftWorld
import org.bukkit.craftbukkit.entity.CraftPlayer

class FakePlayerImpl(
    location: PlatformLocation,
    private val uuid: UUID,
    name: String,
    skinValue: String?,
    skinSignature: String?,
) : FakePlayer {

    /**
     * Built once and reused for the ServerPlayer, the listener cookie and the info packet, so all
     * three carry the same profile.
     */
    private val profile: GameProfile = buildProfile(uuid, name, skinValue, skinSignature)
    /**
     * The location's world must unwarp to a CraftWorld, or this cast throws.
     */
    private val level: ServerLevel = (location.world().unwarp() as CraftWorld).handle
    private val handle: ServerPlayer

    /**
     * True only between a spawn and the next despawn.
     */
    private var inWorld = false

    init {
        // Head and body rotation are set separately below, so the entity starts facing the
        // location's yaw.
        handle = ServerPlayer(MinecraftServer.getServer(), level, profile, ClientInformation.createDefault()).apply {
            snapTo(location.x(), location.y(), location.z(), location.yaw(), location.pitch())
            yHeadRot = location.yaw()
            setYBodyRot(location.yaw())
            // The listener is given a NoopConnection, so packets the server addresses to this
            // player go nowhere.
            connection = ServerGamePacketListenerImpl(
                MinecraftServer.getServer(),
                NoopConnection(),
                this,
                CommonListenerCookie.createInitial(profile, false),
            )
            // Show every skin layer
            getEntityData().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, 0x7F.toByte())
        }
    }

    override fun entityId(): Int = handle.id

    /**
     * Assumes bukkitEntity is a CraftPlayer.
     */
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
     * Only the entity's server-side angles change here; no packet is sent by this method.
     */
    override fun rotate(bodyYaw: Float, headYaw: Float, pitch: Float) {
        handle.setYRot(bodyYaw)
        handle.setYBodyRot(bodyYaw)
        handle.yHeadRot = headYaw
        handle.setXRot(pitch)
    }

    /**
     * Mirrors the setup in init and does not check inWorld, so it also works before spawn.
     */
    override fun teleport(location: PlatformLocation) {
        handle.snapTo(location.x(), location.y(), location.z(), location.yaw(), location.pitch())
        handle.yHeadRot = location.yaw()
        handle.setYBodyRot(location.yaw())
    }

    /**
     * The viewer must unwarp to a CraftPlayer; only that viewer receives the packet.
     */
    private fun sendTo(viewer: PlatformPlayer, packet: Packet<*>) {
        (viewer.unwarp() as CraftPlayer).handle.connection.send(packet)
    }

    /**
     * With a null value, the profile gets no properties. With a value, one "textures" property is
     * stored, and its signature may still be null.
     */
    private fun buildProfile(uuid: UUID, name: String, value: String?, signature: String?): GameProfile {
        if (value == null) return GameProfile(uuid, name)
        val map = LinkedHashMultimap.create<String, Property>()
        map.put("textures", Property("textures", value, signature))
        return GameProfile(uuid, name, PropertyMap(map))
    }

    /**
     * ADD_PLAYER gives the viewer the profile, including any textures property. UPDATE_LISTED
     * applies the entry's listed flag, which is passed as false here.
     */
    private fun infoAddPacket() = ClientboundPlayerInfoUpdatePacket(
        EnumSet.of(
            ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
            ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
        ),
        listOf(
            ClientboundPlayerInfoUpdatePacket.Entry(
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
        ),
    )

    // Connection backed by an embedded channel that drops all outgoing packets
    private class NoopConnection : Connection(PacketFlow.CLIENTBOUND) {
        // Gives the connection a channel object so code that reads it finds one instead of null.
        init {
            channel = EmbeddedChannel()
        }

        override fun send(packet: Packet<*>) {}
        // Reports connected regardless of the channel, so the fake player is not treated as
        // disconnected.
        override fun isConnected() = true
    }
}
