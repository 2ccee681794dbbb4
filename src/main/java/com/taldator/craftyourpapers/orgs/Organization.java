package com.taldator.craftyourpapers.orgs;

import com.taldator.craftyourpapers.ranks.RankSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * An organization: a named group of players.
 *
 * <ul>
 *   <li>{@link Scope#INTERNATIONAL} — any player may join; may claim unclaimed (wilderness) chunks.</li>
 *   <li>{@link Scope#NATIONAL} — bound to a <em>home nation</em>; only that nation's
 *       members may join, and it may claim chunks that nation owns.</li>
 *   <li>{@link Scope#GOVERNMENT} — treated as nation-scoped.</li>
 * </ul>
 *
 * <p>The owner outranks every assigned rank.
 */
public final class Organization {

    /** Reach of an organization. */
    public enum Scope {
        INTERNATIONAL,
        NATIONAL,
        GOVERNMENT;

        /** Parse a scope name case-insensitively, or {@code null} if it is not a known value. */
        public static Scope parse(String raw) {
            if (raw == null) {
                return null;
            }
            try {
                return Scope.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    private final UUID id;
    private final String name;
    private final Scope scope;
    /** The nation this org is bound to; may be null. */
    private final UUID homeNation;
    private UUID owner;
    /**
     * Each org starts with its own default RankSet. Because the field is final, the copy
     * constructor fills that set through adopt instead of taking the source's set.
     */
    private final RankSet ranks = RankSet.withOrgDefaults();
    private final long createdAt;
    /** The org's flag banner; may be null. */
    private String flagBanner;

    public Organization(UUID id, String name, Scope scope, UUID homeNation, UUID owner, long createdAt) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = Objects.requireNonNull(name, "name");
        this.scope = Objects.requireNonNull(scope, "scope");
        // homeNation may be null here. OrgManager.createOrg rejects null only for
        // non-international scopes.
        this.homeNation = homeNation;
        this.owner = Objects.requireNonNull(owner, "owner");
        this.createdAt = createdAt;
    }

    /** Copy constructor for snapshots. */
    public Organization(Organization other) {
        this.id = other.id;
        this.name = other.name;
        this.scope = other.scope;
        this.homeNation = other.homeNation;
        this.owner = other.owner;
        this.createdAt = other.createdAt;
        this.flagBanner = other.flagBanner;
        this.ranks.adopt(other.ranks);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Scope getScope() {
        return scope;
    }

    public UUID getHomeNation() {
        return homeNation;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    public RankSet getRanks() {
        return ranks;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getFlagBanner() {
        return flagBanner;
    }

    public void setFlagBanner(String flagBanner) {
        this.flagBanner = flagBanner;
    }

    // ---- Membership & permissions ----

    /** True for the owner and anyone holding an assigned rank. */
    public boolean isMember(UUID player) {
        // The owner counts as a member without holding an assigned rank.
        return player != null && (owner.equals(player) || ranks.isMember(player));
    }

    public boolean isOwner(UUID player) {
        return owner.equals(player);
    }

    /** Owner holds every permission; otherwise defer to the rank set. */
    public boolean hasPermission(UUID player, String permission) {
        if (player == null) {
            return false;
        }
        if (owner.equals(player)) {
            return true;
        }
        return ranks.hasPermission(player, permission);
    }

    /** Numeric rank level used for rank comparisons. The owner outranks every rank. */
    public int getLevelOf(UUID player) {
        if (player == null) {
            return 0;
        }
        if (owner.equals(player)) {
            // The owner's level of 100 sits above assigned ranks for the >= comparison in
            // OrgManager.kickMember.
            return RankSet.LEADER_LEVEL;
        }
        return ranks.levelOf(player);
    }

    /** Members including the owner. */
    public int memberCount() {
        // The +1 is the owner. This relies on the owner holding no rank, which is why
        // OrgManager.leave unassigns a successor before making it owner.
        return 1 + ranks.memberCount();
    }

    public List<UUID> getAllMemberIds() {
        List<UUID> ids = new ArrayList<>(1 + ranks.memberCount());
        ids.add(owner);
        // The owner comes first, followed by every rank holder.
        ids.addAll(ranks.getMembers().keySet());
        return ids;
    }
}
