package kr.elrolia.model.bukkit.effect

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object TriggerRegistry {
    const val DEFAULT = "spawn"

    /**
     * Keys are lowercase, `on`-stripped names; values are lowercase canonical names.
     */
    private val aliases = ConcurrentHashMap<String, String>()

    init {
        // Built-ins: every enum key and its `on<Name>` spelling.
        EffectTrigger.entries.forEach { register(it.key, listOf(it.key, "on${it.key}")) }
        // putIfAbsent keeps these from overriding any enum key of the same spelling.
        register("hurt", listOf("damage", "damaged"))
        register("death", listOf("die"))
        register("interact", listOf("click", "rightclick"))
    }

    // Canonical name may itself be a custom one. First registration wins. The names and the
    // canonical itself, with or without an `on` prefix, all resolve to the lowercase canonical.
    fun register(canonical: String, names: Collection<String>) {
        // Only one leading `on` is stripped, so "online" is stored as "line"; resolve strips the
        // same way.
        names.forEach { aliases.putIfAbsent(it.lowercase(Locale.ROOT).removePrefix("on"), canonical.lowercase(Locale.ROOT)) }
        aliases.putIfAbsent(canonical.lowercase(Locale.ROOT).removePrefix("on"), canonical.lowercase(Locale.ROOT))
    }

    // `on` is an optional prefix, so any spelling maps to one lowercase canonical name.
    fun resolve(token: String): String? = aliases[token.lowercase(Locale.ROOT).removePrefix("on")]

    /**
     * Distinct canonical names in sorted order, not the aliases.
     */
    fun names(): Set<String> = aliases.values.toSortedSet()
}
