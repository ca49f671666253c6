// Stand-in for the Paper API: one attribute of one entity.
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
