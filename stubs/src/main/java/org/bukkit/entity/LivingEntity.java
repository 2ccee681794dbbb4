// Stand-in for the Paper/Bukkit API: an entity with health, attributes and equipment.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20.0;

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.defaultValue()));
    }

    public double getHealth() { return health; }

    /**
     * Clamps negative health to zero and checks no maximum; Bukkit throws outside zero to max
     * health.
     */
    public void setHealth(double health) { this.health = Math.max(0, health); }

    @Override
    public boolean isDead() { return super.isDead() || health <= 0; }

    public EntityEquipment getEquipment() { return equipment; }

    /**
     * Applies nothing here, unlike Bukkit, which applies the effect.
     */
    public boolean addPotionEffect(PotionEffect effect) { return true; }

    public void setCanPickupItems(boolean pickup) { }

    public void setRemoveWhenFarAway(boolean remove) { }
}
