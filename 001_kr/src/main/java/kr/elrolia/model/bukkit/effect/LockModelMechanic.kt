package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.util.toRegistry
import org.bukkit.entity.Entity

/**
 * [LockModelMechanic] — `LOCK_MODEL` / `UNLOCK_MODEL`: 대상에 붙은 모든 모델 트래커의
 * 본체 회전([bodyRotator])을 잠그거나 푼다. 모델이 없는 대상은 건너뛴다.
 *
 * @property lock `true`면 잠금(`LOCK_MODEL`), `false`면 해제(`UNLOCK_MODEL`).
 */
internal class LockModelMechanic(private val lock: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            // Targets without a registry are skipped; every tracker on a target gets the same lock
            // state.
            for (t in (e.toRegistry()?.trackers() ?: continue)) {
                t.bodyRotator().lockRotation(lock)
            }
        }
    }
}
