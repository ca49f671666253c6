// Stand-in for the Paper server: one attribute value of an entity (no modifiers are used).
package org.bukkit.craftbukkit.attribute;

import java.util.function.DoubleConsumer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class CraftAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private final DoubleConsumer onChange;
    private double base;

    public CraftAttributeInstance(Attribute attribute, double defaultValue, DoubleConsumer onChange) {
        this.attribute = attribute; this.base = defaultValue; this.onChange = onChange;
    }
    @Override public Attribute getAttribute() { return attribute; }
    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; onChange.accept(getValue()); }
    /**
     * Gives the base value alone; Bukkit's value also applies the modifiers added to the
     * attribute.
     */
    @Override public double getValue() { return base; }
}
