// Stand-in for the Paper/Bukkit API: one attribute of an entity (no modifiers are simulated).
package org.bukkit.attribute;

public class AttributeInstance {

    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) { this.baseValue = value; }

    public double getValue() { return baseValue; }
}
