/*
 * Holds every nation's open votes in memory and decides them: referendums and leader elections
 * live in id-keyed maps that share one id counter, revolutions are keyed by nation id so each
 * nation has at most one, and a per-nation Cooldowns record holds the last trigger times. Each
 * operation that checks and then changes these maps runs inside writeLock and re-reads the Nation
 * from the TerritoryManager, so membership and leadership are judged at call time. The periodic
 * sweep resolves and evicts finished votes and returns them, leaving the caller to apply the acts.
 * snapshot and restore carry this state through persistence.
 */
package com.taldator.craftyourpapers.politics;

import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe registry and resolver for a nation's votes: referendums (which may
 * carry a {@link PendingAction}), leader elections, and revolutions.
 *
 * <p>The caller applies any resulting act (e.g. the disband / government change
 * behind a {@link PendingAction}) and calls {@link #stampGovChange} for the
 * cooldown it triggers. Elections and revolutions stamp their own cooldowns here.
 */
public final class PoliticsEngine {
    /**
     * castVote reports an unknown referendum id as CLOSED, the same as a finished or expired one.
     */
    public enum VoteStatus { COUNTED, NOT_FOUND, NOT_MEMBER, CLOSED }
    public enum ElectionOpenStatus { OK, ACTIVE_EXISTS, COOLDOWN, NOT_MEMBER, NO_PERMISSION }
    public enum CandidacyStatus { OK, NOT_FOUND, NOT_MEMBER, CLOSED, ALREADY }
    public enum BallotStatus { COUNTED, NOT_FOUND, NOT_MEMBER, NOT_CANDIDATE, CLOSED }
    /**
     * WON means the initiator's start alone met the support threshold; that revolution is returned
     * but never stored.
     */
    public enum RevolutionStartStatus {
        OK, WON, DISABLED, NOT_MEMBER, IS_LEADER, TOO_SMALL, ACTIVE_EXISTS, COOLDOWN
    }
    /**
     * WON means this supporter tipped the revolution over the threshold, and it has already been
     * removed from the registry.
     */
    public enum RevolutionSupportStatus {
        COUNTED, WON, ALREADY, NOT_MEMBER, IS_LEADER, NO_ACTIVE
    }

    /** Last-trigger timestamps (0 = never) for one nation's rate limits. */
    public record Cooldowns(long govChangeAt, long electionAt, long revolutionAt) {
        /**
         * Zero stamps put the end of each window at the window length after the epoch. With a
         * 24-hour window that is 86,400,000 ms, so for any current time the remaining time clamps
         * to 0.
         */
        static Cooldowns empty() { return new Cooldowns(0L, 0L, 0L); }
    }

    /** Result of one {@link #sweep}: referendums resolved, elections resolved, revolutions won/expired. */
    public record SweepOutcome(
            List<Referendum> passed,
            List<Referendum> failed,
            List<ResolvedElection> elections,
            List<Revolution> wonRevolutions,
            List<Revolution> expiredRevolutions) {

        /**
         * An empty winner means no leader change: no candidates, too few ballots for the quorum,
         * or a tied top score.
         */
        public record ResolvedElection(Election election, Optional<UUID> winner) { }
    }

    private final TerritoryManager manager;
    /**
     * ConcurrentHashMap keeps single reads and writes consistent, but the check-then-insert
     * sequences below span several maps and the Nation, so this lock makes each sequence atomic
     * against the others.
     */
    private final Object writeLock = new Object();
    /**
     * Referendums and elections draw from this one counter, so an id never names both kinds at
     * once.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Referendum> referendums = new ConcurrentHashMap<>();
    private final Map<Integer, Election> elections = new ConcurrentHashMap<>();
    /**
     * Keyed by nation id, which is what limits a nation to one revolution at a time.
     */
    private final Map<UUID, Revolution> revolutions = new ConcurrentHashMap<>();
    /**
     * Each stamp replaces the whole immutable record, copying over the two timestamps it does not
     * change.
     */
    private final Map<UUID, Cooldowns> cooldowns = new ConcurrentHashMap<>();
    /**
     * Volatile so updateSettings can swap it without the lock; each method reads it when it runs,
     * so new values apply from the next call.
     */
    private volatile PoliticsSettings settings = PoliticsSettings.defaults();

    public PoliticsEngine(TerritoryManager manager) {
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    public void updateSettings(PoliticsSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public PoliticsSettings getSettings() { return settings; }

    // ------------------------------------------------------------------
    // Referendums
    // ------------------------------------------------------------------

    /** Opens a referendum; the creator auto-votes yes. Returns null if not a member. */
    public Referendum openReferendum(UUID nationId, UUID creator, String question, PendingAction action, long now) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(creator, "creator");
        Objects.requireNonNull(question, "question");
        synchronized (writeLock) {
            Nation nation = manager.getNation(nationId);
            // A nation that no longer exists is reported the same way as a non-member: null.
            if (nation == null || !nation.isMember(creator)) {
                return null;
            }
            // The id is taken only after the membership check, so rejected attempts do not use up
            // ids.
            int id = nextId.getAndIncrement();
            // The expiry is minutes converted to milliseconds, e.g. 30 minutes gives now +
            // 1,800,000.
            Referendum referendum = new Referendum(id, nationId, creator, question,
                    action, now + settings.referendumMinutes() * 60_000L);
            // The creator's yes vote is recorded before the referendum is put into the map, so
            // other threads never see it without that vote.
            referendum.castVote(creator, true);
            referendums.put(id, referendum);
            return referendum;
        }
    }

    public Referendum getReferendum(int id) { return referendums.get(id); }

    /**
     * Reads without the lock; the sort by id gives creation order because ids only grow.
     */
    public List<Referendum> openReferendums(UUID nationId) {
        List<Referendum> out = new ArrayList<>();
        for (Referendum referendum : referendums.values()) {
            if (referendum.getNationId().equals(nationId)
                    && referendum.getState() == Referendum.State.OPEN) {
                out.add(referendum);
            }
        }
        out.sort((left, right) -> Integer.compare(left.getId(), right.getId()));
        return out;
    }

    public VoteStatus castVote(int id, UUID voter, boolean yes, long now) {
        Objects.requireNonNull(voter, "voter");
        synchronized (writeLock) {
            Referendum referendum = referendums.get(id);
            // A referendum past its expiry but not yet swept is still OPEN in state; the isExpired
            // check refuses late votes in that window.
            if (referendum == null
                    || referendum.getState() != Referendum.State.OPEN
                    || referendum.isExpired(now)) {
                return VoteStatus.CLOSED;
            }
            Nation nation = manager.getNation(referendum.getNationId());
            if (nation == null || !nation.isMember(voter)) {
                return VoteStatus.NOT_MEMBER;
            }
            // A second vote from the same member goes through the same call, so whether it
            // replaces the first is up to Referendum.castVote.
            referendum.castVote(voter, yes);
            return VoteStatus.COUNTED;
        }
    }

    // ------------------------------------------------------------------
    // Elections
    // ------------------------------------------------------------------

    public record ElectionOpenResult(ElectionOpenStatus status, Election election, long cooldownLeftMillis) {}

    public ElectionOpenResult openElection(UUID nationId, UUID caller, long now) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(caller, "caller");
        synchronized (writeLock) {
            Nation nation = manager.getNation(nationId);
            // Checks run in a fixed order: membership, then permission, then an existing election,
            // then cooldown, so a caller sees the first rule they fail.
            if (nation == null || !nation.isMember(caller)) {
                return new ElectionOpenResult(ElectionOpenStatus.NOT_MEMBER, null, 0L);
            }
            // The permission decision depends on the government type, whether the caller is
            // leader, and the value PoliticsService.senior derives from the caller's rank level.
            if (!PoliticsService.can(nation.getGovernment(), nation.isLeader(caller),
                    PoliticsService.senior(nation.getLevelOf(caller)), NationPermission.CALL_ELECTION)) {
                return new ElectionOpenResult(ElectionOpenStatus.NO_PERMISSION, null, 0L);
            }
            // An expired election that sweep has not yet resolved does not count as active here,
            // so a new one may open beside it.
            for (Election election : elections.values()) {
                if (election.getNationId().equals(nationId)
                        && !election.isResolved()
                        && !election.isExpired(now)) {
                    return new ElectionOpenResult(ElectionOpenStatus.ACTIVE_EXISTS, election, 0L);
                }
            }
            // The cooldown is stamped only when sweep resolves an election, so it runs from the
            // end of the last election, not its start.
            long left = electionCooldownLeft(nationId, now);
            if (left > 0L) {
                return new ElectionOpenResult(ElectionOpenStatus.COOLDOWN, null, left);
            }
            int id = nextId.getAndIncrement();
            Election election = new Election(id, nationId, caller, now + settings.electionMinutes() * 60_000L);
            elections.put(id, election);
            return new ElectionOpenResult(ElectionOpenStatus.OK, election, 0L);
        }
    }

    public Election getElection(int id) { return elections.get(id); }

    /**
     * Lock-free read that returns the first unresolved, unexpired election for the nation, or
     * null.
     */
    public Election activeElection(UUID nationId, long now) {
        for (Election election : elections.values()) {
            if (election.getNationId().equals(nationId)
                    && !election.isResolved()
                    && !election.isExpired(now)) {
                return election;
            }
        }
        return null;
    }

    public CandidacyStatus registerCandidacy(int id, UUID candidate, long now) {
        Objects.requireNonNull(candidate, "candidate");
        synchronized (writeLock) {
            Election election = elections.get(id);
            // Unknown ids, resolved elections and expired ones all come back as CLOSED.
            if (election == null || election.isResolved() || election.isExpired(now)) {
                return CandidacyStatus.CLOSED;
            }
            Nation nation = manager.getNation(election.getNationId());
            if (nation == null || !nation.isMember(candidate)) {
                return CandidacyStatus.NOT_MEMBER;
            }
            // Only membership is checked, so any member may stand; the Set rejects a repeat
            // registration as ALREADY.
            return election.addCandidate(candidate) ? CandidacyStatus.OK : CandidacyStatus.ALREADY;
        }
    }

    public BallotStatus castBallot(int id, UUID voter, UUID candidate, long now) {
        Objects.requireNonNull(voter, "voter");
        Objects.requireNonNull(candidate, "candidate");
        synchronized (writeLock) {
            Election election = elections.get(id);
            if (election == null || election.isResolved() || election.isExpired(now)) {
                return BallotStatus.CLOSED;
            }
            Nation nation = manager.getNation(election.getNationId());
            if (nation == null || !nation.isMember(voter)) {
                return BallotStatus.NOT_MEMBER;
            }
            // Ballots may only name registered candidates, which keeps Election.resolve from
            // meeting votes for unknown ids.
            if (!election.getCandidates().contains(candidate)) {
                return BallotStatus.NOT_CANDIDATE;
            }
            // A later ballot from the same voter replaces the earlier one, so each voter counts
            // once.
            election.ballot(voter, candidate);
            return BallotStatus.COUNTED;
        }
    }

    // ------------------------------------------------------------------
    // Revolutions
    // ------------------------------------------------------------------

    public record RevolutionStartResult(RevolutionStartStatus status, Revolution revolution, long cooldownLeftMillis) {}

    public RevolutionStartResult startRevolution(UUID nationId, UUID initiator, long now) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(initiator, "initiator");
        synchronized (writeLock) {
            // The enable switch is checked first, so a disabled feature reports DISABLED before
            // any membership or state checks.
            if (!settings.revolutionEnabled()) {
                return new RevolutionStartResult(RevolutionStartStatus.DISABLED, null, 0L);
            }
            Nation nation = manager.getNation(nationId);
            if (nation == null || !nation.isMember(initiator)) {
                return new RevolutionStartResult(RevolutionStartStatus.NOT_MEMBER, null, 0L);
            }
            if (nation.getLeader().equals(initiator)) {
                return new RevolutionStartResult(RevolutionStartStatus.IS_LEADER, null, 0L);
            }
            // memberCount is compared to the configured minimum, so a nation exactly at the
            // minimum may revolt.
            if (nation.memberCount() < settings.revolutionMinMembers()) {
                return new RevolutionStartResult(RevolutionStartStatus.TOO_SMALL, null, 0L);
            }
            Revolution existing = revolutions.get(nationId);
            // An expired revolution still in the map does not block a new one; the put below
            // overwrites it.
            if (existing != null && !existing.isExpired(now)) {
                return new RevolutionStartResult(RevolutionStartStatus.ACTIVE_EXISTS, existing, 0L);
            }
            // The cooldown is checked after the active check so a running revolution reports
            // ACTIVE_EXISTS rather than COOLDOWN.
            long left = revolutionCooldownLeft(nationId, now);
            if (left > 0L) {
                return new RevolutionStartResult(RevolutionStartStatus.COOLDOWN, null, left);
            }
            Revolution revolution = new Revolution(nationId, initiator, now,
                    now + settings.revolutionMinutes() * 60_000L);
            // A revolution that is already won at start is returned without being stored, and its
            // cooldown is stamped at once.
            if (checkWon(nation, revolution)) {
                stampRevolution(nationId, now);
                return new RevolutionStartResult(RevolutionStartStatus.WON, revolution, 0L);
            }
            revolutions.put(nationId, revolution);
            return new RevolutionStartResult(RevolutionStartStatus.OK, revolution, 0L);
        }
    }

    public Revolution getRevolution(UUID nationId) {
        // ConcurrentHashMap.get throws on a null key, so null is answered here with null.
        return nationId == null ? null : revolutions.get(nationId);
    }

    public record RevolutionSupportResult(RevolutionSupportStatus status, Revolution revolution) {}

    public RevolutionSupportResult supportRevolution(UUID nationId, UUID supporter, long now) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(supporter, "supporter");
        synchronized (writeLock) {
            Revolution revolution = revolutions.get(nationId);
            // Expired but unswept revolutions take no new support.
            if (revolution == null || revolution.isExpired(now)) {
                return new RevolutionSupportResult(RevolutionSupportStatus.NO_ACTIVE, null);
            }
            Nation nation = manager.getNation(nationId);
            if (nation == null || !nation.isMember(supporter)) {
                return new RevolutionSupportResult(RevolutionSupportStatus.NOT_MEMBER, revolution);
            }
            if (nation.getLeader().equals(supporter)) {
                return new RevolutionSupportResult(RevolutionSupportStatus.IS_LEADER, revolution);
            }
            // addSupporter returning false marks a repeat supporter, reported as ALREADY without
            // re-checking the win.
            if (!revolution.addSupporter(supporter)) {
                return new RevolutionSupportResult(RevolutionSupportStatus.ALREADY, revolution);
            }
            // On a win the revolution is removed before returning, so sweep will not report it a
            // second time.
            if (checkWon(nation, revolution)) {
                revolutions.remove(nationId);
                stampRevolution(nationId, now);
                return new RevolutionSupportResult(RevolutionSupportStatus.WON, revolution);
            }
            return new RevolutionSupportResult(RevolutionSupportStatus.COUNTED, revolution);
        }
    }

    public boolean cancelRevolution(UUID nationId, long now) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            // Cancelling nothing returns false and leaves the cooldown alone; a real cancel starts
            // the cooldown just like a win or an expiry.
            if (revolutions.remove(nationId) == null) {
                return false;
            }
            stampRevolution(nationId, now);
            return true;
        }
    }

    /** Whether the revolution has enough support, with fallen/devotion modifiers applied to {@link PoliticsSettings#supportNeededFor}. */
    private boolean checkWon(Nation nation, Revolution revolution) {
        // The base threshold comes from settings for the current size; e.g. needed 10 on a fallen
        // nation becomes (10 + 1) / 2 = 5, and with a faith at devotion 75 or more it then becomes
        // ceil(5 * 1.2) = 6.
        int needed = settings.supportNeededFor(nation.memberCount());
        if (nation.isFallen()) {
            // The max keeps at least one supporter required, e.g. a base of 0 gives (0 + 1) / 2 =
            // 0, raised to 1.
            needed = Math.max(1, (needed + 1) / 2);
        }
        if (nation.getFaithId() != null && nation.getDevotion() >= 75) {
            needed = (int) Math.ceil(needed * 1.2D);
        }
        return revolution.hasWon(nation.memberCount(), needed);
    }

    // ------------------------------------------------------------------
    // Cooldowns
    // ------------------------------------------------------------------

    /** Milliseconds left on the government-change cooldown, or 0 when free. */
    public long govChangeCooldownLeft(UUID nationId, long now) {
        // Same pattern for all three windows: last stamp plus hours times 3,600,000, minus now,
        // floored at 0. E.g. a 24-hour window stamped at T and asked at T + 3,600,000 leaves
        // 82,800,000 ms.
        Cooldowns c = cooldowns.getOrDefault(nationId, Cooldowns.empty());
        long window = settings.govChangeCooldownHours() * 3_600_000L;
        return Math.max(0L, c.govChangeAt() + window - now);
    }

    public long electionCooldownLeft(UUID nationId, long now) {
        Cooldowns c = cooldowns.getOrDefault(nationId, Cooldowns.empty());
        long window = settings.electionCooldownHours() * 3_600_000L;
        return Math.max(0L, c.electionAt() + window - now);
    }

    public long revolutionCooldownLeft(UUID nationId, long now) {
        Cooldowns c = cooldowns.getOrDefault(nationId, Cooldowns.empty());
        long window = settings.revolutionCooldownHours() * 3_600_000L;
        return Math.max(0L, c.revolutionAt() + window - now);
    }

    /** Stamps the government-change cooldown. */
    public void stampGovChange(UUID nationId, long now) {
        // Takes the lock because callers outside this class stamp it after applying a passed
        // government change.
        synchronized (writeLock) {
            Cooldowns c = cooldowns.getOrDefault(nationId, Cooldowns.empty());
            cooldowns.put(nationId, new Cooldowns(now, c.electionAt(), c.revolutionAt()));
        }
    }

    /** Stamps the election cooldown; {@link #sweep} calls this when an election resolves. */
    public void stampElection(UUID nationId, long now) {
        // Also called by sweep while the lock is held; Java monitors are reentrant, so this does
        // not block.
        synchronized (writeLock) {
            Cooldowns c = cooldowns.getOrDefault(nationId, Cooldowns.empty());
            cooldowns.put(nationId, new Cooldowns(c.govChangeAt(), now, c.revolutionAt()));
        }
    }

    /**
     * No lock of its own: it is only called from blocks that already hold writeLock.
     */
    private void stampRevolution(UUID nationId, long now) {
        Cooldowns c = cooldowns.getOrDefault(nationId, Cooldowns.empty());
        cooldowns.put(nationId, new Cooldowns(c.govChangeAt(), c.electionAt(), now));
    }

    // ------------------------------------------------------------------
    // Resolution
    // ------------------------------------------------------------------

    /** Resolves every expired referendum and election and every won or expired revolution, evicting them. */
    public SweepOutcome sweep(long now) {
        synchronized (writeLock) {
            List<Referendum> passed = new ArrayList<>();
            List<Referendum> failed = new ArrayList<>();
            // Each loop iterates a copy of the values so entries can be removed from the live map
            // during the pass.
            for (Referendum referendum : new ArrayList<>(referendums.values())) {
                if (referendum.getState() != Referendum.State.OPEN || !referendum.isExpired(now)) {
                    continue;
                }
                Nation nation = manager.getNation(referendum.getNationId());
                int totalMembers = nation == null ? 0 : nation.memberCount();
                // A referendum whose nation is gone is dropped without appearing in passed or
                // failed.
                if (nation == null) {
                    referendums.remove(referendum.getId());
                    continue;
                }
                // Quorum is derived from the current member count, so joins and leaves during the
                // vote change the bar.
                Referendum.State outcome = referendum.resolve(totalMembers,
                        settings.quorumFor(totalMembers));
                if (outcome == Referendum.State.PASSED) {
                    passed.add(referendum);
                } else {
                    failed.add(referendum);
                }
                referendums.remove(referendum.getId());
            }
            List<SweepOutcome.ResolvedElection> resolvedElections = new ArrayList<>();
            for (Election election : new ArrayList<>(elections.values())) {
                if (election.isResolved() || !election.isExpired(now)) {
                    continue;
                }
                Nation nation = manager.getNation(election.getNationId());
                if (nation == null) {
                    elections.remove(election.getId());
                    continue;
                }
                Optional<UUID> winner = election.resolve(nation.memberCount(),
                        settings.quorumFor(nation.memberCount()));
                resolvedElections.add(new SweepOutcome.ResolvedElection(election, winner));
                elections.remove(election.getId());
                // The election cooldown starts whether or not a winner emerged.
                stampElection(election.getNationId(), now);
            }
            List<Revolution> won = new ArrayList<>();
            List<Revolution> expired = new ArrayList<>();
            // Revolutions are rechecked on every sweep, not only at expiry, because a shrinking
            // nation or a change in fallen or devotion status can lower the threshold after the
            // last support.
            for (Revolution revolution : new ArrayList<>(revolutions.values())) {
                Nation nation = manager.getNation(revolution.getNationId());
                if (nation == null) {
                    revolutions.remove(revolution.getNationId());
                    continue;
                }
                // A win is checked before expiry, so a revolution that meets the threshold on its
                // final sweep is reported won.
                if (checkWon(nation, revolution)) {
                    won.add(revolution);
                    revolutions.remove(revolution.getNationId());
                    stampRevolution(revolution.getNationId(), now);
                } else if (revolution.isExpired(now)) {
                    expired.add(revolution);
                    revolutions.remove(revolution.getNationId());
                    // Expired revolutions also start the cooldown.
                    stampRevolution(revolution.getNationId(), now);
                }
            }
            return new SweepOutcome(passed, failed, resolvedElections, won, expired);
        }
    }

    // ------------------------------------------------------------------
    // Maintenance / persistence
    // ------------------------------------------------------------------

    public void clearNation(UUID nationId) {
        // Removing the cooldown entry as well means a later nation with the same id starts with no
        // cooldowns.
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            referendums.values().removeIf(r -> nationId.equals(r.getNationId()));
            elections.values().removeIf(e -> nationId.equals(e.getNationId()));
            revolutions.remove(nationId);
            cooldowns.remove(nationId);
        }
    }

    public PoliticsSnapshot snapshot() {
        synchronized (writeLock) {
            // The lists and map are new containers, but the referendums, elections and revolutions
            // in them are the same objects the engine keeps changing.
            return new PoliticsSnapshot(
                    nextId.get(),
                    new ArrayList<>(referendums.values()),
                    new ArrayList<>(elections.values()),
                    new ArrayList<>(revolutions.values()),
                    Map.copyOf(cooldowns));
        }
    }

    public void restore(int nextIdValue, List<Referendum> loadedReferendums,
                        List<Election> loadedElections, List<Revolution> loadedRevolutions,
                        Map<UUID, Cooldowns> loadedCooldowns) {
        synchronized (writeLock) {
            // Existing state is discarded entirely before loading, so restore replaces rather than
            // merges.
            referendums.clear();
            elections.clear();
            revolutions.clear();
            cooldowns.clear();
            // The counter never drops below 1, even for a zero or negative stored value.
            nextId.set(Math.max(1, nextIdValue));
            for (Referendum referendum : loadedReferendums) {
                // Only open referendums of nations that still exist are kept; finished ones were
                // already reported by an earlier sweep.
                if (manager.getNation(referendum.getNationId()) != null
                        && referendum.getState() == Referendum.State.OPEN) {
                    referendums.put(referendum.getId(), referendum);
                }
            }
            for (Election election : loadedElections) {
                if (manager.getNation(election.getNationId()) != null && !election.isResolved()) {
                    elections.put(election.getId(), election);
                }
            }
            // Revolutions are reloaded even if already expired; the next sweep reports and removes
            // those.
            for (Revolution revolution : loadedRevolutions) {
                if (manager.getNation(revolution.getNationId()) != null) {
                    revolutions.put(revolution.getNationId(), revolution);
                }
            }
            // Cooldowns are loaded for every stored nation id, without checking that the nation
            // still exists.
            cooldowns.putAll(loadedCooldowns);
        }
    }

    /**
     * Holds exactly the state restore accepts, in the same order as its parameters.
     */
    public record PoliticsSnapshot(
            int nextId,
            List<Referendum> referendums,
            List<Election> elections,
            List<Revolution> revolutions,
            Map<UUID, Cooldowns> cooldowns) {
    }
}
