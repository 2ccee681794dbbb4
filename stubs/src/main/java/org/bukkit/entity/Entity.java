// Stand-in for the Paper/Bukkit API: an entity with an id, a location, a name, tags and
// persistent data, kept in its world's entity map.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private String customName;
    private boolean removed;

    public UUID getUniqueId() { return uniqueId; }

    /** The type name, as the console prints it (e.g. PILLAGER). */
    public String getTypeName() { return getClass().getSimpleName().toUpperCase(Locale.ROOT); }

    public String getName() { return customName != null ? customName : getTypeName(); }

    public Location getLocation() { return location == null ? null : location.clone(); }

    public World getWorld() { return location == null ? null : location.getWorld(); }

    /**
     * Always succeeds, with passengers moved along and a rider left mounted, whereas Bukkit
     * refuses to move an entity that has passengers or is removed and dismounts a rider first.
     */
    public boolean teleport(Location to) {
        World before = getWorld();
        location = to.clone();
        if (before != null && before != to.getWorld()) {
            before.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        for (Entity passenger : passengers) passenger.location = to.clone();
        return true;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        if (location == null) return out;
        for (Entity other : location.getWorld().getEntities()) {
            if (other == this || !other.isValid()) continue;
            Location l = other.location;
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                out.add(other);
            }
        }
        return out;
    }

    public void remove() {
        removed = true;
        for (Entity passenger : new ArrayList<>(passengers)) removePassenger(passenger);
        if (vehicle != null) vehicle.removePassenger(this);
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public boolean isValid() { return !removed && !isDead(); }

    public boolean isDead() { return removed; }

    public Set<String> getScoreboardTags() { return scoreboardTags; }

    public boolean addScoreboardTag(String tag) { return scoreboardTags.add(tag); }

    public boolean removeScoreboardTag(String tag) { return scoreboardTags.remove(tag); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { this.customName = name; }

    /**
     * These four setters ignore their argument, so name visibility, persistence, invulnerability
     * and gravity have no effect.
     */
    public void setCustomNameVisible(boolean visible) { }

    public void setPersistent(boolean persistent) { }

    public void setInvulnerable(boolean invulnerable) { }

    public void setGravity(boolean gravity) { }

    /**
     * No mount event fires here, unlike Bukkit's EntityMountEvent.
     */
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passenger.vehicle != null || removed) return false;
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }

    /** The passenger dismounts, and the dismount event fires. */
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        Bukkit.getServer().getPluginManager().callEvent(new EntityDismountEvent(passenger, this));
        return true;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    public boolean isInsideVehicle() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }
}
