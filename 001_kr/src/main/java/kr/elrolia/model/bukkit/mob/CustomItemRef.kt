package kr.elrolia.model.bukkit.mob

/** An item recognised by a [CustomItemSource]: the source and the item's id there. */
data class CustomItemRef(val source: CustomItemSource, val itemId: String)
