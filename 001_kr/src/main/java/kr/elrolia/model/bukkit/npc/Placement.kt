package kr.elrolia.model.bukkit.npc

/**
 * One placed copy of a draft: its **placed id**, where it stands and the draft fields it overrides
 * (keys as [NpcDefinition.withOverrides] reads them).
 */
data class Placement(
    val id: String,
    val location: Position,
    val overrides: Map<String, String> = emptyMap(),
) {
    /** A saved location; the world is kept by name. */
    data class Position(val world: String, val x: Double, val y: Double, val z: Double, val yaw: Float, val pitch: Float)
}
