package kr.elrolia.model.bukkit.effect

/**
 * 런타임에 계산하는 수학식 노드.
 */
fun interface Expr {
    /** 두 변수 값을 받아 식을 평가한다. */
    fun eval(x: Double, y: Double): Double
}
