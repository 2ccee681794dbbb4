// Stand-in for the Paper/Bukkit API: an entity leaves the entity it rode.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDismountEvent extends CancellableEvent {

    private final Entity entity;
    private final Entity dismounted;

    public EntityDismountEvent(Entity entity, Entity dismounted) {
        this.entity = entity;
        this.dismounted = dismounted;
    }

    public Entity getEntity() { return entity; }

    public Entity getDismounted() { return dismounted; }
}
