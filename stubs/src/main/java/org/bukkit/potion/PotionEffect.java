// Stand-in for the Paper/Bukkit API: a potion effect applied to a living entity.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
                           boolean particles, boolean icon) {

    public PotionEffectType getType() { return type; }
}
