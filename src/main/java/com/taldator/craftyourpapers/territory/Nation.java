package com.taldator.craftyourpapers.territory;

import com.taldator.craftyourpapers.politics.Government;
import com.taldator.craftyourpapers.politics.Ideology;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.ranks.RankSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A nation: a named polity with a single leader, a {@link RankSet} of membership
 * ranks, and a capital {@linkplain ChunkKey chunk}.
 *
 * <p>The leader is <strong>not</strong> an entry in the member map — they always
 * outrank every rank. Membership queries treat the leader as a member of the nation.</p>
 *
 * <p>{@link #getAllMemberIds()} returns the leader first, then the ranked members.</p>
 */
public final class Nation {

    private final UUID id;
    private final String name;
    private UUID leader;
    private final RankSet ranks;

    private ChunkKey capital;
    private final long createdAt;
    private Government government = Government.ABSOLUTE;
    private final NationFlags flags = new NationFlags();
    private volatile String color;
    private volatile boolean fallen;

    // Defaults to NONE.
    private Ideology ideology = Ideology.NONE;
    private UUID faithId; // null unless the nation follows a religion

    // Religious devotion, clamped to 0..100.
    private int devotion;
    // Epoch millis of the last ideology change; 0 = never.
    private long ideologyChangedAt;

    /**
     * The leader is not added to the rank set. Ranks start from the nation defaults, with
     * government ABSOLUTE, ideology NONE, colour GOLD and devotion 0.
     */
    public Nation(UUID id, String name, UUID leader, ChunkKey capital, long createdAt) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = Objects.requireNonNull(name, "name");
        this.leader = Objects.requireNonNull(leader, "leader");
        this.capital = Objects.requireNonNull(capital, "capital");
        this.createdAt = createdAt;
        this.ranks = RankSet.withNationDefaults();
        this.color = "GOLD"; // default colour; changeable via the setter
    }

    /**
     * Defensive snapshot: decouples this instance from its source so the copy never
     * aliases the source's mutable state. The copy keeps the source's {@link #getId() id}.
     */
    public Nation(Nation source) {
        this.id = source.id;
        this.name = source.name;
        this.leader = source.leader;
        this.capital = source.capital;
        this.createdAt = source.createdAt;
        this.government = source.government;
        this.ranks = new RankSet(source.ranks);
        this.color = source.color == null ? "GOLD" : source.color;
        this.fallen = source.fallen;
        this.ideology = source.ideology == null ? Ideology.NONE : source.ideology;
        this.faithId = source.faithId;
        this.devotion = source.devotion;
        this.ideologyChangedAt = source.ideologyChangedAt;
        this.flags.setDenyHostile(source.flags.getDenyHostile());
        this.flags.setFlagBanner(source.flags.getFlagBanner());
        this.flags.setArmyBanner(source.flags.getArmyBanner());
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getLeader() {
        return leader;
    }

    public ChunkKey getCapital() {
        return capital;
    }

    public void setCapital(ChunkKey capital) {
        this.capital = Objects.requireNonNull(capital, "capital");
    }

    /** Epoch millis of founding. */
    public long getCreatedAt() {
        return createdAt;
    }

    /** The government form. Never null. */
    public Government getGovernment() {
        return government;
    }

    /** Sets the government form. */
    public void setGovernment(Government government) {
        this.government = Objects.requireNonNull(government, "government");
    }

    /** This nation's flags. Mutable. */
    public NationFlags getFlags() {
        return flags;
    }

    /** The nation's colour name. */
    public String getColor() {
        String current = color;
        return current == null ? "GOLD" : current;
    }

    /** Sets the colour name. */
    public void setColor(String color) {
        this.color = Objects.requireNonNull(color, "color");
    }

    /** True once this nation has fallen. */
    public boolean isFallen() {
        return fallen;
    }

    /** Marks/clears the fallen state. */
    public void setFallen(boolean fallen) {
        this.fallen = fallen;
    }

    /** This nation's ideology, never null; NONE means unset. */
    public Ideology getIdeology() {
        Ideology current = ideology;
        return current == null ? Ideology.NONE : current;
    }

    /** Sets the ideology. */
    public void setIdeology(Ideology ideology) {
        this.ideology = Objects.requireNonNull(ideology, "ideology");
    }

    /** Epoch millis of the last ideology change, or 0 if never. */
    public long getIdeologyChangedAt() {
        return ideologyChangedAt;
    }

    /** Sets the last-ideology-change timestamp. */
    public void setIdeologyChangedAt(long ideologyChangedAt) {
        this.ideologyChangedAt = ideologyChangedAt;
    }

    /** The religion this nation follows, or null for none. */
    public UUID getFaithId() {
        return faithId;
    }

    /** Sets the adopted religion (null = none). */
    public void setFaithId(UUID faithId) {
        this.faithId = faithId;
    }

    /** Religious devotion, 0..100. */
    public int getDevotion() {
        // Clamped on read as well as on write.
        return Math.min(100, Math.max(0, devotion));
    }

    /** Sets religious devotion (clamped to 0..100). */
    public void setDevotion(int devotion) {
        this.devotion = Math.min(100, Math.max(0, devotion));
    }

    public RankSet getRanks() {
        return ranks;
    }

    /** True if {@code playerId} is this nation's leader or any rank member. */
    public boolean isMember(UUID playerId) {
        // A null id is never a member.
        return playerId != null && (leader.equals(playerId) || ranks.isMember(playerId));
    }

    /** True if {@code playerId} is this nation's leader. */
    public boolean isLeader(UUID playerId) {
        // A null id returns false.
        return leader.equals(playerId);
    }

    /**
     * The membership rank of {@code playerId}, looked up dynamically; {@code null}
     * for the leader (the leader is not a ranked member) or a null id.
     */
    public Rank getRankOf(UUID playerId) {
        if (playerId == null || leader.equals(playerId)) {
            return null;
        }
        return ranks.getRankOf(playerId);
    }

    /**
     * The effective authority level of {@code playerId}: 100 for the leader, the
     * rank set's level otherwise, {@code 0} for a null id.
     */
    public int getLevelOf(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        if (leader.equals(playerId)) {
            // The leader gets a fixed 100, whatever levels the ranks define.
            return RankSet.LEADER_LEVEL;
        }
        return ranks.levelOf(playerId);
    }

    /**
     * True if {@code playerId} holds {@code permission}: the leader always does,
     * anyone else does iff the rank set grants it.
     */
    public boolean hasPermission(UUID playerId, String permission) {
        if (playerId == null) {
            return false;
        }
        if (leader.equals(playerId)) {
            return true;
        }
        return ranks.hasPermission(playerId, permission);
    }

    /** Enum-keyed overload delegating to the {@link #hasPermission(UUID, String)} semantics via the enum name. */
    public boolean hasPermission(UUID playerId, NationPermission permission) {
        // A null permission is never granted, even to the leader.
        return permission != null && hasPermission(playerId, permission.name());
    }

    /** Number of members including the leader. */
    public int memberCount() {
        // For example, 3 ranked members plus the leader gives 4.
        return 1 + ranks.memberCount();
    }

    /**
     * Adds {@code playerId} with the {@code member} rank, or the lowest-level rank
     * if no {@code member} rank exists. Returns {@code false} if they are already the
     * leader or an existing member, or if no rank could be assigned.
     */
    public boolean addMember(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // A null id is rejected above, and no player ends up both leader and ranked.
        if (leader.equals(playerId) || ranks.isMember(playerId)) {
            return false;
        }
        // If the rank set has been customized and "member" is gone, fall back to the lowest rank.
        String fallback = ranks.getRank("member") != null ? "member"
                : ranks.getRanks().stream().min((a, b) -> Integer.compare(a.getLevel(), b.getLevel()))
                .map(Rank::getId).orElse(null);
        // With an empty rank set there is no fallback, so the player is not added.
        return fallback != null && ranks.assign(playerId, fallback);
    }

    /**
     * Removes {@code playerId} from this nation's ranks. Returns {@code false} if they
     * are not a ranked member; the leader must transfer leadership first via
     * {@link #transferLeadership(UUID)}.
     */
    public boolean removeMember(UUID playerId) {
        // The leader holds no rank entry, so passing the leader returns false and changes nothing.
        return ranks.unassign(playerId);
    }

    /** All member IDs: the leader first, then each ranked member. */
    public List<UUID> getAllMemberIds() {
        // The leader is always at index 0, and ranked members follow in the rank set's key order.
        List<UUID> all = new ArrayList<>(1 + ranks.memberCount());
        all.add(leader);
        all.addAll(ranks.getMembers().keySet());
        return all;
    }

    /**
     * Transfers leadership: {@code newLeader} (who must be an existing member)
     * becomes the leader and that ranked slot is vacated; the previous leader is
     * assigned {@code officer}, or the first available rank if no {@code officer}
     * rank exists (left unranked if there are no ranks).
     *
     * @throws IllegalArgumentException if {@code newLeader} is not a member
     */
    public void transferLeadership(UUID newLeader) {
        Objects.requireNonNull(newLeader, "newLeader");
        // The current leader is not a ranked member, so naming them throws here.
        if (!ranks.isMember(newLeader)) {
            throw new IllegalArgumentException("New leader is not a member");
        }
        UUID previousLeader = leader;
        // Unassigning before swapping keeps the new leader out of the rank set, so memberCount and
        // getAllMemberIds never count them twice.
        ranks.unassign(newLeader); // vacate the slot; the new leader is not a ranked member
        leader = newLeader;
        // Demote the old leader to a real rank if one exists, else leave them unranked.
        String fallback = ranks.getRank("officer") != null ? "officer"
                : ranks.getRanks().stream().findFirst().map(Rank::getId).orElse(null);
        if (fallback != null) {
            ranks.assign(previousLeader, fallback);
        }
    }
}
