package com.taldator.craftyourpapers.politics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * An election to pick a nation's leader. Members register as candidates and
 * cast one ballot each; a voter may switch it while the election is open.
 *
 * <p>The leader role is a single-player slot, so an election with a tied top
 * score resolves to "no change" rather than picking one of the tied candidates.
 */
public final class Election {
    private final int id;
    private final UUID nationId;
    private final UUID caller;
    private final Set<UUID> candidates = new LinkedHashSet<>();
    /**
     * Keyed by voter, so each voter holds at most one ballot and a new one replaces the old.
     */
    private final Map<UUID, UUID> ballots = new LinkedHashMap<>();
    private final long expiresAt;
    private boolean resolved;

    public Election(int id, UUID nationId, UUID caller, long expiresAt) {
        this.id = id;
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.caller = Objects.requireNonNull(caller, "caller");
        this.expiresAt = expiresAt;
    }

    public int getId() { return id; }

    public UUID getNationId() { return nationId; }

    public UUID getCaller() { return caller; }

    public long getExpiresAt() { return expiresAt; }

    public boolean isResolved() { return resolved; }

    public Set<UUID> getCandidates() { return Collections.unmodifiableSet(candidates); }

    public Map<UUID, UUID> getBallots() { return Collections.unmodifiableMap(ballots); }

    public boolean addCandidate(UUID candidate) {
        return candidates.add(Objects.requireNonNull(candidate, "candidate"));
    }

    /**
     * Drops a candidate along with any ballots cast for them, so the tally
     * does not count votes for someone who is no longer standing.
     */
    public boolean removeCandidate(UUID candidate) {
        if (!candidates.remove(candidate)) return false;
        // This removes entries from the map through its values view. Those voters are left with no
        // ballot and can vote again.
        ballots.values().removeIf(candidate::equals);
        return true;
    }

    /**
     * Casts (or switches) a vote. Callers are expected to check that the voter
     * is a member and that the candidate is registered before calling.
     */
    public void ballot(UUID voter, UUID candidate) {
        ballots.put(Objects.requireNonNull(voter, "voter"),
                Objects.requireNonNull(candidate, "candidate"));
    }

    public boolean isExpired(long now) {
        // Expiry is inclusive: at now == expiresAt the election already counts as expired.
        return now >= expiresAt;
    }

    /**
     * Resolves the election. Returns the elected leader, or empty when there
     * are no candidates, turnout is below {@code quorum}, or the top score is
     * tied. Marks the election resolved either way so it cannot run twice.
     */
    public Optional<UUID> resolve(int memberCount, int quorum) {
        // The resolved flag is set before any early return, so an empty result still closes the
        // election against further ballots.
        resolved = true;
        // The quorum is floored at 1, so a zero or negative quorum still needs at least one
        // ballot. For example, quorum 0 with no ballots gives empty.
        if (candidates.isEmpty() || ballots.size() < Math.max(1, quorum)) {
            return Optional.empty();
        }
        Map<UUID, Integer> tally = new LinkedHashMap<>();
        for (UUID candidate : candidates) {
            tally.put(candidate, 0);
        }
        for (UUID voted : ballots.values()) {
            // computeIfPresent skips ballots naming someone not in the candidate set, so a
            // ballot() that bypassed the candidate check adds nothing to the tally.
            tally.computeIfPresent(voted, (k, v) -> v + 1);
        }
        // Find top score and whether it is uniquely held.
        UUID top = null;
        // Starting at -1 lets a candidate with zero votes become top. This means all-zero scores
        // on two or more candidates count as a tie.
        int topScore = -1;
        boolean tie = false;
        for (Map.Entry<UUID, Integer> e : tally.entrySet()) {
            if (e.getValue() > topScore) {
                topScore = e.getValue();
                top = e.getKey();
                // A strictly higher score clears any earlier tie. For example, scores 2, 2, 5
                // elect the third candidate, while 5, 2, 5 give empty.
                tie = false;
            } else if (e.getValue() == topScore) {
                tie = true;
            }
        }
        return tie ? Optional.empty() : Optional.ofNullable(top);
    }
}
