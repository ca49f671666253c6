// Stand-in for the model engine's model scaler.
package kr.elrolia.model.api.tracker;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** The size of a model: fixed, or following its entity's scale attribute, times a multiplier. */
public final class ModelScaler {
    private final boolean entity;
    private final float multiplier;

    private ModelScaler(boolean entity, float multiplier) {
        this.entity = entity;
        this.multiplier = multiplier;
    }

    /** Follows the entity's scale attribute. */
    public static ModelScaler entity() { return new ModelScaler(true, 1F); }

    /** Always 1. */
    public static ModelScaler defaultScaler() { return new ModelScaler(false, 1F); }

    public ModelScaler multiply(float factor) { return new ModelScaler(entity, multiplier * factor); }

    /** The scale for a model on [source] (or at a place, when null). */
    public float scale(Entity source) {
        AttributeInstance attribute = entity && source instanceof LivingEntity living ? living.getAttribute(Attribute.SCALE) : null;
        return attribute == null ? multiplier : (float) attribute.getValue() * multiplier;
    }
}
