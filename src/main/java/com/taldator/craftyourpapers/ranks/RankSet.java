package com.taldator.craftyourpapers.ranks;

import com.taldator.craftyourpapers.politics.NationPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * An organization's (nation or guild) ranks and member assignments. Pure — no persistence inside.
 *
 * <p>Ships default ladders so an organization works out of the box:
 * <ul>
 *   <li>Member at level 10;</li>
 *   <li>Officer (nations) or Manager (guilds) at level 60.</li>
 * </ul>
 */
public final class RankSet {

    public static final String OFFICER_ID = "officer";
    public static final String MEMBER_ID = "member";
    /** Default upper rank of a guild. */
    public static final String MANAGER_ID = "manager";

    /** Level of the leader. */
    public static final int LEADER_LEVEL = 100;

    /** Level at or above which a rank counts as senior. */
    public static final int SENIOR_LEVEL = 50;

    /**
     * Rank id to rank, in insertion order.
     */
    private final Map<String, Rank> ranks = new LinkedHashMap<>();
    /**
     * Player to rank id; each member holds exactly one rank.
     */
    private final Map<UUID, String> members = new LinkedHashMap<>();

    private static Set<String> perms(NationPermission... ps) {
        Set<String> set = new LinkedHashSet<>();
        // Permissions are stored as enum names (e.g. "INVITE"), so renaming a NationPermission
        // constant changes which stored names match.
        for (NationPermission p : ps) set.add(p.name());
        return set;
    }

    /** Nation-style default ladder: MEMBER (10), Officer (60). */
    public static RankSet withNationDefaults() {
        RankSet set = new RankSet();
        // Level 60 is above SENIOR_LEVEL, so officers count as senior in PoliticsService.
        set.ranks.put(OFFICER_ID, new Rank(OFFICER_ID, "Officer", SENIOR_LEVEL + 10, perms(
                NationPermission.INVITE, NationPermission.CLAIM, NationPermission.UNCLAIM,
                NationPermission.PROVINCE_MANAGE, NationPermission.CAPITAL_MOVE,
                NationPermission.KICK_MEMBER, NationPermission.BANK, NationPermission.SURVEY,
                NationPermission.DIPLOMAT, NationPermission.MANAGE_BOOKS,
                NationPermission.MANAGE_FLAGS, NationPermission.COMMAND
        )));
        // Members sit below SENIOR_LEVEL and start with no permissions.
        set.ranks.put(MEMBER_ID, new Rank(MEMBER_ID, "Member", 10, Set.of()));
        return set;
    }

    /** Guild-style default ladder: MEMBER (10), Manager (60). */
    public static RankSet withOrgDefaults() {
        RankSet set = new RankSet();
        set.ranks.put(MANAGER_ID, new Rank(MANAGER_ID, "Manager", SENIOR_LEVEL + 10, perms(
                NationPermission.INVITE, NationPermission.CLAIM,
                NationPermission.MANAGE_RANKS, NationPermission.MANAGE_FLAGS
        )));
        set.ranks.put(MEMBER_ID, new Rank(MEMBER_ID, "Member", 10, Set.of()));
        return set;
    }

    /** Deep copy. */
    public RankSet(RankSet other) {
        // Ranks are cloned. Member entries map to rank-id strings, so the copy's assignments
        // change independently.
        adopt(other);
    }

    public RankSet() {
    }

    /** Replace everything with the other set's ranks and members (ranks are cloned). */
    public void adopt(RankSet other) {
        Objects.requireNonNull(other, "other");
        ranks.clear();
        members.clear();
        for (Rank r : other.ranks.values()) ranks.put(r.getId(), new Rank(r));
        members.putAll(other.members);
    }

    // ===== ranks =====

    public List<Rank> getRanks() {
        List<Rank> list = new ArrayList<>(ranks.values());
        // Highest level first. List.sort is stable, so ranks with equal levels keep their
        // insertion order.
        list.sort((a, b) -> Integer.compare(b.getLevel(), a.getLevel()));
        return Collections.unmodifiableList(list);
    }

    public Rank getRank(String id) {
        return id == null ? null : ranks.get(id);
    }

    public Rank getRankByName(String name) {
        if (name == null) return null;
        // Matching ignores case, and the first match in insertion order wins.
        for (Rank r : ranks.values()) if (r.getName().equalsIgnoreCase(name)) return r;
        return null;
    }

    /** New custom rank; refused (null) on a used name. */
    public Rank createRank(String name, int level) {
        Objects.requireNonNull(name, "name");
        // Names are unique ignoring case, so "officer" blocks "OFFICER". The level is not
        // range-checked.
        if (getRankByName(name) != null) return null;
        Rank rank = Rank.custom(name, level);
        ranks.put(rank.getId(), rank);
        return rank;
    }

    /** Re-insert a previously deleted rank. @return false when the id or name is taken */
    public boolean restoreRank(Rank rank) {
        Objects.requireNonNull(rank, "rank");
        // Both id and name must be free, so a restored rank never replaces or duplicates an
        // existing one.
        if (ranks.containsKey(rank.getId()) || getRankByName(rank.getName()) != null) return false;
        ranks.put(rank.getId(), rank);
        return true;
    }

    /**
     * Delete a rank. Members holding it fall back to the named rank (or the lowest remaining
     * one). Refused with only one rank left or for an unknown id.
     */
    public boolean deleteRank(String rankId, String fallbackId) {
        // The last rank cannot be removed, so members always have a rank to fall back to.
        if (rankId == null || !ranks.containsKey(rankId) || ranks.size() <= 1) return false;
        // An existing named fallback other than the deleted rank is used as given; otherwise the
        // lowest-level rank other than the one being deleted is used.
        String fallback = fallbackId != null && !fallbackId.equals(rankId) && ranks.containsKey(fallbackId)
                ? fallbackId
                : ranks.values().stream()
                .filter(r -> !r.getId().equals(rankId))
                .min((a, b) -> Integer.compare(a.getLevel(), b.getLevel()))
                .map(Rank::getId).orElse(null);
        if (fallback == null) return false;
        ranks.remove(rankId);
        // Only holders of the deleted rank move; every other assignment is left as it was.
        members.replaceAll((uuid, id) -> id.equals(rankId) ? fallback : id);
        return true;
    }

    // ===== members =====

    public boolean isMember(UUID player) {
        return player != null && members.containsKey(player);
    }

    public int memberCount() {
        return members.size();
    }

    public Map<UUID, String> getMembers() {
        return Collections.unmodifiableMap(members);
    }

    /** Assign (or reassign) a player to a rank of this set. @return false for unknown ranks */
    public boolean assign(UUID player, String rankId) {
        // Assigning replaces any earlier rank, since a player holds one rank at a time.
        if (player == null || rankId == null || !ranks.containsKey(rankId)) return false;
        members.put(player, rankId);
        return true;
    }

    /** @return false when not a member */
    public boolean unassign(UUID player) {
        // A null or unknown player returns false.
        return members.remove(player) != null;
    }

    public Rank getRankOf(UUID player) {
        String id = members.get(player);
        // A stored rank id with no matching rank gives null, as for a non-member.
        return id == null ? null : ranks.get(id);
    }

    /** Level of the player's rank, or 0 when not a member. */
    public int levelOf(UUID player) {
        Rank rank = getRankOf(player);
        // 0 is below every default level, so non-members are never senior.
        return rank == null ? 0 : rank.getLevel();
    }

    /** Permission check through the member's rank (unassigned players have none). */
    public boolean hasPermission(UUID player, String permission) {
        Rank rank = getRankOf(player);
        return rank != null && rank.hasPermission(permission);
    }

    /** The member holding the highest rank level, or null with no members. */
    public UUID highestMember() {
        UUID best = null;
        // Starting at -1 means a member at level 0 is still returned. The strict > below keeps the
        // earliest-assigned member on a tie.
        int bestLevel = -1;
        for (Map.Entry<UUID, String> entry : members.entrySet()) {
            Rank rank = ranks.get(entry.getValue());
            int level = rank == null ? 0 : rank.getLevel();
            if (level > bestLevel) {
                bestLevel = level;
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Map a legacy role name onto a rank id
     * (MANAGER→manager, OFFICER→officer, anything else→member).
     */
    public static String migrateRole(String role) {
        if (role == null) return MEMBER_ID;
        // Locale.ROOT keeps "officer" uppercasing to "OFFICER" under locales with special casing
        // rules, such as Turkish. trim() accepts names with surrounding spaces.
        switch (role.trim().toUpperCase(Locale.ROOT)) {
            case "MANAGER" -> { return MANAGER_ID; }
            case "OFFICER" -> { return OFFICER_ID; }
            default -> { return MEMBER_ID; }
        }
    }
}
