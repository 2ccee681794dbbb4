/*
 * Holds a rank's fixed id, renameable name, level and mutable permission set, kept in insertion
 * order. Both constructors copy the given set, so changes to a source rank or to the caller's set
 * never reach the new rank.
 */
package com.taldator.craftyourpapers.ranks;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A named rank with a level and a set of permissions (NationPermission names).
 */
public final class Rank {

    private final String id;
    private String name;
    private int level;
    private final Set<String> permissions;

    public Rank(String id, String name, int level, Set<String> permissions) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = Objects.requireNonNull(name, "name");
        this.level = level;
        // Copying into a LinkedHashSet means an immutable input such as Set.of() can still be
        // granted to later. A null set throws here.
        this.permissions = new LinkedHashSet<>(permissions);
    }

    /** Deep copy. */
    public Rank(Rank other) {
        this(other.id, other.name, other.level, other.permissions);
    }

    /** A new custom rank with no permissions and a fresh id. */
    public static Rank custom(String name, int level) {
        // The id is "r" followed by the first 12 hex digits of a random UUID with its dashes
        // removed, 13 characters in all.
        return new Rank("r" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                name, level, Set.of());
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = Objects.requireNonNull(name, "name"); }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    /**
     * Returns the live set, so edits made through it change this rank.
     */
    public Set<String> getPermissions() { return permissions; }

    public void grant(String permission) { permissions.add(permission); }

    public void revoke(String permission) { permissions.remove(permission); }

    public boolean hasPermission(String permission) { return permissions.contains(permission); }
}
