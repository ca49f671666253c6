/*
 * Holds one variable operation: the target reference, an operator character and an optional value.
 */
package kr.elrolia.model.bukkit.effect

class VarOp(
    val ref: VariableRef,
    val op: Char,
    val value: Any?,
)
