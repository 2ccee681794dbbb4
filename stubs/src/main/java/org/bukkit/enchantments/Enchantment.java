// Stand-in for the Paper/Bukkit API: an enchantment.
package org.bukkit.enchantments;

import java.io.Serializable;

/**
 * Only MENDING exists, and equality is by name alone.
 */
public final class Enchantment implements Serializable {

    public static final Enchantment MENDING = new Enchantment("MENDING");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) { return o instanceof Enchantment e && e.name.equals(name); }

    @Override
    public int hashCode() { return name.hashCode(); }
}
