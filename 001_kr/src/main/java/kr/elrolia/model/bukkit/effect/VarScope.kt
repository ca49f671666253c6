package kr.elrolia.model.bukkit.effect

/**
 * Where a variable lives ([VariableStore]): on the caster, on each target, in the running
 * effect's context, server-wide, or per world.
 */
enum class VarScope { CASTER, TARGET, SKILL, GLOBAL, WORLD }
