package kr.elrolia.model.bukkit.mob

import kotlin.math.pow

/** The `threat:` block of `config.yml`. */
data class ThreatSettings(
    val enabled: Boolean,
    /** Ticks between retargets. */
    val retargetInterval: Long,
    /** Fraction of threat that fades each second. */
    val decayPerSecond: Double,
    /** Sources further than this are forgotten. */
    val forgetRange: Double,
) {
    /** The fraction that fades per [ThreatTracker.tickMob] (one every [retargetInterval]): [decayPerSecond] compounded. */
    val decayPerTick: Double get() = 1.0 - (1.0 - decayPerSecond).pow(retargetInterval / 20.0)

    companion object {
        val DEFAULT = ThreatSettings(enabled = true, retargetInterval = 20L, decayPerSecond = 0.05, forgetRange = 32.0)
    }
}
