package com.taldator.craftyourpapers.treaty;

import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Peace treaty store: a treaty lists the victor nation ids, the defeated
 * nation ids, and the terms the victors impose. With the diktat option on,
 * the treaty is ready as soon as every victor has signed; otherwise every
 * defeated party must sign too. The manager is the pure mutation layer: it
 * raises a persistence dirty flag, while applying executed terms is left to
 * the caller.
 *
 * <p>Lifecycle: DRAFT (built) -> OPEN (parties and at least one term set,
 * terms frozen) -> EXECUTED (fully signed, not persisted). Cancelling or
 * dissolving a treaty removes it.</p>
 */
public final class TreatyManager {

    /** Lifecycle state of a treaty. */
    public enum State { DRAFT, OPEN, EXECUTED, CANCELLED }

    /** Kind of term. */
    public enum TermType { CEDE_PROVINCE, REPARATIONS, VASSALIZE, LIBERATE }

    /**
     * One enforced term. Field usage depends on the type:
     * CEDE_PROVINCE {provinceId, to (new owner)}; REPARATIONS
     * {from (payer), to (payee), amount}; VASSALIZE {from (vassal), to
     * (overlord)}; LIBERATE {from (the holding nation), to (its owner)}.
     */
    public record Term(TermType type, UUID provinceId, UUID from, UUID to, long amount) {

        /**
         * Cession leaves from empty and amount zero; only the province and its new owner are
         * required.
         */
        public static Term cede(UUID provinceId, UUID to) {
            return new Term(TermType.CEDE_PROVINCE, Objects.requireNonNull(provinceId, "provinceId"),
                null, Objects.requireNonNull(to, "to"), 0L);
        }

        public static Term reparations(UUID from, UUID to, long amount) {
            // Reparations must move a positive sum: 0 or -5 throws, while 1 is accepted.
            if (amount <= 0L) {
                throw new IllegalArgumentException("amount must be positive");
            }
            return new Term(TermType.REPARATIONS, null, Objects.requireNonNull(from, "from"),
                Objects.requireNonNull(to, "to"), amount);
        }

        public static Term vassalize(UUID vassal, UUID overlord) {
            return new Term(TermType.VASSALIZE, null, Objects.requireNonNull(vassal, "vassal"),
                Objects.requireNonNull(overlord, "overlord"), 0L);
        }

        public static Term liberate(UUID holder, UUID owner) {
            return new Term(TermType.LIBERATE, null, Objects.requireNonNull(holder, "holder"),
                Objects.requireNonNull(owner, "owner"), 0L);
        }
    }

    /** Result of {@link #sign(UUID, UUID)} for messaging purposes. */
    public enum SignStatus {
        /** Signature recorded; still waiting on other parties. */
        SIGNED,
        /** Signature recorded and the treaty is now ready for execution. */
        READY,
        /** The signer is not a party to the treaty. */
        NOT_PARTY,
        /** The signer had already signed. */
        ALREADY,
        /** The treaty is gone or not open for signatures. */
        CLOSED
    }

    /** One treaty. Read it through {@link #getTreaty(UUID)}. */
    public static final class Treaty {
        private final UUID id;
        private final String name;
        private final UUID author;
        private final boolean diktat;
        private final long createdAt;
        /**
         * Insertion-ordered sets keep parties and signatures in the order they were added, and a
         * set never holds the same nation twice.
         */
        private final Set<UUID> victors = new LinkedHashSet<>();
        private final Set<UUID> defeated = new LinkedHashSet<>();
        private final List<Term> terms = new ArrayList<>();
        private final Set<UUID> signatures = new LinkedHashSet<>();
        private State state = State.DRAFT;

        Treaty(UUID id, String name, UUID author, boolean diktat, long createdAt) {
            this.id = Objects.requireNonNull(id, "id");
            this.name = Objects.requireNonNull(name, "name");
            this.author = Objects.requireNonNull(author, "author");
            this.diktat = diktat;
            this.createdAt = createdAt;
        }

        /**
         * Used by snapshot: the sets and term list are fresh, so later edits to the live treaty do
         * not reach the copy. The terms are records of immutable values and are shared.
         */
        Treaty(Treaty other) {
            this.id = other.id;
            this.name = other.name;
            this.author = other.author;
            this.diktat = other.diktat;
            this.createdAt = other.createdAt;
            this.victors.addAll(other.victors);
            this.defeated.addAll(other.defeated);
            this.terms.addAll(other.terms);
            this.signatures.addAll(other.signatures);
            this.state = other.state;
        }

        public UUID getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The nation that built the treaty. */
        public UUID getAuthor() {
            return author;
        }

        /** Whether the victors' signature alone makes the treaty ready. */
        public boolean isDiktat() {
            return diktat;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public Set<UUID> getVictors() {
            return Collections.unmodifiableSet(victors);
        }

        public Set<UUID> getDefeated() {
            return Collections.unmodifiableSet(defeated);
        }

        public List<Term> getTerms() {
            return Collections.unmodifiableList(terms);
        }

        public Set<UUID> getSignatures() {
            return Collections.unmodifiableSet(signatures);
        }

        public State getState() {
            return state;
        }

        /** Whether the nation is on either side of this treaty. */
        public boolean isParty(UUID nationId) {
            return victors.contains(nationId) || defeated.contains(nationId);
        }
    }

    /**
     * Reads go straight to these concurrent maps. Every change takes writeLock, so a treaty and
     * its name entry are added or removed together.
     */
    private final Map<UUID, Treaty> treaties = new ConcurrentHashMap<>();
    private final Map<String, UUID> names = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /** True when treaty state changed since the last snapshot or restore. */
    public boolean isDirty() {
        return dirty.get();
    }

    /**
     * Creates a DRAFT treaty authored by {@code author}. Returns null when
     * the name fails TerritoryManager.isValidName or is already taken.
     */
    public Treaty create(UUID author, String name, boolean diktat) {
        Objects.requireNonNull(author, "author");
        // The name check and both puts sit under one lock, so two callers racing for the same name
        // cannot both succeed.
        synchronized (writeLock) {
            if (!TerritoryManager.isValidName(name) || names.containsKey(normalized(name))) {
                return null;
            }
            Treaty treaty = new Treaty(UUID.randomUUID(), name, author, diktat, System.currentTimeMillis());
            treaties.put(treaty.id, treaty);
            names.put(normalized(name), treaty.id);
            dirty.set(true);
            return treaty;
        }
    }

    /**
     * Locale.ROOT keeps case folding independent of the server locale; "Peace" and "PEACE" map to
     * the same key.
     */
    private static String normalized(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public Treaty getTreaty(UUID id) {
        return id == null ? null : treaties.get(id);
    }

    /** Looks a treaty up by its (case-insensitive) name, or null. */
    public Treaty getByName(String name) {
        if (name == null) {
            return null;
        }
        UUID id = names.get(normalized(name));
        return id == null ? null : treaties.get(id);
    }

    /** Every stored treaty, newest first. */
    public List<Treaty> getAll() {
        // Sorts a copy of the values, so the map is not reordered. The treaties returned are the
        // live objects.
        List<Treaty> result = new ArrayList<>(treaties.values());
        result.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return result;
    }

    /**
     * Adds a nation to the victor or defeated side. DRAFT only; false on an
     * unknown or non-draft treaty, or an already-party nation.
     */
    public boolean addParty(UUID treatyId, UUID nationId, boolean victor) {
        Objects.requireNonNull(treatyId, "treatyId");
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            // A nation may sit on only one side, because isParty checks both sets.
            if (treaty == null || treaty.state != State.DRAFT || treaty.isParty(nationId)) {
                return false;
            }
            (victor ? treaty.victors : treaty.defeated).add(nationId);
            dirty.set(true);
            return true;
        }
    }

    /**
     * Removes a nation from its side and drops any signature it had given.
     * DRAFT only; false when the treaty is closed or the nation is no party.
     */
    public boolean removeParty(UUID treatyId, UUID nationId) {
        Objects.requireNonNull(treatyId, "treatyId");
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            if (treaty == null || treaty.state != State.DRAFT) {
                return false;
            }
            // The non-short-circuit | runs both removals, so the nation is cleared from whichever
            // side held it.
            boolean removed = treaty.victors.remove(nationId) | treaty.defeated.remove(nationId);
            // Runs even when no slot was removed, and does not raise the dirty flag on its own.
            treaty.signatures.remove(nationId);
            if (removed) {
                dirty.set(true);
            }
            return removed;
        }
    }

    /** Appends a term to a DRAFT treaty. False when unknown or not a draft. */
    public boolean addTerm(UUID treatyId, Term term) {
        Objects.requireNonNull(treatyId, "treatyId");
        Objects.requireNonNull(term, "term");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            if (treaty == null || treaty.state != State.DRAFT) {
                return false;
            }
            treaty.terms.add(term);
            dirty.set(true);
            return true;
        }
    }

    /** Removes a term by index from a DRAFT treaty. False when closed or out of range. */
    public boolean removeTerm(UUID treatyId, int index) {
        Objects.requireNonNull(treatyId, "treatyId");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            if (treaty == null || treaty.state != State.DRAFT
                || index < 0 || index >= treaty.terms.size()) {
                return false;
            }
            treaty.terms.remove(index);
            dirty.set(true);
            return true;
        }
    }

    /**
     * Opens a DRAFT treaty for signatures: it needs at least one victor, one
     * defeated party and one term. After this the terms are frozen. False
     * otherwise, or when closed.
     */
    public boolean open(UUID treatyId) {
        Objects.requireNonNull(treatyId, "treatyId");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            // Requiring a victor here keeps isReady from passing vacuously for a treaty opened
            // this way, since containsAll on an empty set is true.
            if (treaty == null || treaty.state != State.DRAFT
                || treaty.victors.isEmpty() || treaty.defeated.isEmpty() || treaty.terms.isEmpty()) {
                return false;
            }
            treaty.state = State.OPEN;
            dirty.set(true);
            return true;
        }
    }

    /** Removes any non-executed treaty, freeing its name. False when unknown or executed. */
    public boolean cancel(UUID treatyId) {
        Objects.requireNonNull(treatyId, "treatyId");
        synchronized (writeLock) {
            // An executed treaty is never removed, so it stays stored with its name still taken.
            Treaty treaty = treaties.get(treatyId);
            if (treaty == null || treaty.state == State.EXECUTED) {
                return false;
            }
            treaties.remove(treatyId);
            names.remove(normalized(treaty.name));
            dirty.set(true);
            return true;
        }
    }

    /**
     * Records a signature from a party nation on an OPEN treaty. A non-diktat
     * treaty becomes READY once every victor and every defeated party has
     * signed; a diktat treaty becomes READY as soon as every victor has
     * signed. A treaty that is missing or not OPEN answers {@code CLOSED}.
     */
    public SignStatus sign(UUID treatyId, UUID nationId) {
        Objects.requireNonNull(treatyId, "treatyId");
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            if (treaty == null || treaty.state != State.OPEN) {
                return SignStatus.CLOSED;
            }
            if (!treaty.isParty(nationId)) {
                return SignStatus.NOT_PARTY;
            }
            // Set.add returns false on a repeat, which is how a second signature is detected.
            if (!treaty.signatures.add(nationId)) {
                return SignStatus.ALREADY;
            }
            dirty.set(true);
            // Example: two victors and one defeated party. With diktat, the second victor's
            // signature returns READY even if the defeated party has not signed; without diktat,
            // all three must sign. A later signature on a ready treaty also returns READY, because
            // the state stays OPEN until takeForExecution.
            return isReady(treaty) ? SignStatus.READY : SignStatus.SIGNED;
        }
    }

    private static boolean isReady(Treaty treaty) {
        if (!treaty.signatures.containsAll(treaty.victors)) {
            return false;
        }
        // Victors are checked first; the defeated side only counts without diktat.
        return treaty.diktat || treaty.signatures.containsAll(treaty.defeated);
    }

    /**
     * Transitions a READY (fully signed, OPEN) treaty to EXECUTED and hands
     * back a copy of its frozen term list for application. Null when the
     * treaty is missing, closed, or not yet fully signed.
     */
    public List<Term> takeForExecution(UUID treatyId) {
        Objects.requireNonNull(treatyId, "treatyId");
        synchronized (writeLock) {
            Treaty treaty = treaties.get(treatyId);
            if (treaty == null || treaty.state != State.OPEN || !isReady(treaty)) {
                return null;
            }
            // The treaty stays in the map as EXECUTED and keeps its name taken. cancel refuses it,
            // and snapshot leaves it out.
            treaty.state = State.EXECUTED;
            dirty.set(true);
            // The caller gets a fresh list, separate from the treaty's own term list.
            return new ArrayList<>(treaty.terms);
        }
    }

    /** Rebuilds one treaty from loaded data. */
    public static Treaty rebuild(UUID id, String name, UUID author, boolean diktat,
                                 long createdAt, State state, Set<UUID> victors,
                                 Set<UUID> defeated, List<Term> terms, Set<UUID> signatures) {
        // Null collections leave the matching side, term list or signature set empty.
        Treaty treaty = new Treaty(id, name, author, diktat, createdAt);
        // A loaded EXECUTED state is brought back as OPEN.
        treaty.state = state == State.EXECUTED ? State.OPEN : state;
        if (victors != null) {
            treaty.victors.addAll(victors);
        }
        if (defeated != null) {
            treaty.defeated.addAll(defeated);
        }
        if (terms != null) {
            treaty.terms.addAll(terms);
        }
        if (signatures != null) {
            treaty.signatures.addAll(signatures);
        }
        return treaty;
    }

    /**
     * Strips a nation from every non-executed treaty: its party slots and its
     * signatures. A treaty it authored, or one left with an empty side, is
     * removed.
     */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            List<UUID> dissolved = new ArrayList<>();
            // Ids are gathered during the walk and removed only after it.
            for (Treaty treaty : treaties.values()) {
                if (treaty.state == State.EXECUTED) {
                    continue;
                }
                // Slots and signatures are dropped even from an OPEN treaty, so its remaining
                // signatures may now satisfy isReady. Any dropped slot marks the treaties changed.
                if (treaty.victors.remove(nationId) | treaty.defeated.remove(nationId)
                        | treaty.signatures.remove(nationId)) {
                    dirty.set(true);
                }
                // A treaty whose author is removed, or that has a side left empty, is dissolved
                // and frees its name.
                if (treaty.author.equals(nationId)
                    || treaty.victors.isEmpty() || treaty.defeated.isEmpty()) {
                    dissolved.add(treaty.id);
                }
            }
            for (UUID id : dissolved) {
                Treaty removed = treaties.remove(id);
                if (removed != null) {
                    names.remove(normalized(removed.name));
                }
            }
            if (!dissolved.isEmpty()) {
                dirty.set(true);
            }
        }
    }

    /** Deep copy of all non-executed treaties for persistence; clears the dirty flag. */
    public TreatySnapshot snapshot() {
        synchronized (writeLock) {
            List<Treaty> copies = new ArrayList<>(treaties.size());
            for (Treaty treaty : treaties.values()) {
                if (treaty.state != State.EXECUTED) {
                    copies.add(new Treaty(treaty));
                }
            }
            // The flag is cleared under the same lock as the copy, so any change after this point
            // raises it again.
            dirty.set(false);
            return new TreatySnapshot(copies);
        }
    }

    /** Replaces all treaty data with the loaded treaties. */
    public void restore(List<Treaty> loaded) {
        synchronized (writeLock) {
            // Both maps are rebuilt together, so every name entry points to a stored treaty.
            treaties.clear();
            names.clear();
            if (loaded != null) {
                for (Treaty treaty : loaded) {
                    if (treaty.state == State.EXECUTED) {
                        continue; // executed treaties are skipped
                    }
                    treaties.put(treaty.id, treaty);
                    names.put(normalized(treaty.name), treaty.id);
                }
            }
            dirty.set(false);
        }
    }

    /** Snapshot payload. */
    public record TreatySnapshot(List<Treaty> treaties) {
    }
}
