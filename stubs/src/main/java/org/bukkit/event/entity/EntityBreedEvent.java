// Stand-in for the Paper/Bukkit API: the entity breed event.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class EntityBreedEvent extends CancellableEvent {

    private final LivingEntity entity;

    public EntityBreedEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() { return entity; }
}
