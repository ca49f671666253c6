package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * Resolves one prefix's args against the active context + current subject. Return null to expand
 * the token to an empty string. Built-in tokens live in [Placeholders] itself.
 */
interface PlaceholderResolver {
    /**
     * args is the text after the first dot, or null when the token has no dot.
     */
    fun resolve(args: String?, ctx: EffectContext, subject: Entity?): String?
}
