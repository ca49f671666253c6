package kr.elrolia.model.bukkit.npc

import org.bukkit.entity.EntityType

/**
 * An NPC **draft**: what every placed copy shows and does. [positioning], [behaviour] and
 * [behaviourRadius] are the defaults a [Placement] replaces through its overrides ([withOverrides]).
 */
data class NpcDefinition(
    val id: String,
    val base: EntityType,
    val model: String? = null,
    val skin: String? = null,
    val display: String? = null,
    val nametag: Boolean = true,
    val look: Boolean = false,
    val follow: Boolean = false,
    val glowing: Boolean = false,
    val gravity: Boolean = true,
    /** Dialog id started on right-click, or null. */
    val dialog: String? = null,
    /** Effect ids run on right-click. */
    val effects: List<String> = emptyList(),
    val positioning: NpcPositioning = NpcPositioning.STATIC,
    val behaviour: NpcBehaviour = NpcBehaviour.NONE,
    val behaviourRadius: Double? = null,
    val placements: List<Placement> = emptyList(),
) {
    /**
     * This draft as one placement sees it. Each override key is a field's key in the NPC file
     * (`type`, `skin`, `glowing`, `radius`, ...); a value that does not parse keeps the draft's.
     */
    fun withOverrides(overrides: Map<String, String>): NpcDefinition {
        fun flag(key: String, default: Boolean) = overrides[key]?.toBooleanStrictOrNull() ?: default
        return copy(
            base = overrides["type"]?.let(::entityTypeOf) ?: base,
            model = overrides["model"] ?: model,
            skin = overrides["skin"] ?: skin,
            display = overrides["display"] ?: display,
            nametag = flag("nametag", nametag),
            look = flag("look", look),
            follow = flag("follow", follow),
            glowing = flag("glowing", glowing),
            gravity = flag("gravity", gravity),
            dialog = overrides["dialog"] ?: dialog,
            positioning = NpcPositioning.of(overrides["positioning"]) ?: positioning,
            behaviour = NpcBehaviour.of(overrides["behaviour"]) ?: behaviour,
            behaviourRadius = overrides["radius"]?.toDoubleOrNull() ?: behaviourRadius,
        )
    }
}

/** The entity type an NPC may be, by name (any case): a spawnable one or `player`; null otherwise. */
fun entityTypeOf(name: String): EntityType? =
    EntityType.entries.firstOrNull { it.name.equals(name, true) && (it.isSpawnable || it == EntityType.PLAYER) }
