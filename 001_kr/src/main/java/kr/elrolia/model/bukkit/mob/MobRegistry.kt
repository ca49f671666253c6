package kr.elrolia.model.bukkit.mob

/**
 * Every mob the server knows — the ones declared in config, and the ones each compat module
 * found on its own.
 *
 * Held behind one volatile map that is replaced whole, so a reload and an asynchronous
 * detection result can never leave a half-updated list behind.
 */
object MobRegistry {

    // Config is the baseline. A module's auto-detected mobs only declare an id the baseline
    // has not taken.
    @Volatile
    private var fileMobs: Map<String, MobDefinition> = emptyMap()
    @Volatile
    private var contributed: Map<String, MobDefinition> = emptyMap()

    /**
     * What is actually live. Rebuilt rather than patched — there is one list, and it is
     * assembled in one place, so a reload and a late detection can never leave it half done.
     */
    @Volatile
    private var mobs: Map<String, MobDefinition> = emptyMap()

    /** id → reason, for everything the spawner refused. */
    @Volatile
    private var disabled: Map<String, String> = emptyMap()

    /**
     * Child → parent, built from every mob that `grows_into` something.
     */
    @Volatile
    private var children: Map<String, String> = emptyMap()

    /**
     * The pattern needs at least one character, so it rejects an empty id.
     */
    val ID_PATTERN = Regex("[A-Za-z0-9_.-]+")

    // Synchronized, so the last rebuild to run reads the latest config and contributions.
    @Synchronized
    private fun rebuild() {
        // Config entries are put last, so they overwrite contributed ones. A config id that
        // replaces a contributed one keeps the contributed entry's position in iteration order.
        val merged = LinkedHashMap<String, MobDefinition>(contributed.size + fileMobs.size)
        merged.putAll(contributed)
        merged.putAll(fileMobs)
        mobs = merged

        // Built from the merged map, so "first parent" follows the iteration order of mobs.
        children = buildMap {
            mobs.values.forEach { mob ->
                val child = mob.aging?.growsInto ?: return@forEach
                // First parent wins if two were configured.
                putIfAbsent(child, mob.id)
            }
        }
    }

    /**
     * Replaces the mobs read from config and the reasons for the ones that were refused.
     * Config entries take precedence over contributed ones with the same id.
     * @see contribute
     */
    @JvmOverloads
    fun replaceAll(entries: Map<String, MobDefinition>, disabledEntries: Map<String, String> = emptyMap()) {
        // Copied, so later changes to the caller's map do not reach the registry.
        fileMobs = LinkedHashMap(entries)
        disabled = LinkedHashMap(disabledEntries)
        rebuild()
    }

    fun contribute(entries: Map<String, MobDefinition>) {
        // Replaces every earlier contribution rather than merging with it.
        contributed = LinkedHashMap(entries)
        rebuild()
    }

    @Volatile
    var ops: MobOps? = null

    /** The mob that grows into [id], if any. When several mobs grow into the same form,
     * the first found wins. */
    fun childOf(id: String): MobDefinition? {
        val parent = children[id] ?: return null
        return mobs[parent]
    }

    /**
     * The youngest form of this mob, following `grows_into` back to its earliest stage.
     *
     * Returns the mob itself for anything that has no earlier form.
     */
    fun youngestOf(id: String): MobDefinition? {
        var current = mobs[id] ?: return null
        // `grows_into` cycles are not treated as an error: the descent stops at the first
        // repeat and hands back whatever it had reached.
        val seen = HashSet<String>()
        // If A grows into B and B grows into C, youngestOf("C") walks C, B, A and returns A. With
        // a cycle A→B→A, it returns A once A repeats.
        while (seen.add(current.id)) current = childOf(current.id) ?: break
        return current
    }

    operator fun get(id: String): MobDefinition? = mobs[id]

    /**
     * The map is replaced whole and never changed after that, so the returned keys act as a
     * snapshot of the moment of the call.
     */
    fun ids(): Set<String> = mobs.keys

    fun all(): Collection<MobDefinition> = mobs.values

    /** Why [id] was refused, or null if it is live. */
    fun disabledReason(id: String): String? = if (mobs.containsKey(id)) null else disabled[id]

    /**
     * The refused ids with their reasons — never one that is currently live.
     */
    fun disabled(): Map<String, String> = disabled.filterKeys { it !in mobs }

    /**
     * Whether this id is spoken for at all — loaded or disabled.
     */
    fun idTaken(id: String): Boolean = mobs.containsKey(id) || disabled.containsKey(id)
}
