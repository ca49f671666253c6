package kr.elrolia.model.bukkit.dialog

import kr.elrolia.model.bukkit.effect.Condition
import kr.elrolia.model.bukkit.effect.ParsedLine

/**
 * One dialog of `Dialogs/`, id `<file>.<key>`: the node ids it may [start] at (the first whose
 * conditions pass plays) and its [nodes] by id.
 */
data class DialogDefinition(
    val id: String,
    val start: List<String>,
    val nodes: Map<String, DialogNode>,
)

/**
 * One step of a dialog: [say] lines are sent with the speaker's name and [effects] run; then the
 * [choices] whose conditions pass are offered, or with none [next] plays after [delay] ticks (null
 * ends the dialog). [conditions] decide whether the node may start the dialog.
 */
data class DialogNode(
    val say: List<String> = emptyList(),
    val effects: List<ParsedLine> = emptyList(),
    val choices: List<DialogChoice> = emptyList(),
    val next: String? = null,
    val delay: Long = 0,
    val conditions: List<Condition> = emptyList(),
)

/** An answer the player can click: shown when its [conditions] pass, leading to [next] (null ends). */
data class DialogChoice(
    val text: String,
    val next: String? = null,
    val conditions: List<Condition> = emptyList(),
)
