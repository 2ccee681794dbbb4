// Stand-in for the Paper/Bukkit API: a potion effect type.
package org.bukkit.potion;

public final class PotionEffectType {

    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
