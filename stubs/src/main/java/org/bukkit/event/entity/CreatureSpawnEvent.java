// Stand-in for the Paper/Bukkit API: the creature spawn event.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

/**
 * Has only seven spawn reasons, far fewer than Bukkit's SpawnReason.
 */
public class CreatureSpawnEvent extends CancellableEvent {

    private final LivingEntity entity;
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    public LivingEntity getEntity() { return entity; }

    public SpawnReason getSpawnReason() { return spawnReason; }

    public Location getLocation() { return entity.getLocation(); }

    /** Why a creature spawned. */
    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, BREEDING, CUSTOM, COMMAND, DEFAULT }
}
