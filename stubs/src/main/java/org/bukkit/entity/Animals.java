// Stand-in for the Paper/Bukkit API: a passive animal (cow, sheep, ...) the console spawns.
package org.bukkit.entity;

public class Animals extends Mob {

    private final String type;

    public Animals(String type) {
        this.type = type;
    }

    @Override
    public String getTypeName() { return type; }
}
