// Stand-in for the Paper/Bukkit API: the entity target event.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/**
 * The target is fixed here, while Bukkit adds setTarget and a reason.
 */
public class EntityTargetEvent extends CancellableEvent {

    private final Entity entity;
    private final Entity target;

    public EntityTargetEvent(Entity entity, Entity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() { return entity; }

    public Entity getTarget() { return target; }
}
