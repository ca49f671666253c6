package kr.elrolia.model.bukkit.npc

/**
 * **Definitions** the registry serves: drafts (keyed by draft id) + the derived placed-id index.
 *
 * Two id spaces. A **draft id** is the npc definition's id — its key in [npcs]. A **placed id** is a
 * per-[Placement] instance id (`Placement.id`). Many placements share one draft, each addressable by its
 * own placed id.
 *
 * [placedIndex] (placed id → draft id) is derived from the placements and rebuilt on every [replaceAll].
 *
 * The maps are `@Volatile` immutable snapshots replaced wholesale by [replaceAll], and the read accessors
 * go straight to the current snapshot with no locking.
 */
object NpcRegistry {

    /**
     * Draft id → definition. Many placements may reference one draft; its placements are flattened into
     * [placedIndex] so each placement is individually addressable. Written only via [replaceAll].
     */
    @Volatile private var npcs: Map<String, NpcDefinition> = emptyMap()

    /** Placed id → owning draft id. Derived in [replaceAll]; never written independently. */
    @Volatile private var placedIndex: Map<String, String> = emptyMap()

    /** Editor-ops handle; not consulted by the registry's own accessors. */
    @Volatile var ops: NpcOps? = null

    /** Allowed characters of an NPC id. */
    val ID_PATTERN = Regex("[a-zA-Z0-9_-]+")

    /**
     * Install a draft snapshot as the whole set — the sole write path. This REPLACES — it neither merges
     * nor preserves anything. Builds the flattened placed-id index in the same pass.
     */
    fun replaceAll(entries: Map<String, NpcDefinition>) {
        // Copying detaches the snapshot from the caller's map, and LinkedHashMap keeps the
        // caller's iteration order.
        val drafts = LinkedHashMap(entries)
        val index = LinkedHashMap<String, String>()
        // When two placements share an id, the draft iterated later wins that index slot.
        for (draft in drafts.values) {
            for (placement in draft.placements) {
                // The value is draft.id, not the map key, so draftOf resolves only when the two
                // agree.
                index[placement.id] = draft.id
            }
        }
        // Both maps are fully built before either is published, so readers never see a half-filled
        // map. The two writes are separate, so a reader between them may pair the new drafts with
        // the old index.
        npcs = drafts
        placedIndex = index
    }

    /** The definition for a DRAFT id, or null. */
    fun get(id: String): NpcDefinition? = npcs[id]

    /** The DRAFT definition whose id is [id], or null. */
    fun draft(id: String): NpcDefinition? = npcs[id]

    /** The current DRAFT ids. */
    fun ids(): Set<String> = npcs.keys

    /** Every active DRAFT definition. */
    fun all(): Collection<NpcDefinition> = npcs.values

    /** The current PLACED ids. Derived from [placedIndex]. */
    fun placedIds(): Set<String> = placedIndex.keys

    /** True when [id] is an active draft id. */
    fun isDraft(id: String): Boolean = id in npcs

    /** True when [id] is an active placed id. */
    fun isPlaced(id: String): Boolean = id in placedIndex

    /** The DRAFT definition owning the placement [placedId], or null when no placement has that id. */
    fun draftOf(placedId: String): NpcDefinition? = placedIndex[placedId]?.let { npcs[it] }

    /** The [Placement] for a PLACED id, or null. */
    fun placement(placedId: String): Placement? = draftOf(placedId)?.placements?.firstOrNull { it.id == placedId }

    /** Whether [id] (a draft or placed id) is already in use. */
    fun idTaken(id: String): Boolean = isDraft(id) || isPlaced(id)

}
