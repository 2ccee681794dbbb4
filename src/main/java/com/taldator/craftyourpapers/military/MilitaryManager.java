/*
 * Keeps a nation's military state in memory (guards, divisions, patrol paths, chunk occupations
 * and pending training sessions) in five concurrent maps keyed by id or chunk. Every change runs
 * under one lock object, while lookups read the maps without it. Nation existence and member
 * counts come from the territory manager, and a pluggable ideology lookup scales guard cap,
 * training time, attack and defense. Each mutation sets a dirty flag; snapshot copies the state
 * and clears the flag for saving, and restore replaces every map from loaded lists. Time and
 * chance come from the caller, who passes the current time, the random roll for training and the
 * presence and might for each occupation tick.
 */
package com.taldator.craftyourpapers.military;

import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Logic-only military registry: guards, divisions, patrol paths, territorial
 * occupations and a background training queue.
 *
 * <p>Mutations are serialized under {@link #writeLock} while reads operate on
 * the concurrent maps directly.
 */
public final class MilitaryManager {

    /** Training intensity: levels gained vs. probability of losing the guard. */
    public enum TrainIntensity {
        /**
         * Each constant carries the levels a guard gains when it survives; the death risk per
         * intensity is read from settings in completeTraining, and LIGHT has none.
         */
        LIGHT(1), NORMAL(2), INTENSE(3);

        private final int levels;

        TrainIntensity(int levels) {
            this.levels = levels;
        }

        public int levels() {
            return levels;
        }

        /** Parses case-insensitively; returns null when invalid. */
        public static TrainIntensity parse(String raw) {
            if (raw == null) {
                return null;
            }
            try {
                // Trimming and upper-casing with the ROOT locale lets " intense " and "Intense"
                // both map to INTENSE whatever the JVM's default locale; any other text makes
                // valueOf throw, which is turned into null here.
                return TrainIntensity.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /** Outcome of attempting to start a training assignment. */
    public enum TrainStatus { OK, NOT_FOUND, ALREADY, NO_PERMISSION }

    /** Resolution of a finished training assignment. */
    public record TrainingResult(UUID guardId, TrainIntensity intensity, boolean survived, int levels) {
    }

    /** Result of one occupation progress tick. */
    public record OccupyTick(double progress, boolean occupiedNow, boolean freed) {
    }

    /** An active training assignment. */
    public record TrainingSession(UUID guardId, TrainIntensity intensity, long endsAt) {
    }

    /**
     * Source of nation lookups; a nation it cannot resolve blocks recruiting, division and patrol
     * creation, and gets a cap and might of 0.
     */
    private final TerritoryManager territory;
    private final Map<UUID, Guard> guards = new ConcurrentHashMap<>();
    private final Map<UUID, Division> divisions = new ConcurrentHashMap<>();
    private final Map<UUID, PatrolPath> patrols = new ConcurrentHashMap<>();
    /**
     * Keyed by chunk, so a chunk holds at most one occupation at a time.
     */
    private final Map<ChunkKey, Occupation> occupations = new ConcurrentHashMap<>();
    /**
     * Keyed by guard id, which is how the one-session-per-guard rule is kept.
     */
    private final Map<UUID, TrainingSession> trainings = new ConcurrentHashMap<>();
    /**
     * Taken by every mutating method; being an intrinsic monitor it is reentrant, so
     * completeTraining can call dismiss while already holding it.
     */
    private final Object writeLock = new Object();
    /**
     * Set by each mutation and by markDirty, cleared only by snapshot and restore; it tells the
     * save side whether anything changed since the last copy.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Volatile so a swap by updateSettings is seen by readers without locking; methods read it on
     * each call, so new values apply from the next recruit, tick or training.
     */
    private volatile MilitarySettings settings = MilitarySettings.defaults();

    /** Resolves a nation's ideology name. */
    private volatile Function<UUID, String> ideologyOf = nationId -> "NONE";
    /**
     * Counter behind guard names (#1, #2, ...); touched only under writeLock, and carried through
     * snapshot and restore so names keep rising after a reload.
     */
    private int guardSerial;

    public MilitaryManager(TerritoryManager territory) {
        this.territory = Objects.requireNonNull(territory, "territory");
    }

    public void updateSettings(MilitarySettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /** Wires the ideology lookup. */
    public void setIdeologyProvider(Function<UUID, String> provider) {
        this.ideologyOf = Objects.requireNonNull(provider, "provider");
    }

    private String ideology(UUID nationId) {
        try {
            // A provider that throws or returns null is treated as NONE, so every multiplier falls
            // back to 1.0 instead of breaking cap or combat math.
            String result = ideologyOf.apply(nationId);
            return result == null ? "NONE" : result;
        } catch (RuntimeException ignored) {
            return "NONE";
        }
    }

    /** MILITARIST: +50% guard cap. */
    public double capMultiplier(UUID nationId) {
        return "MILITARIST".equals(ideology(nationId)) ? 1.5D : 1.0D;
    }

    /** MILITARIST: training completes 25% faster. */
    public double trainingTimeMultiplier(UUID nationId) {
        // Only returned to callers; startTraining uses the minutes it is given as they are.
        return "MILITARIST".equals(ideology(nationId)) ? 0.75D : 1.0D;
    }

    /** IMPERIALIST: +25% attack force. */
    public double attackMultiplier(UUID nationId) {
        // Like defenseMultiplier, this is returned for the caller's combat math; applyTick takes
        // might and weight already computed and applies neither multiplier itself.
        return "IMPERIALIST".equals(ideology(nationId)) ? 1.25D : 1.0D;
    }

    /** ISOLATIONIST: +33% defense. */
    public double defenseMultiplier(UUID nationId) {
        return "ISOLATIONIST".equals(ideology(nationId)) ? 1.33D : 1.0D;
    }

    public MilitarySettings getSettings() {
        return settings;
    }

    public boolean isDirty() {
        return this.dirty.get();
    }

    /** Marks a change made straight on a guard, division, patrol or occupation, so the next save writes it. */
    public void markDirty() {
        this.dirty.set(true);
    }

    // --- guards -------------------------------------------------------------

    /**
     * Effective guard cap for a nation: floor(members × guardsPerMember ×
     * ideology multiplier), at least 1.
     */
    public int cap(UUID nationId) {
        // A null or unknown nation yields 0 rather than the minimum of 1.
        Nation nation = nationId == null ? null : this.territory.getNation(nationId);
        if (nation == null) {
            return 0;
        }
        // Example: 7 members with guardsPerMember 0.5 under MILITARIST gives floor(7 × 0.5 × 1.5)
        // = floor(5.25) = 5; a nation whose product falls below 1 still gets 1.
        return Math.max(1, (int) Math.floor(
                nation.memberCount() * this.settings.guardsPerMember()
                        * capMultiplier(nationId)));
    }

    /** Live guard count of a nation. */
    public int countGuards(UUID nationId) {
        // Linear scan over all guards; guards carry their nation id and there is no per-nation
        // index to keep in step.
        int count = 0;
        for (Guard guard : this.guards.values()) {
            if (guard.getNationId().equals(nationId)) {
                count++;
            }
        }
        return count;
    }

    /** Recruits a guard for the nation when under cap; null when at cap. */
    public Guard recruit(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (this.writeLock) {
            // Count and cap are checked while holding the lock that every insert also takes, so
            // two concurrent recruits cannot both pass the check and exceed the cap.
            if (this.territory.getNation(nationId) == null
                    || countGuards(nationId) >= cap(nationId)) {
                return null;
            }
            // The name uses the pre-incremented serial, so the first guard is #1, and a number is
            // not handed out again after a dismissal.
            Guard guard = new Guard(UUID.randomUUID(), nationId,
                    "#" + (++this.guardSerial));
            Nation nation = this.territory.getNation(nationId);
            if (nation != null) {
                // New guards start posted at the nation's capital.
                guard.setPost(nation.getCapital());
            }
            this.guards.put(guard.getId(), guard);
            this.dirty.set(true);
            return guard;
        }
    }

    /** Recruits ignoring the cap. */
    public Guard forceRecruit(UUID nationId) {
        // Same steps as recruit without the cap check; the nation must still exist, otherwise null
        // is returned.
        Objects.requireNonNull(nationId, "nationId");
        synchronized (this.writeLock) {
            if (this.territory.getNation(nationId) == null) {
                return null;
            }
            Guard guard = new Guard(UUID.randomUUID(), nationId,
                    "#" + (++this.guardSerial));
            Nation nation = this.territory.getNation(nationId);
            if (nation != null) {
                guard.setPost(nation.getCapital());
            }
            this.guards.put(guard.getId(), guard);
            this.dirty.set(true);
            return guard;
        }
    }

    /** Permanently removes a guard; cascades out of divisions and trainings. */
    public Guard dismiss(UUID guardId) {
        Objects.requireNonNull(guardId, "guardId");
        synchronized (this.writeLock) {
            // Removing from the map first makes a second dismiss of the same id return null and
            // change nothing.
            Guard removed = this.guards.remove(guardId);
            if (removed == null) {
                return null;
            }
            // Every division is scanned rather than only the guard's own, and one that had this
            // guard as sergeant is left with no sergeant.
            for (Division division : this.divisions.values()) {
                division.removeGuard(guardId);
                if (guardId.equals(division.getSergeantGuard())) {
                    division.setSergeantGuard(null);
                }
            }
            // Its pending session goes too, so dueTrainings never lists a session for a dismissed
            // guard.
            this.trainings.remove(guardId);
            this.dirty.set(true);
            return removed;
        }
    }

    public Guard getGuard(UUID guardId) {
        return guardId == null ? null : this.guards.get(guardId);
    }

    /** Guards of a nation, sorted by name. */
    public List<Guard> guardsOf(UUID nationId) {
        List<Guard> result = new ArrayList<>();
        if (nationId == null) {
            return result;
        }
        for (Guard guard : this.guards.values()) {
            if (guard.getNationId().equals(nationId)) {
                result.add(guard);
            }
        }
        // Case-insensitive order, so "alpha" sorts before "Bravo".
        result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return result;
    }

    /** Every registered guard. */
    public List<Guard> allGuards() {
        // A new list, so callers can iterate while the map changes; the Guard objects in it are
        // the ones held here.
        return new ArrayList<>(this.guards.values());
    }

    /** Every registered division. */
    public List<Division> allDivisions() {
        return new ArrayList<>(this.divisions.values());
    }

    /** Every registered occupation. */
    public List<Occupation> allOccupations() {
        return new ArrayList<>(this.occupations.values());
    }

    /** Adds loyalty to a guard; returns the new total or -1. */
    public int addLoyalty(UUID guardId, int delta) {
        Objects.requireNonNull(guardId, "guardId");
        synchronized (this.writeLock) {
            Guard guard = this.guards.get(guardId);
            if (guard == null) {
                return -1;
            }
            // Delta may be negative; the result is read back from the guard rather than returned
            // as the computed sum.
            guard.setLoyalty(guard.getLoyalty() + delta);
            this.dirty.set(true);
            return guard.getLoyalty();
        }
    }

    /** The guard bound to a spawned body, when any. */
    public Guard findGuardByEntity(UUID entityId) {
        if (entityId == null) {
            return null;
        }
        // Argument-first equals means guards with no bound body (null entity id) are simply
        // skipped.
        for (Guard guard : this.guards.values()) {
            if (entityId.equals(guard.getEntityId())) {
                return guard;
            }
        }
        return null;
    }

    // --- might --------------------------------------------------------------

    /** Nation might: members + Σ guard weights. */
    public int might(UUID nationId) {
        Nation nation = nationId == null ? null : this.territory.getNation(nationId);
        if (nation == null) {
            return 0;
        }
        // Example: 4 members plus two guards of weight 3 and 5 give might 12.
        int total = nation.memberCount();
        for (Guard guard : this.guards.values()) {
            if (guard.getNationId().equals(nationId)) {
                total += guard.weight();
            }
        }
        return total;
    }

    // --- divisions ----------------------------------------------------------

    /** Creates a unique-per-nation division; null on invalid input. */
    public Division createDivision(UUID nationId, String name) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (this.writeLock) {
            // Short-circuiting means a null name only throws once the nation has been found; with
            // an unknown nation the call just returns null.
            if (this.territory.getNation(nationId) == null
                    || !TerritoryManager.isValidName(Objects.requireNonNull(name, "name"))) {
                return null;
            }
            // Names are unique per nation ignoring case; two nations may each have a division of
            // the same name.
            for (Division division : this.divisions.values()) {
                if (division.getNationId().equals(nationId)
                        && division.getName().equalsIgnoreCase(name)) {
                    return null;
                }
            }
            Division division = new Division(UUID.randomUUID(), nationId, name);
            this.divisions.put(division.getId(), division);
            this.dirty.set(true);
            return division;
        }
    }

    /** Deletes a division and unassigns its guards. */
    public boolean deleteDivision(UUID divisionId) {
        Objects.requireNonNull(divisionId, "divisionId");
        synchronized (this.writeLock) {
            Division removed = this.divisions.remove(divisionId);
            if (removed == null) {
                return false;
            }
            // Guards listed in the deleted division lose their division id; ids whose guard no
            // longer exists are skipped.
            for (UUID guardId : removed.getGuards()) {
                Guard guard = this.guards.get(guardId);
                if (guard != null) {
                    guard.setDivisionId(null);
                }
            }
            this.dirty.set(true);
            return true;
        }
    }

    public Division getDivision(UUID divisionId) {
        return divisionId == null ? null : this.divisions.get(divisionId);
    }

    public Division getDivisionOfNation(UUID nationId, String name) {
        // Null arguments return null instead of throwing; createDivision keeps names unique per
        // nation, so at most one division can match.
        if (nationId == null || name == null) {
            return null;
        }
        for (Division division : this.divisions.values()) {
            if (division.getNationId().equals(nationId)
                    && division.getName().equalsIgnoreCase(name)) {
                return division;
            }
        }
        return null;
    }

    public List<Division> divisionsOf(UUID nationId) {
        List<Division> result = new ArrayList<>();
        if (nationId == null) {
            return result;
        }
        for (Division division : this.divisions.values()) {
            if (division.getNationId().equals(nationId)) {
                result.add(division);
            }
        }
        result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return result;
    }

    /**
     * Assigns a same-country guard to a division (moves it when already in
     * another one of the nation).
     */
    public boolean assignGuard(UUID divisionId, UUID guardId) {
        Objects.requireNonNull(divisionId, "divisionId");
        Objects.requireNonNull(guardId, "guardId");
        synchronized (this.writeLock) {
            Division division = this.divisions.get(divisionId);
            Guard guard = this.guards.get(guardId);
            // Assignment across nations is refused.
            if (division == null || guard == null
                    || !guard.getNationId().equals(division.getNationId())) {
                return false;
            }
            // The guard is removed from every division before being added, so it is listed in at
            // most one; assigning it to its current division just re-adds it there.
            for (Division other : this.divisions.values()) {
                other.removeGuard(guardId);
            }
            division.addGuard(guardId);
            guard.setDivisionId(divisionId);
            this.dirty.set(true);
            return true;
        }
    }

    /** Removes a guard from its current division. */
    public boolean unassignGuard(UUID guardId) {
        Objects.requireNonNull(guardId, "guardId");
        synchronized (this.writeLock) {
            Guard guard = this.guards.get(guardId);
            if (guard == null || guard.getDivisionId() == null) {
                return false;
            }
            // The guard's division id may point at a division that is already gone; then only the
            // guard side is cleared.
            Division division = this.divisions.get(guard.getDivisionId());
            if (division != null) {
                division.removeGuard(guardId);
            }
            guard.setDivisionId(null);
            this.dirty.set(true);
            return true;
        }
    }

    /** Sets a division's standing order. */
    public void setOrder(UUID divisionId, Division.Order order) {
        Objects.requireNonNull(divisionId, "divisionId");
        Objects.requireNonNull(order, "order");
        synchronized (this.writeLock) {
            Division division = this.divisions.get(divisionId);
            // An unknown division id is ignored silently and does not mark the state dirty.
            if (division != null) {
                division.setOrder(order);
                this.dirty.set(true);
            }
        }
    }

    /** Advances a patrolling division to the next waypoint (cyclic). */
    public int advancePatrol(UUID divisionId, int points) {
        synchronized (this.writeLock) {
            Division division = this.divisions.get(divisionId);
            if (division == null || points <= 0) {
                return 0;
            }
            // The waypoint count comes from the caller. Example: index 2 with 3 points wraps to 0;
            // a count of 0 or less changes nothing and returns 0.
            int next = (division.getPatrolIndex() + 1) % points;
            division.setPatrolIndex(next);
            this.dirty.set(true);
            return next;
        }
    }

    // --- patrol paths -------------------------------------------------------

    public PatrolPath createPatrol(UUID nationId, String name) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (this.writeLock) {
            if (this.territory.getNation(nationId) == null
                    || !TerritoryManager.isValidName(Objects.requireNonNull(name, "name"))) {
                return null;
            }
            // Patrol names follow the same case-insensitive, per-nation uniqueness as division
            // names.
            for (PatrolPath path : this.patrols.values()) {
                if (path.getNationId().equals(nationId)
                        && path.getName().equalsIgnoreCase(name)) {
                    return null;
                }
            }
            PatrolPath path = new PatrolPath(UUID.randomUUID(), nationId, name);
            this.patrols.put(path.getId(), path);
            this.dirty.set(true);
            return path;
        }
    }

    public boolean deletePatrol(UUID patrolId) {
        Objects.requireNonNull(patrolId, "patrolId");
        synchronized (this.writeLock) {
            PatrolPath removed = this.patrols.remove(patrolId);
            if (removed == null) {
                return false;
            }
            // Divisions patrolling the deleted path fall back to a garrison order with a null
            // argument, so none is left pointing at a missing path.
            for (Division division : this.divisions.values()) {
                if (division.getOrder().type() == Division.OrderType.PATROL
                        && patrolId.equals(division.getOrder().patrolId())) {
                    division.setOrder(Division.Order.garrison(null));
                }
            }
            this.dirty.set(true);
            return true;
        }
    }

    public PatrolPath getPatrol(UUID patrolId) {
        return patrolId == null ? null : this.patrols.get(patrolId);
    }

    public PatrolPath getPatrolOfNation(UUID nationId, String name) {
        if (nationId == null || name == null) {
            return null;
        }
        for (PatrolPath path : this.patrols.values()) {
            if (path.getNationId().equals(nationId)
                    && path.getName().equalsIgnoreCase(name)) {
                return path;
            }
        }
        return null;
    }

    public List<PatrolPath> patrolsOf(UUID nationId) {
        List<PatrolPath> result = new ArrayList<>();
        if (nationId == null) {
            return result;
        }
        for (PatrolPath path : this.patrols.values()) {
            if (path.getNationId().equals(nationId)) {
                result.add(path);
            }
        }
        result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return result;
    }

    // --- training -----------------------------------------------------------

    /**
     * Starts a training assignment for a guard lasting the given minutes (at
     * least one). A guard runs one assignment at a time.
     */
    public TrainStatus startTraining(UUID guardId, TrainIntensity intensity,
            long now, long minutes) {
        Objects.requireNonNull(guardId, "guardId");
        Objects.requireNonNull(intensity, "intensity");
        synchronized (this.writeLock) {
            if (!this.guards.containsKey(guardId)) {
                return TrainStatus.NOT_FOUND;
            }
            // A second start for the same guard returns ALREADY until the first session is
            // completed or cancelled.
            if (this.trainings.containsKey(guardId)) {
                return TrainStatus.ALREADY;
            }
            // Minutes below 1 are raised to 1 and converted to milliseconds; with now 1,000,000
            // and 5 minutes the session ends at 1,300,000.
            this.trainings.put(guardId,
                    new TrainingSession(guardId, intensity,
                            now + Math.max(1L, minutes) * 60_000L));
            this.dirty.set(true);
            return TrainStatus.OK;
        }
    }

    public boolean cancelTraining(UUID guardId) {
        synchronized (this.writeLock) {
            boolean cancelled = this.trainings.remove(guardId) != null;
            if (cancelled) {
                this.dirty.set(true);
            }
            return cancelled;
        }
    }

    public TrainingSession getTraining(UUID guardId) {
        return guardId == null ? null : this.trainings.get(guardId);
    }

    /** Training assignments whose end time has been reached. */
    public List<TrainingSession> dueTrainings(long now) {
        List<TrainingSession> due = new ArrayList<>();
        for (TrainingSession session : this.trainings.values()) {
            // An end time equal to now already counts as due.
            if (session.endsAt() <= now) {
                due.add(session);
            }
        }
        return due;
    }

    /**
     * Resolves a finished training with a caller-provided roll: below the
     * intensity's risk the guard dies (dismissed), otherwise gains levels.
     */
    public TrainingResult completeTraining(UUID guardId, TrainIntensity intensity,
            double roll) {
        Objects.requireNonNull(guardId, "guardId");
        Objects.requireNonNull(intensity, "intensity");
        synchronized (this.writeLock) {
            Guard guard = this.guards.get(guardId);
            // The session is removed before the guard check, so a leftover session is cleared even
            // when its guard is gone.
            this.trainings.remove(guardId);
            if (guard == null) {
                return null;
            }
            // LIGHT carries no risk; NORMAL and INTENSE read their risk from the current settings
            // at completion, not at start.
            double risk = switch (intensity) {
                case LIGHT -> 0.0D;
                case NORMAL -> this.settings.deathRiskNormal();
                case INTENSE -> this.settings.deathRiskIntense();
            };
            // The test is strict: with risk 0.1 a roll of 0.05 kills the guard and a roll of
            // exactly 0.1 lets it survive.
            if (roll < risk) {
                // dismiss re-enters the lock and also takes the guard out of divisions and
                // sergeant posts.
                dismiss(guardId);
                this.dirty.set(true);
                return new TrainingResult(guardId, intensity, false, 0);
            }
            guard.addLevels(intensity.levels());
            this.dirty.set(true);
            return new TrainingResult(guardId, intensity, true, intensity.levels());
        }
    }

    // --- occupations --------------------------------------------------------

    public Occupation getOccupation(ChunkKey chunk) {
        return chunk == null ? null : this.occupations.get(chunk);
    }

    /** Occupations suffered by a nation. */
    public List<Occupation> occupationsOf(UUID ownerNation) {
        List<Occupation> result = new ArrayList<>();
        if (ownerNation == null) {
            return result;
        }
        for (Occupation occupation : this.occupations.values()) {
            // Matches on the chunk's owner, the nation that suffers the occupation.
            if (occupation.getOwnerNation().equals(ownerNation)) {
                result.add(occupation);
            }
        }
        return result;
    }

    /** Occupations held by an occupier nation. */
    public List<Occupation> occupationsBy(UUID occupierNation) {
        List<Occupation> result = new ArrayList<>();
        if (occupierNation == null) {
            return result;
        }
        for (Occupation occupation : this.occupations.values()) {
            // Argument-first equals compares against the stored occupier of each record.
            if (occupierNation.equals(occupation.getOccupierNation())) {
                result.add(occupation);
            }
        }
        return result;
    }

    /**
     * Opens (or returns a copy of the existing) occupation progress for a chunk.
     * A change of occupier restarts the progress.
     */
    public Occupation getOrCreateOccupation(ChunkKey chunk, UUID owner,
            UUID occupier) {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(occupier, "occupier");
        synchronized (this.writeLock) {
            // A chunk already held by another occupier is handed to the new one with progress
            // reset to 0; the owner recorded at creation is kept even when a different owner is
            // passed.
            Occupation existing = this.occupations.get(chunk);
            if (existing == null) {
                existing = new Occupation(chunk, owner, occupier);
                this.occupations.put(chunk, existing);
                this.dirty.set(true);
            } else if (!existing.getOccupierNation().equals(occupier)) {
                existing.setOccupierNation(occupier);
                existing.setProgress(0.0D);
                this.dirty.set(true);
            }
            // The copy constructor means the caller's edits never reach the stored record; changes
            // go through applyTick or forceOccupation.
            return new Occupation(existing);
        }
    }

    /**
     * Applies one occupation tick: progress grows while the occupier sits alone
     * in the chunk (scaled by weight and might ratio) and falls while the owner
     * guards it alone. A not-yet-occupied chunk whose progress drops to 0 is
     * freed.
     */
    public OccupyTick applyTick(ChunkKey chunk, double attackerWeight, int attackerMight,
            int defenderMight, boolean ownerPresent, boolean occupierPresent) {
        Objects.requireNonNull(chunk, "chunk");
        synchronized (this.writeLock) {
            Occupation occupation = this.occupations.get(chunk);
            // A chunk with no record reports freed with 0 progress, so a caller ticking a chunk
            // liberated in the meantime sees it as already free.
            if (occupation == null) {
                return new OccupyTick(0.0D, false, true);
            }
            boolean wasOccupied = occupation.isOccupied();
            if (occupierPresent && !ownerPresent) {
                // The might ratio is clamped to [0.25, 3], a defender might below 1 counts as 1
                // and a weight below 1 as 1. Example: might 30 vs 10 gives ratio 3, so weight 2 at
                // base rate 0.5 adds 0.5 × 2 × 3 = 3.0.
                double ratio = java.lang.Math.min(3.0D,
                        java.lang.Math.max(0.25D,
                                (double) attackerMight / Math.max(1, defenderMight)));
                double delta = this.settings.occupyBaseRate()
                        * java.lang.Math.max(1.0D, attackerWeight) * ratio;
                occupation.setProgress(occupation.getProgress() + delta);
            } else if (ownerPresent && !occupierPresent) {
                // An owner alone takes away twice the base rate per tick, whatever the might or
                // weight.
                occupation.setProgress(occupation.getProgress()
                        - this.settings.occupyBaseRate() * 2.0D);
            }
            // Both present or neither: progress stays (contested chunk).
            this.dirty.set(true);
            // Freed only if the chunk was not yet occupied before this tick, progress is at or
            // below 0 and the owner was alone; an occupied chunk stays recorded even at 0 and is
            // left for liberate or liberatePair.
            boolean freed = !wasOccupied && occupation.getProgress() <= 0.0D
                    && ownerPresent && !occupierPresent;
            if (freed) {
                this.occupations.remove(chunk);
            }
            // occupiedNow is true only on the tick where isOccupied flips from false to true,
            // giving callers a single transition event.
            return new OccupyTick(occupation.getProgress(),
                    occupation.isOccupied() && !wasOccupied, freed);
        }
    }

    /** Liberates a chunk. */
    public boolean liberate(ChunkKey chunk) {
        Objects.requireNonNull(chunk, "chunk");
        synchronized (this.writeLock) {
            // Returns false when the chunk had no record; only a real removal marks the state
            // dirty.
            boolean freed = this.occupations.remove(chunk) != null;
            if (freed) {
                this.dirty.set(true);
            }
            return freed;
        }
    }

    /**
     * Creates or updates the occupation directly with the given progress.
     * Both nations must exist; returns -1 otherwise.
     */
    public double forceOccupation(ChunkKey chunk, UUID owner,
            UUID occupier, double progress) {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(occupier, "occupier");
        synchronized (this.writeLock) {
            // Both nations must resolve; -1 is returned as a sentinel in that case.
            if (this.territory.getNation(owner) == null
                    || this.territory.getNation(occupier) == null) {
                return -1.0D;
            }
            Occupation occupation = this.occupations.get(chunk);
            // A record with a different owner is replaced by a fresh one; one with the same owner
            // keeps its object and only swaps the occupier.
            if (occupation == null || !occupation.getOwnerNation().equals(owner)) {
                occupation = new Occupation(chunk, owner, occupier);
                this.occupations.put(chunk, occupation);
            } else if (!occupation.getOccupierNation().equals(occupier)) {
                occupation.setOccupierNation(occupier);
            }
            // The given progress is stored as is, and the value returned is whatever the
            // occupation holds afterwards.
            occupation.setProgress(progress);
            this.dirty.set(true);
            return occupation.getProgress();
        }
    }

    /**
     * Liberates every occupation between the two nations (either direction).
     * Returns how many were freed.
     */
    public int liberatePair(UUID a, UUID b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        synchronized (this.writeLock) {
            int freed = 0;
            // An explicit iterator over the concurrent entry set supports remove and is weakly
            // consistent, so removing while walking throws no ConcurrentModificationException.
            Iterator<Map.Entry<ChunkKey, Occupation>> iterator =
                    this.occupations.entrySet().iterator();
            while (iterator.hasNext()) {
                Occupation occupation = iterator.next().getValue();
                // Either direction matches; occupations that involve a third nation are left
                // alone.
                boolean pair = (occupation.getOwnerNation().equals(a)
                        && occupation.getOccupierNation().equals(b))
                        || (occupation.getOwnerNation().equals(b)
                        && occupation.getOccupierNation().equals(a));
                if (pair) {
                    iterator.remove();
                    freed++;
                }
            }
            if (freed > 0) {
                this.dirty.set(true);
            }
            return freed;
        }
    }

    // --- lifecycle ----------------------------------------------------------

    /** Drops everything of a disbanded nation (guards, divisions, patrols, occupations). */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (this.writeLock) {
            // Guards go first so the later training cleanup can test membership in the guard map.
            this.guards.values().removeIf(guard -> guard.getNationId().equals(nationId));
            this.divisions.values().removeIf(division -> division.getNationId().equals(nationId));
            this.patrols.values().removeIf(path -> path.getNationId().equals(nationId));
            this.trainings.keySet().removeIf(id -> !this.guards.containsKey(id));
            // Occupations go whether the nation is owner or occupier.
            this.occupations.values().removeIf(occupation ->
                    occupation.getOwnerNation().equals(nationId)
                            || occupation.getOccupierNation().equals(nationId));
            // Trainings whose guard vanished.
            this.trainings.keySet().removeIf(
                    id -> !this.guards.containsKey(id));
            this.dirty.set(true);
        }
    }

    /** Consistent copy for persistence. */
    public MilitarySnapshot snapshot() {
        // Copying under the lock gives one consistent state; guards, divisions, patrols and
        // occupations go through copy constructors, while training sessions are records and shared
        // as they are.
        synchronized (this.writeLock) {
            List<Guard> guardCopy = new ArrayList<>(this.guards.size());
            for (Guard guard : this.guards.values()) {
                guardCopy.add(new Guard(guard));
            }
            List<Division> divisionCopy = new ArrayList<>(this.divisions.size());
            for (Division division : this.divisions.values()) {
                divisionCopy.add(new Division(division));
            }
            List<PatrolPath> patrolCopy = new ArrayList<>(this.patrols.size());
            for (PatrolPath path : this.patrols.values()) {
                patrolCopy.add(new PatrolPath(path));
            }
            List<Occupation> occupationCopy = new ArrayList<>(this.occupations.size());
            for (Occupation occupation : this.occupations.values()) {
                occupationCopy.add(new Occupation(occupation));
            }
            // The flag is cleared at copy time, so any change made after this point marks it again
            // and is picked up by the next save.
            this.dirty.set(false);
            return new MilitarySnapshot(guardCopy, divisionCopy, patrolCopy, occupationCopy,
                    new ArrayList<>(this.trainings.values()), this.guardSerial);
        }
    }

    /** Replaces the full state from persistence. */
    public void restore(List<Guard> loadedGuards, List<Division> loadedDivisions,
            List<PatrolPath> loadedPatrols, List<Occupation> loadedOccupations,
            List<TrainingSession> loadedTrainings, int serial) {
        synchronized (this.writeLock) {
            // Every map is cleared first, so restore replaces the state rather than merging into
            // it.
            this.guards.clear();
            this.divisions.clear();
            this.patrols.clear();
            this.occupations.clear();
            this.trainings.clear();
            if (loadedGuards != null) {
                for (Guard guard : loadedGuards) {
                    // Guards, divisions and patrols of nations the territory manager no longer
                    // knows are dropped; occupations below are loaded without that filter.
                    if (this.territory.getNation(guard.getNationId()) != null) {
                        this.guards.put(guard.getId(), guard);
                    }
                }
            }
            if (loadedDivisions != null) {
                for (Division division : loadedDivisions) {
                    if (this.territory.getNation(division.getNationId()) != null) {
                        this.divisions.put(division.getId(), division);
                    }
                }
            }
            if (loadedPatrols != null) {
                for (PatrolPath path : loadedPatrols) {
                    if (this.territory.getNation(path.getNationId()) != null) {
                        this.patrols.put(path.getId(), path);
                    }
                }
            }
            if (loadedOccupations != null) {
                for (Occupation occupation : loadedOccupations) {
                    this.occupations.put(occupation.getChunk(), occupation);
                }
            }
            if (loadedTrainings != null) {
                for (TrainingSession session : loadedTrainings) {
                    // Sessions are kept only for guards that survived the nation filter above.
                    if (this.guards.containsKey(session.guardId())) {
                        this.trainings.put(session.guardId(), session);
                    }
                }
            }
            // The serial never goes backwards, so new guards do not repeat a number already handed
            // out in this run or in the save.
            this.guardSerial = java.lang.Math.max(this.guardSerial, serial);
            // The loaded state matches what was saved, so there is nothing new to write.
            this.dirty.set(false);
        }
    }

    /** Immutable consistent view for the store. */
    public record MilitarySnapshot(List<Guard> guards, List<Division> divisions,
                                   List<PatrolPath> patrols, List<Occupation> occupations,
                                   List<TrainingSession> trainings, int serial) {
    }
}
