package kr.elrolia.model.bukkit.effect

class VariableRef(val scope: VarScope, val name: String) {
    companion object {
        // Splits a leading `scope.` prefix; without a known one the whole name uses the CASTER scope.
        fun parse(raw: String): VariableRef {
            val dot = raw.indexOf('.')
            // Prefix match ignores case; "mob" and "self" both mean CASTER.
            val scope = if (dot < 0) null else when (raw.substring(0, dot).lowercase()) {
                "caster", "self" -> VarScope.CASTER
                "target" -> VarScope.TARGET
                "skill" -> VarScope.SKILL
                "global" -> VarScope.GLOBAL
                "world" -> VarScope.WORLD
                "mob" -> VarScope.CASTER
                else -> null
            }
            // An unknown prefix keeps the dot, so "foo.bar" is CASTER "foo.bar"; names are
            // lowercased.
            return if (scope == null) VariableRef(VarScope.CASTER, raw.lowercase()) else VariableRef(scope, raw.substring(dot + 1).lowercase())
        }
    }
}
