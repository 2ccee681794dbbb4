/*
 * Holds one guard's state. The id and name are fixed, while the owning nation can change but never
 * becomes null. Division, entity and post links may each be null. Level and role feed weight(),
 * and setLoyalty keeps loyalty within 0 to 100. The copy constructor duplicates every field into
 * an independent object; the UUIDs and the ChunkKey record it shares are immutable.
 */
package com.taldator.craftyourpapers.military;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.Objects;
import java.util.UUID;

/**
 * A recruited soldier of a nation. Its body in the world is bound through the entity id.
 */
public final class Guard {

    /** A sergeant can lead a division and fights harder. */
    public enum Role { TROOPER, SERGEANT }

    private final UUID id;
    /**
     * Required, unlike divisionId, entityId and post: the constructor and setNationId both reject
     * null.
     */
    private UUID nationId;
    private final String name;
    /**
     * May be null; this setter and the two that follow accept any value, and a new guard starts
     * with all three unset.
     */
    private UUID divisionId;
    private UUID entityId;
    private ChunkKey post;
    /**
     * Starts at 0 and is never clamped, so addLevels and setLevel can push it negative; weight()
     * then treats it as 0.
     */
    private int level;
    private Role role = Role.TROOPER;
    /**
     * Defaults to 70. Only setLoyalty clamps, so the copy constructor carries the source value
     * across as it is.
     */
    private int loyalty = 70;
    private boolean forced;
    private boolean warned;

    public Guard(UUID id, UUID nationId, String name) {
        this.id = Objects.requireNonNull(id, "id");
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Copy of every field. */
    public Guard(Guard other) {
        // Chaining through the main constructor repeats its null checks on id, nationId and name.
        this(other.id, other.nationId, other.name);
        divisionId = other.divisionId;
        entityId = other.entityId;
        post = other.post;
        level = other.level;
        role = other.role;
        loyalty = other.loyalty;
        forced = other.forced;
        warned = other.warned;
    }

    /** Combat weight: 1, plus 1 for every 10 levels, plus 1 for a sergeant. */
    public int weight() {
        // Integer division drops the remainder. A level 25 sergeant weighs 1 + 2 + 1 = 4, a level
        // 9 trooper weighs 1, and a level -30 guard counts as level 0.
        return 1 + Math.max(0, level) / 10 + (role == Role.SERGEANT ? 1 : 0);
    }

    public void addLevels(int levels) { level += levels; }

    public UUID getId() { return id; }

    public UUID getNationId() { return nationId; }

    public void setNationId(UUID nationId) { this.nationId = Objects.requireNonNull(nationId, "nationId"); }

    public String getName() { return name; }

    public UUID getDivisionId() { return divisionId; }

    public void setDivisionId(UUID divisionId) { this.divisionId = divisionId; }

    public UUID getEntityId() { return entityId; }

    public void setEntityId(UUID entityId) { this.entityId = entityId; }

    public ChunkKey getPost() { return post; }

    public void setPost(ChunkKey post) { this.post = post; }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    public Role getRole() { return role; }

    public void setRole(Role role) { this.role = Objects.requireNonNull(role, "role"); }

    /** Loyalty, 0 to 100. */
    public int getLoyalty() { return loyalty; }

    /**
     * Clamps instead of rejecting: 150 becomes 100 and -5 becomes 0.
     */
    public void setLoyalty(int loyalty) { this.loyalty = Math.max(0, Math.min(100, loyalty)); }

    public boolean isForced() { return forced; }

    public void setForced(boolean forced) { this.forced = forced; }

    public boolean isWarned() { return warned; }

    public void setWarned(boolean warned) { this.warned = warned; }
}
