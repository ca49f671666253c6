/*
 * Maps a trigger token to one of five event kinds; parse lowercases the token and strips a leading
 * "on", so "onDie" and "DEATH" both give ON_DEATH, while unknown tokens give null.
 */
package kr.elrolia.model.bukkit.effect

/** 실행을 유발하는 이벤트의 종류. `on*` 접두/대소문자 무관하게 파싱한다. */
enum class EffectTrigger(val key: String) {
    ON_SPAWN("spawn"),
    ON_HURT("hurt"),
    ON_ATTACK("attack"),
    ON_DEATH("death"),
    ON_INTERACT("interact");

    companion object {
        fun parse(token: String): EffectTrigger? = when (token.lowercase().removePrefix("on")) {
            "spawn" -> ON_SPAWN
            "hurt", "damage", "damaged" -> ON_HURT
            "attack" -> ON_ATTACK
            "death", "die" -> ON_DEATH
            "interact", "click", "rightclick" -> ON_INTERACT
            else -> null
        }
    }
}
