package com.taldator.craftyourpapers.faith;

import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds every faith plus which territory chunk each nation's temples sit on, and hands out
 * snapshots for the save. {@link #clearNation} drops a nation's temples.
 */
public final class FaithManager {

    /** A temple on territory: whose nation raised it and the chunk it sits on. */
    public record Temple(UUID nationId, ChunkKey chunk) {}

    /** Outcome of a temple operation such as {@link #raiseTemple}. */
    public enum TempleStatus { OK, NOT_FOUND, NOT_OWNER, NOT_OWN_LAND, LIMIT_REACHED, ALREADY }

    public static final class Faith {
        private final UUID id;
        private final String name;
        private final UUID founderNation;
        private final long createdAt;

        Faith(UUID id, String name, UUID founderNation, long createdAt) {
            this.id = Objects.requireNonNull(id, "id");
            this.name = Objects.requireNonNull(name, "name");
            this.founderNation = Objects.requireNonNull(founderNation, "founderNation");
            this.createdAt = createdAt;
        }

        public UUID getId() { return id; }
        public String getName() { return name; }
        public UUID getFounderNation() { return founderNation; }
        public long getCreatedAt() { return createdAt; }
    }

    private final Map<UUID, Faith> faiths = new ConcurrentHashMap<>();
    private final Map<String, UUID> names = new ConcurrentHashMap<>();

    /** Territory chunks each nation's temples stand on, keyed by nation id. */
    private final Map<UUID, List<Temple>> temples = new ConcurrentHashMap<>();

    /**
     * Every mutation runs under this lock so check-then-write pairs stay atomic, such as the name
     * check and the two map puts in found, or the temple count and add. The concurrent maps alone
     * would not make these steps atomic.
     */
    private final Object writeLock = new Object();
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Volatile so a new ceiling set from any thread is seen by the next raiseTemple.
     */
    private volatile int maxTemples = 3;

    /** Set the per-nation temple ceiling (never below 1). */
    public void setMaxTemples(int maxTemples) {
        // Values below 1 are lifted, so 0 or -5 both become 1.
        this.maxTemples = Math.max(1, maxTemples);
    }

    public boolean isDirty() {
        return dirty.get();
    }

    /**
     * Found a new faith from a nation. Returns null if the name is invalid or already taken.
     */
    public Faith found(UUID founderNation, String name) {
        Objects.requireNonNull(founderNation, "founderNation");
        synchronized (writeLock) {
            if (!TerritoryManager.isValidName(name)) return null;
            // Uniqueness is on the normalized name, so two names that normalize alike collide. The
            // same key goes into names below, so lookups match this check.
            if (names.containsKey(TerritoryManager.normalizeName(name))) return null;
            Faith f = new Faith(UUID.randomUUID(), name, founderNation, System.currentTimeMillis());
            faiths.put(f.id, f);
            names.put(TerritoryManager.normalizeName(name), f.id);
            dirty.set(true);
            return f;
        }
    }

    /** Rebuild a faith from persisted state without the founding side effects. */
    public static Faith rebuild(UUID id, String name, UUID founderNation, long createdAt) {
        // Unlike found, this registers nothing and leaves dirty unchanged. The faith only becomes
        // visible once it is passed to restore.
        return new Faith(id, name, founderNation, createdAt);
    }

    public Faith getFaith(UUID id) {
        return id == null ? null : faiths.get(id);
    }

    public Faith getByName(String name) {
        if (name == null) return null;
        UUID id = names.get(TerritoryManager.normalizeName(name));
        return id == null ? null : faiths.get(id);
    }

    public List<Faith> getAll() {
        List<Faith> all = new ArrayList<>(faiths.values());
        // Returns a fresh list sorted case-insensitively by name, so the caller may modify it.
        all.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return all;
    }

    // ----- temples -----

    /** Every temple a nation holds, as an immutable copy. */
    public List<Temple> templesOf(UUID nationId) {
        if (nationId == null) return List.of();
        // Copied under the lock, since raiseTemple and razeTemple change the list in place.
        synchronized (writeLock) {
            return List.copyOf(temples.getOrDefault(nationId, List.of()));
        }
    }

    /**
     * Record a temple on a territory chunk. Dedupes by chunk, requires the nation's own land and
     * honours the per-nation ceiling.
     */
    public TempleStatus raiseTemple(UUID nationId, ChunkKey chunk, boolean ownedByHome) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            List<Temple> own = temples.computeIfAbsent(nationId, k -> new ArrayList<>());
            // A duplicate chunk reports ALREADY before land and ceiling are checked. It does so
            // even if the land changed hands or the ceiling was lowered since.
            for (Temple t : own) if (t.chunk().equals(chunk)) return TempleStatus.ALREADY;
            if (!ownedByHome) return TempleStatus.NOT_OWN_LAND;
            // A lowered ceiling removes nothing. A nation already at or above it, e.g. 3 temples
            // with a max of 3, keeps them but gets LIMIT_REACHED.
            if (own.size() >= maxTemples) return TempleStatus.LIMIT_REACHED;
            own.add(new Temple(nationId, chunk));
            dirty.set(true);
            return TempleStatus.OK;
        }
    }

    /**
     * Remove the nation's temple on {@code chunk}.
     * Returns whether one was removed (the ceiling frees up for another).
     */
    public boolean razeTemple(UUID nationId, ChunkKey chunk) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(chunk, "chunk");
        synchronized (writeLock) {
            List<Temple> own = temples.get(nationId);
            if (own == null) return false;
            // raiseTemple keeps at most one temple per chunk per nation, so this removes zero or
            // one.
            boolean removed = own.removeIf(t -> t.chunk().equals(chunk));
            if (removed) dirty.set(true);
            return removed;
        }
    }

    /** Drop every temple of a nation. */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            if (temples.remove(nationId) != null) dirty.set(true);
        }
    }

    // ----- persistence -----

    public FaithSnapshot snapshot() {
        synchronized (writeLock) {
            Map<UUID, List<Temple>> t = new ConcurrentHashMap<>();
            for (Map.Entry<UUID, List<Temple>> e : temples.entrySet()) {
                // Each list is copied so the save can read it while raiseTemple and razeTemple
                // keep mutating the live one.
                t.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            // Cleared inside the lock, so any change after this snapshot marks the manager dirty
            // again.
            dirty.set(false);
            return new FaithSnapshot(new ArrayList<>(faiths.values()), t);
        }
    }

    /**
     * Replaces all state, and a null argument means empty. The loaded temple lists are stored as
     * given and later modified in place by raiseTemple and razeTemple, so they must be mutable.
     */
    public void restore(List<Faith> loadedFaiths, Map<UUID, List<Temple>> loadedTemples) {
        synchronized (writeLock) {
            faiths.clear();
            names.clear();
            temples.clear();
            if (loadedFaiths != null) {
                for (Faith f : loadedFaiths) {
                    faiths.put(f.getId(), f);
                    // Names are rebuilt from the faiths. If two loaded faiths normalize to the
                    // same name, the later one wins the lookup.
                    names.put(TerritoryManager.normalizeName(f.getName()), f.getId());
                }
            }
            if (loadedTemples != null) temples.putAll(loadedTemples);
            dirty.set(false);
        }
    }

    public record FaithSnapshot(List<Faith> faiths, Map<UUID, List<Temple>> temples) {}
}
