// Stand-in for the Paper/Bukkit API: the entity breed event.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class EntityBreedEvent extends CancellableEvent {

    private final LivingEntity entity;
    private final LivingEntity mother;
    private final LivingEntity father;

    public EntityBreedEvent(LivingEntity entity, LivingEntity mother, LivingEntity father) {
        this.entity = entity;
        this.mother = mother;
        this.father = father;
    }

    public LivingEntity getEntity() { return entity; }

    public LivingEntity getMother() { return mother; }

    public LivingEntity getFather() { return father; }
}
