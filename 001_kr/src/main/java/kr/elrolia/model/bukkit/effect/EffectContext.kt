package kr.elrolia.model.bukkit.effect

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable

/**
 * Everything a mechanic may need around the thing that fired it: who cast it (the mob behind
 * the effects), who triggered it, and where.
 */
class EffectContext private constructor(
    /**
     * The mob behind the effects ("you").
     *
     * Null for a location-only context ([at]): there is no caster to name, only where the
     * thing is happening, which is kept in [point].
     */
    private val caster: Entity?,
    /** The entity that triggered the line, or `null`. */
    val trigger: Entity?,
    /** The position of a location-only context. Unused once there is a [caster]. */
    private val point: Location?,
    /** Variables stored and read for this caster; the caller can hand in a shared map. */
    val skillVars: MutableMap<String, Any> = HashMap(),
    /** The event behind this fire, or `null` when there is none. */
    val cancellable: Cancellable? = null,
) {

    /** A context with a caster. */
    constructor(mob: Entity, trigger: Entity?, skillVars: MutableMap<String, Any> = HashMap(), cancellable: Cancellable? = null) :
        this(mob, trigger, null, skillVars, cancellable)

    /**
     * The mob behind the effects ("you"). THROWS for a [location]-only context. Prefer
     * [mobOrNull], or read [location] for where the thing is happening.
     */
    val mob: Entity
        get() = caster ?: error("no caster in this context: it is location-only (a spawn rule's conditions run before anything is spawned). Use mobOrNull, or location for where it is happening.")

    /** The mob behind this fire, or null for a location-only context. */
    val mobOrNull: Entity? get() = caster

    /**
     * Where to act around. Follows the caster when there is one; a location-only context is
     * pinned to its [point] instead.
     */
    val location: Location get() = caster?.location ?: point!!

    /**
     * Only two ways to build a context exist: the public constructor (caster set, point null) and
     * at (caster null, point set). So exactly one of the two is non-null, and the `point!!` in
     * location cannot throw. The clone keeps later changes to the caller's Location from moving
     * this context.
     */
    companion object {
        /**
         * A context anchored to a point with no mob, e.g. for a spawn rule's conditions, which
         * run before anything is spawned. The location is copied.
         */
        fun at(location: Location, trigger: Entity? = null): EffectContext =
            EffectContext(null, trigger, location.clone())
    }
}
