// Stand-in for the Paper/Bukkit API: entity attributes and their vanilla base values.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20.0), GENERIC_MOVEMENT_SPEED(0.35), GENERIC_ATTACK_DAMAGE(2.0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double defaultValue() { return defaultValue; }
}
