/*
 * Holds a nation's guard roster, its leader and one standing order, with setters that enforce the
 * class's rules. Leadership is exclusive: setting a non-null commander player clears the sergeant
 * guard, and setting a non-null sergeant clears the commander. Replacing the order resets patrol
 * progress to zero. The copy constructor gives the copy its own roster set while sharing the
 * immutable Order record.
 */
package com.taldator.craftyourpapers.military;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Group of guards belonging to a nation, led by either a commanding player or
 * a sergeant guard, and carrying a single standing order.
 */
public final class Division {

    private final UUID id;
    private final UUID nationId;
    private String name;
    private UUID commanderPlayer;
    private UUID sergeantGuard;
    /**
     * LinkedHashSet keeps guards in insertion order with no duplicates, so addGuard returns false
     * for an ID already present.
     */
    private final Set<UUID> guards = new LinkedHashSet<>();
    private Order order;
    /** Progress through the current patrol; reset whenever the order changes. */
    private int patrolIndex;

    public Division(UUID id, UUID nationId, String name) {
        this.id = Objects.requireNonNull(id, "id");
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.name = Objects.requireNonNull(name, "name");
        // New divisions start on a garrison order with no post, so getOrder does not return null,
        // and setOrder rejects null to keep it that way.
        this.order = Order.garrison(null);
    }

    public Division(Division other) {
        this.id = other.id;
        this.nationId = other.nationId;
        this.name = other.name;
        this.commanderPlayer = other.commanderPlayer;
        this.sergeantGuard = other.sergeantGuard;
        // Copies the guard IDs into this instance's own set, so adding or removing guards on the
        // copy leaves the original's roster unchanged.
        this.guards.addAll(other.guards);
        this.order = other.order;
        this.patrolIndex = other.patrolIndex;
    }

    public UUID getId() { return id; }
    public UUID getNationId() { return nationId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = Objects.requireNonNull(name, "name"); }

    public UUID getCommanderPlayer() { return commanderPlayer; }
    public void setCommanderPlayer(UUID commanderPlayer) {
        this.commanderPlayer = commanderPlayer;
        if (commanderPlayer != null) this.sergeantGuard = null;
    }
    public UUID getSergeantGuard() { return sergeantGuard; }
    public void setSergeantGuard(UUID sergeantGuard) {
        this.sergeantGuard = sergeantGuard;
        if (sergeantGuard != null) this.commanderPlayer = null;
    }

    /**
     * Read-only view, so callers change membership only through addGuard and removeGuard.
     */
    public Set<UUID> getGuards() { return Collections.unmodifiableSet(guards); }
    public boolean addGuard(UUID guardId) { return guards.add(Objects.requireNonNull(guardId, "guardId")); }
    public boolean removeGuard(UUID guardId) { return guards.remove(guardId); }

    public Order getOrder() { return order; }
    public void setOrder(Order order) {
        this.order = Objects.requireNonNull(order, "order");
        this.patrolIndex = 0;
    }
    public int getPatrolIndex() { return patrolIndex; }
    /**
     * Negative values clamp to zero, so setPatrolIndex(-3) stores 0; there is no upper bound tied
     * to the patrol's length.
     */
    public void setPatrolIndex(int patrolIndex) { this.patrolIndex = Math.max(0, patrolIndex); }

    public enum OrderType { GARRISON, PATROL, ATTACK, DEFEND }

    /**
     * Each factory fills only the fields its type uses and leaves the rest null; for example,
     * patrol(id) sets only patrolId.
     */
    public record Order(
            OrderType type,
            UUID patrolId,
            UUID provinceId,
            UUID targetNation,
            ChunkKey rally
    ) {
        public static Order garrison(ChunkKey post) {
            return new Order(OrderType.GARRISON, null, null, null, post);
        }
        public static Order patrol(UUID patrolId) {
            Objects.requireNonNull(patrolId, "patrolId");
            return new Order(OrderType.PATROL, patrolId, null, null, null);
        }
        /**
         * Only the target nation is required; rally may be null.
         */
        public static Order attack(UUID targetNation, ChunkKey rally) {
            Objects.requireNonNull(targetNation, "targetNation");
            return new Order(OrderType.ATTACK, null, null, targetNation, rally);
        }
        public static Order defend(UUID provinceId) {
            Objects.requireNonNull(provinceId, "provinceId");
            return new Order(OrderType.DEFEND, null, provinceId, null, null);
        }

    }
}
