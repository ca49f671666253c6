/*
 * Defines the fixed, ordered set of fields the mob editor can show and change, each built from a
 * config key, a label, an icon material, a value kind, optional fallback text and flags, and a
 * trailing lambda that reads the current value from a mob. The lambdas return null when the mob
 * leaves a field unset, so the fallback text can stand in. Nested settings use dotted keys such as
 * "aging.after", and stored tick counts are turned into short readable durations by the private
 * helper. Lookup by key is a plain scan of the list.
 */
package kr.elrolia.model.bukkit.mob

import org.bukkit.Material

/**
 * Holds no state beyond the immutable list, so it can be read from anywhere without setup.
 */
object MobFields {

    /**
     * List order is kept as written, and get returns the first entry with a matching key, so a
     * repeated key would hide any later entry. Only "base" is marked required, and only "base" and
     * "model" carry a clearKey. The equipment reader returns null both when equipment is absent
     * and when its pieces map is empty, so an empty set reads the same as none. The grow-time
     * reader returns null whenever aging is null, so it never calls readableTicks on a missing
     * value.
     */
    val ALL: List<MobField> = listOf(
        MobField("display", "Display name", Material.NAME_TAG, MobFieldKind.Text,
            markLabel = "the entity's own name",
            description = "Shown above the mob. '&' colour codes work."
        ) { it.display },
        MobField("base", "Base entity", Material.SPAWNER, MobFieldKind.Base,
            markLabel = "-",
            description = "The vanilla entity the mob is built on.",
            required = true, clearKey = "baseentity"
        ) { it.base.name.lowercase() },
        MobField("model", "Model", Material.ARMOR_STAND, MobFieldKind.Model,
            markLabel = "no model (plain vanilla entity)",
            description = "A .bbmodel from the models folder, without the extension.",
            clearKey = "model"
        ) { it.model },
        MobField("health", "Health", Material.GOLDEN_APPLE, MobFieldKind.Decimal(1.0, 1024.0),
            markLabel = "the entity's own health",
            description = "Max health in points (1 heart = 2)."
        ) { it.health },
        MobField("damage", "Attack damage", Material.IRON_SWORD, MobFieldKind.Decimal(0.0, 2048.0),
            markLabel = "the entity's own damage",
            description = "Melee damage in points."
        ) { it.damage },
        MobField("armor", "Armor", Material.IRON_CHESTPLATE, MobFieldKind.Decimal(0.0, 30.0),
            markLabel = "the entity's own armor",
            description = "Armor points, on top of any worn gear."
        ) { it.armor },
        MobField("speed", "Movement speed", Material.SUGAR, MobFieldKind.Decimal(0.0, 1024.0),
            markLabel = "the entity's own speed",
            description = "Walk speed. Vanilla mobs sit around 0.2-0.3."
        ) { it.speed },
        MobField("scale", "Scale", Material.SLIME_BALL, MobFieldKind.Decimal(0.05, 64.0),
            markLabel = "1 (the model's own size)",
            description = "Visual size multiplier for the model."
        ) { it.scale },
        MobField("glowing", "Glowing", Material.GLOWSTONE_DUST, MobFieldKind.Toggle,
            markLabel = "off",
            description = "Outline visible through walls."
        ) { it.glowing },
        MobField("gravity", "Gravity", Material.FEATHER, MobFieldKind.Toggle,
            markLabel = "on",
            description = "Turn it off and the mob floats where it is."
        ) { it.gravity },
        MobField("invulnerable", "Invulnerable", Material.TOTEM_OF_UNDYING, MobFieldKind.Toggle,
            markLabel = "off",
            description = "Immune to every kind of damage."
        ) { it.invulnerable },
        MobField("persistent", "Persistent", Material.LODESTONE, MobFieldKind.Toggle,
            markLabel = "the entity's own behaviour",
            description = "On = never despawns on its own."
        ) { it.persistent },
        MobField("name-visible", "Name always visible", Material.OAK_SIGN, MobFieldKind.Toggle,
            markLabel = "on when a display name is set",
            description = "Off shows the name only when you look at the mob."
        ) { it.nameVisible },
        MobField("ai", "AI", Material.REDSTONE_TORCH, MobFieldKind.Toggle,
            markLabel = "on",
            description = "Off freezes the brain - it stands still and never acts."
        ) { it.ai },
        MobField("silent", "Silent", Material.MUSIC_DISC_11, MobFieldKind.Toggle,
            markLabel = "off",
            description = "On makes it stop playing its vanilla sounds."
        ) { it.silent },
        MobField("collidable", "Collidable", Material.PISTON, MobFieldKind.Toggle,
            markLabel = "on",
            description = "Off lets entities walk straight through it."
        ) { it.collidable },
        MobField("invisible", "Invisible", Material.GLASS, MobFieldKind.Toggle,
            markLabel = "off",
            description = "Hides the entity itself. A model still shows - this is for model-less mobs."
        ) { it.invisible },
        MobField("can-pick-up-items", "Picks up items", Material.HOPPER, MobFieldKind.Toggle,
            markLabel = "the entity's own behaviour",
            description = "Whether it collects items it walks over, and may then wear them."
        ) { it.canPickUpItems },
        MobField("knockback-resistance", "Knockback resistance", Material.ANVIL,
            MobFieldKind.Decimal(0.0, 1.0),
            markLabel = "the entity's own resistance",
            description = "Fraction of knockback ignored. 0 takes it all, 1 is immovable."
        ) { it.knockbackResistance },
        MobField("follow-range", "Follow range", Material.SPYGLASS, MobFieldKind.Decimal(0.0, 128.0),
            markLabel = "the entity's own range",
            description = "Blocks within which it notices and chases a target."
        ) { it.followRange },
        MobField("attack-knockback", "Attack knockback", Material.STICK, MobFieldKind.Decimal(0.0, 10.0),
            markLabel = "the entity's own knockback",
            description = "Extra knockback its melee hits apply, on top of the base amount."
        ) { it.attackKnockback },
        MobField("faction", "Faction", Material.SHIELD, MobFieldKind.Text,
            markLabel = "none (neutral to everything)",
            description = "Which side it's on. Relations live in factions.yml."
        ) { it.faction },
        MobField("child", "Child", Material.WHEAT, MobFieldKind.Text,
            markLabel = "a vanilla baby of the base entity",
            description = "The mob two of these produce when they breed."
        ) { it.child },
        MobField("aging.grows-into", "Grows into", Material.EGG, MobFieldKind.Text,
            markLabel = "nothing (this is the final stage)",
            description = "The mob this one turns into as it ages."
        ) { it.aging?.growsInto },
        MobField("aging.after", "Grow time", Material.CLOCK, MobFieldKind.Duration,
            markLabel = "-",
            description = "How long it stays at this stage. Real time, e.g. 30s, 20m, 1.5h."
        ) { mob -> mob.aging?.let { readableTicks(it.after) } },
        MobField("equipment", "Equipment", Material.ARMOR_STAND, MobFieldKind.Screen,
            markLabel = "whatever the entity spawns with",
            description = "What it wears and holds. Opens a screen you dress it from."
        ) { mob -> mob.equipment?.pieces?.takeIf { it.isNotEmpty() }?.let { "${it.size} piece(s)" } },
    )

    /** [ticks] in the largest unit that divides it evenly. */
    private fun readableTicks(ticks: Long): String = when {
        // The hour test runs first so the largest unit wins: 144000 gives "2h", while 36000 fails
        // here and falls through to "30m". Zero passes this first test and comes out as "0h".
        // Because Kotlin's % keeps the sign, -72000 gives "-1h".
        ticks % 72_000L == 0L -> "${ticks / 72_000L}h"
        // 1,200 ticks is one minute at 20 ticks per second. 1800 fails this test, since 1800 %
        // 1200 = 600, and comes out below as "90s".
        ticks % 1_200L == 0L -> "${ticks / 1_200L}m"
        // Any count that is not a multiple of 20 skips every unit and is shown as raw ticks, so 30
        // gives "30t".
        ticks % 20L == 0L -> "${ticks / 20L}s"
        else -> "${ticks}t"
    }

    /**
     * The match is exact and case-sensitive, unlike MobEquipment.slot, which normalizes its input.
     * "name-visible" is found here, but "Name_Visible" gives null, as does any key that is not in
     * ALL.
     */
    operator fun get(key: String): MobField? = ALL.firstOrNull { it.key == key }
}
