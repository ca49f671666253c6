package kr.elrolia.model.bukkit.effect

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Color
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Registry
import org.bukkit.attribute.Attribute
import org.bukkit.block.data.BlockData
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.potion.PotionEffectType

// ---- shared helpers used by several mechanics --------------------------------------------------

internal fun String.unquote(): String =
    if (length >= 2 && first() == '"' && last() == '"') substring(1, length - 1) else this

/** Parses a `3`, `20t`, `1s`, `2m` duration into ticks. Returns null when unparseable. */
fun parseTicks(raw: String): Int? {
    // Input is trimmed and lowercased first, so " 2S " and "2s" both give 40 ticks.
    val text = raw.trim().lowercase()
    // The number ends at the first letter. With no letter the whole text is the number, read as
    // ticks. A leading letter leaves an empty number and returns null.
    val split = text.indexOfFirst { it.isLetter() }
    // Fractions are kept until the end, so "1.5s" becomes 30 ticks.
    val number = (if (split < 0) text else text.substring(0, split)).toDoubleOrNull() ?: return null
    // "m" means minutes. Milliseconds need the full "ms" unit.
    val unit = if (split < 0) "t" else text.substring(split)
    val ticks = when (unit) {
        "t", "tick", "ticks" -> number
        "ms" -> number / 50.0
        "s", "sec", "seconds" -> number * 20.0
        "h", "hour", "hours" -> number * 72000.0
        "m", "min", "minutes" -> number * 1200.0
        else -> return null
    }
    // This truncates toward zero, so "75ms" (1.5 ticks) gives 1. Negative input is not rejected.
    return ticks.toInt()
}

/** Builds a legacy-colour [Component] from a `&`-coloured string. */
internal fun legacy(text: String): Component = LegacyComponentSerializer.legacyAmpersand().deserialize(text)

/** Legacy particle names that differ from the modern [Particle] enum names. */
private val LEGACY_PARTICLES: Map<String, String> = mapOf(
    "block_crack" to "BLOCK",
    "blockcrack" to "BLOCK",
    "block_dust" to "BLOCK",
    "blockdust" to "BLOCK",
    "icon_crack" to "ITEM",
    "iconcrack" to "ITEM",
    "item_crack" to "ITEM",
    "itemcrack" to "ITEM",
    "redstone" to "DUST",
    "spell" to "EFFECT",
    "spell_instant" to "INSTANT_EFFECT",
    "spell_witch" to "WITCH",
    "spell_mob" to "ENTITY_EFFECT",
    "spell_mob_ambient" to "ENTITY_EFFECT",
    "villager_happy" to "HAPPY_VILLAGER",
    "villager_angry" to "ANGRY_VILLAGER",
    "water_splash" to "SPLASH",
    "water_bubble" to "BUBBLE",
    "water_wake" to "FISHING",
    "water_drop" to "RAIN",
    "smoke_normal" to "SMOKE",
    "smoke_large" to "LARGE_SMOKE",
    "drip_water" to "DRIPPING_WATER",
    "drip_lava" to "DRIPPING_LAVA",
    "crit_magic" to "ENCHANTED_HIT",
    "enchantment_table" to "ENCHANT",
    "explosion_normal" to "POOF",
    "explosion_large" to "EXPLOSION",
    "explosion_huge" to "EXPLOSION_EMITTER",
    "fireworks_spark" to "FIREWORK",
    "town_aura" to "MYCELIUM",
    "mob_appearance" to "ELDER_GUARDIAN",
    "snowball" to "ITEM_SNOWBALL",
    "snow_shovel" to "ITEM_SNOWBALL",
    "slime" to "ITEM_SLIME",
    "suspended" to "UNDERWATER",
    "suspended_depth" to "UNDERWATER",
    "totem" to "TOTEM_OF_UNDYING",
    "barrier" to "BLOCK_MARKER",
    "light" to "BLOCK_MARKER",
)

/** Potion effect keys that differ from the modern Bukkit names (e.g. legacy `confusion`). */
private val LEGACY_POTIONS: Map<String, String> = mapOf(
    "damage_resistance" to "resistance",
    "increase_damage" to "strength",
    "damage_boost" to "strength",
    "slow" to "slowness",
    "slow_digging" to "mining_fatigue",
    "fast_digging" to "haste",
    "heal" to "instant_health",
    "harm" to "instant_damage",
    "jump" to "jump_boost",
    "confusion" to "nausea",
)

/** Resolves a particle name, modern or legacy. */
private fun resolveParticle(name: String): Particle? {
    // The modern enum name is tried first, so the legacy table is used only when that lookup
    // fails.
    val key = name.trim().removePrefix("minecraft:")
    // valueOf throws on unknown names. The legacy target may also be absent from the running
    // server's enum, so both lookups are guarded.
    return runCatching { Particle.valueOf(key.uppercase()) }.getOrNull()
        ?: LEGACY_PARTICLES[key.lowercase()]?.let { runCatching { Particle.valueOf(it) }.getOrNull() }
}

/** Resolves a potion effect type, modern or legacy name. */
internal fun resolvePotion(name: String): PotionEffectType? {
    // The name is lowercased before the prefix is stripped, so "MINECRAFT:" is removed too.
    val key = name.trim().lowercase().removePrefix("minecraft:")
    return potionOf(key) ?: LEGACY_POTIONS[key]?.let { potionOf(it) }
}

/**
 * NamespacedKey.minecraft throws on characters a key may not hold, such as spaces. That becomes
 * null.
 */
private fun potionOf(key: String): PotionEffectType? = runCatching {
    @Suppress("DEPRECATION")
    Registry.MOB_EFFECT.get(NamespacedKey.minecraft(key))
}.getOrNull()

/** Resolves the particle named by the `particle`, `type` or `p` arg. */
internal fun MechanicArgs.particle(): Particle? = string("particle", "type", "p")?.let(::resolveParticle)

/**
 * Builds the data object a particle needs, based on its [Particle.getDataType].
 * Null when the particle carries no data.
 */
internal fun MechanicArgs.particleData(particle: Particle): Any? {
    val type = particle.dataType
    return when {
        // createBlockData can throw for a non-block material, so an item name falls back to stone.
        BlockData::class.java.isAssignableFrom(type) -> runCatching {
            (particleMaterial() ?: Material.STONE).createBlockData()
        }.getOrElse { Material.STONE.createBlockData() }
        ItemStack::class.java.isAssignableFrom(type) -> ItemStack(particleMaterial() ?: Material.STONE)
        // The transition is a kind of dust, so it is tested first; it fades to `tocolor`, else keeps its colour.
        Particle.DustTransition::class.java.isAssignableFrom(type) -> (particleColor() ?: Color.RED).let { from ->
            Particle.DustTransition(from, particleColor("tocolor", "tocolour") ?: from, double("size", "scale")?.toFloat() ?: 1f)
        }
        Particle.DustOptions::class.java.isAssignableFrom(type) -> Particle.DustOptions(
            particleColor() ?: Color.RED,
            double("size", "scale")?.toFloat() ?: 1f,
        )
        else -> null
    }
}

/**
 * Null when no key is set or the name matches no material. Callers then use stone.
 */
private fun MechanicArgs.particleMaterial(): Material? = string("m", "material", "block", "mat", "item")?.let(Material::matchMaterial)

/** Parses a `r,g,b` triple or a `hex` code into a [Color]. */
private fun MechanicArgs.particleColor(vararg keys: String = arrayOf("color", "colour")): Color? = string(*keys)?.trim()?.removePrefix("#")?.let { raw ->
    val parts = raw.split(',').mapNotNull { it.trim().toIntOrNull() }
    // Exactly three integers are read as RGB, for example "255,0,0". Anything else is parsed as
    // hex, so "ff0000" gives 0xFF0000.
    runCatching {
        // Out-of-range components or bad hex throw here and yield null.
        if (parts.size == 3) Color.fromRGB(parts[0], parts[1], parts[2]) else Color.fromRGB(raw.toInt(16))
    }.getOrNull()
}

/** Resolves a [Material] from the common arg keys. */
internal fun MechanicArgs.material(): Material? = string("item", "material", "i")?.let(Material::matchMaterial)

// ---- target iteration & attribute helpers ------------------------------------------------------

private inline fun List<Entity>.living(block: (LivingEntity) -> Unit) = forEach { if (it is LivingEntity) block(it) }
/**
 * Entities that are not players are skipped silently.
 */
private inline fun List<Entity>.players(block: (Player) -> Unit) = forEach { if (it is Player) block(it) }

/** Maximum health of a living entity, falling back to its current health when the attribute is missing. */
internal fun LivingEntity.maxHealth(): Double = getAttribute(Attribute.MAX_HEALTH)?.value ?: health
