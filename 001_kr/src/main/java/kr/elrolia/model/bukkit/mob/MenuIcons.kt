package kr.elrolia.model.bukkit.mob

/**
 * Custom model data of the menus' named icons ("createnew", "search", then each [MobFields] key),
 * one number each after [MobIcons.MODEL_DATA], for a resource pack to give them their own look.
 */
internal object MenuIcons {

    private val NAMES: List<String> by lazy { listOf("createnew", "search") + MobFields.ALL.map { it.key } }

    /** An unknown name gets the shared [MobIcons.MODEL_DATA]. */
    fun modelDataOf(name: String): Int = NAMES.indexOf(name).let { if (it < 0) MobIcons.MODEL_DATA else MobIcons.MODEL_DATA + 1 + it }
}
