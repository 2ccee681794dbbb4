// Stand-in for the Paper/Bukkit API: a named group of materials.
package org.bukkit;

public interface Tag<T> {

    Tag<Material> BEDS = material -> material.name().endsWith("_BED");

    boolean isTagged(T item);
}
