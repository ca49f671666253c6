package kr.elrolia.model.bukkit.nms

import java.util.UUID
import kr.elrolia.model.api.nms.FakePlayer
import kr.elrolia.model.bukkit.util.wrap
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.craftbukkit.entity.CraftPlayer

/** Makes fake players through the [FakePlayer] implementation that matches the server's Minecraft version. */
object FakePlayers {
    /**
     * A fake player named [name] at [location] (not yet spawned), wearing the skin of the online
     * player [skin] when there is one. Paper 1.21.4 gets `v1_21_R3`, 1.21.9/1.21.10 `v1_21_R6`,
     * any other version null.
     */
    fun create(location: Location, uuid: UUID, name: String, skin: String?): FakePlayer? {
        val textures = (skin?.let(Bukkit::getPlayerExact) as? CraftPlayer)?.handle?.gameProfile?.properties?.get("textures")?.firstOrNull()
        val value = textures?.value()
        val signature = textures?.signature()
        return when (Bukkit.getMinecraftVersion()) {
            "1.21.4" -> kr.elrolia.model.bukkit.nms.v1_21_R3.FakePlayerImpl(location.wrap(), uuid, name, value, signature)
            "1.21.9", "1.21.10" -> kr.elrolia.model.bukkit.nms.v1_21_R6.FakePlayerImpl(location.wrap(), uuid, name, value, signature)
            else -> null
        }
    }
}
