package kr.elrolia.model.bukkit.effect

/**
 * Creates a [Mechanic] from already-parsed arguments; returning null skips
 * that occurrence.
 */
fun interface MechanicProvider {
    /**
     * Keys the factory reads through [args] are left out of [MechanicArgs.unreadKeys].
     */
    fun create(args: MechanicArgs): Mechanic?
}
