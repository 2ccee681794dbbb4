package com.taldator.craftyourpapers.economy;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * An economic group: a set of nations that aggregates inflation between
 * them (shared purchasing power). The founding nation is automatically the
 * first member.
 *
 * <p>When at least one nation belongs to a group, the group's inflation is
 * shared among all its members and decays as a whole.
 *
 * <p>Immutable in name and founder; the member set is manipulated only by
 * {@link EconomyManager}.
 */
public final class EconomicGroup {

    private final UUID id;
    private final String name;
    private final UUID founderNation;
    /**
     * LinkedHashSet keeps joining order, so the founder is iterated first. Adding a nation that is
     * already a member changes nothing.
     */
    private final Set<UUID> members = new LinkedHashSet<>();

    public EconomicGroup(UUID id, String name, UUID founderNation) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = Objects.requireNonNull(name, "name");
        this.founderNation = Objects.requireNonNull(founderNation, "founderNation");
        // The founder is added here, so a new group never starts empty.
        this.members.add(founderNation);
    }

    /** Deep copy, used for snapshots. */
    public EconomicGroup(EconomicGroup other) {
        this.id = other.id;
        this.name = other.name;
        this.founderNation = other.founderNation;
        // The member set is copied, so later changes to either group do not reach the other. Id,
        // name and founder are immutable values and are shared as they are.
        this.members.addAll(other.members);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Founder nation: it cannot be removed while the group has other
     * members.
     */
    public UUID getFounderNation() {
        return founderNation;
    }

    /** Immutable view of the participating nations. */
    public Set<UUID> getMembers() {
        // This is a read-only view, not a copy. It still reflects later addMember/removeMember
        // calls.
        return Collections.unmodifiableSet(members);
    }

    public boolean addMember(UUID nationId) {
        // Null is rejected. Returns false when the nation is already a member.
        return members.add(Objects.requireNonNull(nationId, "nationId"));
    }

    public boolean removeMember(UUID nationId) {
        return members.remove(nationId);
    }

    public boolean isMember(UUID nationId) {
        return members.contains(nationId);
    }

    public int size() {
        return members.size();
    }
}
