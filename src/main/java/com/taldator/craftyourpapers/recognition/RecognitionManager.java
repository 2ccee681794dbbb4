package com.taldator.craftyourpapers.recognition;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RecognitionManager {

    /** Result of surveying a chunk — lets callers give precise feedback. */
    public enum SurveyStatus { CHARTED, ALREADY_KNOWN, NOT_RECOGNIZED }

    public record Ack(UUID granter, UUID grantee, long expiresAt) {
        public boolean isExpired(long now) { return now >= expiresAt; }
    }

    private final Set<String> recognized = ConcurrentHashMap.newKeySet();
    private final Map<String, Ack> acks = new ConcurrentHashMap<>();

    /** subject → observer → set of chunks of the subject the observer has charted. */
    private final Map<UUID, Map<UUID, Set<ChunkKey>>> surveyed = new ConcurrentHashMap<>();

    /** Serializes the compound writes so multi-step operations apply atomically. */
    private final Object writeLock = new Object();

    private static String pairKey(UUID observer, UUID subject) {
        return observer + ">" + subject;
    }

    // ---------- Recognition (one directed pair) ----------

    public boolean recognize(UUID observer, UUID subject) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(subject, "subject");
        if (observer.equals(subject)) return false; // sovereignty is implicit for self
        return recognized.add(pairKey(observer, subject));
    }

    /** Adds both directed entries. */
    public void recognizeMutual(UUID a, UUID b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        if (a.equals(b)) return;
        recognized.add(pairKey(a, b));
        recognized.add(pairKey(b, a));
    }

    /** True if {@code observer} recognizes {@code subject} as a fellow nation. */
    public boolean isRecognized(UUID observer, UUID subject) {
        if (observer == null || subject == null) return false;
        if (observer.equals(subject)) return true;
        return recognized.contains(pairKey(observer, subject));
    }

    /** Removes a directed recognition entry; returns whether it existed. */
    public boolean unrecognize(UUID observer, UUID subject) {
        if (observer == null || subject == null) return false;
        return recognized.remove(pairKey(observer, subject));
    }

    // ---------- Acknowledgements ----------

    public void ack(UUID granter, UUID grantee, long expiresAt) {
        Objects.requireNonNull(granter, "granter");
        Objects.requireNonNull(grantee, "grantee");
        acks.put(pairKey(granter, grantee), new Ack(granter, grantee, expiresAt));
    }

    /**
     * A valid acknowledgement from {@code granter} to {@code grantee}, or
     * null if there is none or it has expired. Expired entries are evicted lazily.
     */
    public Ack getAck(UUID granter, UUID grantee, long now) {
        if (granter == null || grantee == null) return null;
        Ack a = acks.get(pairKey(granter, grantee));
        if (a == null) return null;
        if (a.isExpired(now)) {
            acks.remove(pairKey(granter, grantee), a); // remove only the entry we read
            return null;
        }
        return a;
    }

    /** Sweeps every expired entry; returns how many were purged. */
    public int purgeExpiredAcks(long now) {
        int n = 0;
        for (Map.Entry<String, Ack> en : new HashSet<>(acks.entrySet()))
            if (en.getValue().isExpired(now) && acks.remove(en.getKey(), en.getValue())) n++;
        return n;
    }

    // ---------- Surveys (charting a specific chunk) ----------

    /**
     * Charts {@code chunk} as known to {@code observer} for {@code subject}.
     * Requires recognition. Returns {@link SurveyStatus#CHARTED} when the chunk is
     * newly marked known, {@link SurveyStatus#ALREADY_KNOWN} when it
     * was already charted, or {@link SurveyStatus#NOT_RECOGNIZED}.
     */
    public SurveyStatus survey(UUID observer, UUID subject, ChunkKey chunk) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(chunk, "chunk");
        if (!isRecognized(observer, subject)) return SurveyStatus.NOT_RECOGNIZED;
        synchronized (writeLock) {
            return surveyed
                    .computeIfAbsent(subject, s -> new ConcurrentHashMap<>())
                    .computeIfAbsent(observer, o -> ConcurrentHashMap.newKeySet())
                    .add(chunk) ? SurveyStatus.CHARTED : SurveyStatus.ALREADY_KNOWN;
        }
    }

    /** The chunks of {@code subject} that {@code observer} has charted. */
    public Set<ChunkKey> surveyedChunks(UUID observer, UUID subject) {
        if (observer == null || subject == null) return Set.of();
        Map<UUID, Set<ChunkKey>> byObserver = surveyed.get(subject);
        if (byObserver == null) return Set.of();
        Set<ChunkKey> set = byObserver.get(observer);
        return set == null ? Set.of() : Set.copyOf(set);
    }

    /** True iff {@code observer} has charted {@code chunk} of {@code subject}. */
    public boolean isChunkKnown(UUID observer, UUID subject, ChunkKey chunk) {
        if (observer == null || subject == null || chunk == null) return false;
        if (observer.equals(subject)) return true; // sovereigns know their own territory
        Map<UUID, Set<ChunkKey>> byObserver = surveyed.get(subject);
        return byObserver != null
                && byObserver.getOrDefault(observer, Set.of()).contains(chunk);
    }

    /** Number of distinct chunks of {@code subject} that {@code observer} has charted. */
    public int surveyedCount(UUID observer, UUID subject) {
        return surveyedChunks(observer, subject).size();
    }

    /**
     * Copy: {@code holder} inherits the chunks {@code source} has
     * already charted on {@code subject}'s map. Requires {@code source} to recognize
     * {@code subject}. The holder is registered as recognizing {@code subject} even
     * if the source charted nothing. Returns how many chunks were newly added for
     * the holder.
     */
    public int registerCopy(UUID holder, UUID source, UUID subject) {
        Objects.requireNonNull(holder, "holder");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(subject, "subject");
        if (!isRecognized(source, subject)) return 0;
        synchronized (writeLock) {
            Set<ChunkKey> from = surveyedChunks(source, subject);
            if (from.isEmpty()) {
                // Still register the pair so the holder gains the relationship, just no chunks.
                recognized.add(pairKey(holder, subject));
                return 0;
            }
            Set<ChunkKey> to = surveyed
                    .computeIfAbsent(subject, s -> new ConcurrentHashMap<>())
                    .computeIfAbsent(holder, o -> ConcurrentHashMap.newKeySet());
            int before = to.size();
            to.addAll(from);
            recognized.add(pairKey(holder, subject));
            return to.size() - before;
        }
    }

    // ---------- Teardown ----------

    /** Drops every record involving {@code nationId} — recognition pairs,
     *  acknowledgements, and survey data where they charted or were charted. */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            String id = nationId.toString();
            recognized.removeIf(k -> k.startsWith(id) || k.endsWith(id));
            acks.entrySet().removeIf(e ->
                    e.getValue().granter().equals(nationId) || e.getValue().grantee().equals(nationId));
            surveyed.remove(nationId);                    // charts made OF the nation by others
            for (Map<UUID, Set<ChunkKey>> byObserver : surveyed.values())
                byObserver.remove(nationId);              // charts made BY the nation
        }
    }

    // ---------- Persistence ----------

    /** Point-in-time view of recognition state for save/load. */
    public record RecognitionSnapshot(
            Set<String> recognizedPairs,
            Map<String, Ack> acks,
            Map<UUID, Map<UUID, Set<ChunkKey>>> surveyed
    ) {}

    public RecognitionSnapshot snapshot() {
        synchronized (writeLock) {
            long now = System.currentTimeMillis();
            // Leave expired acks out of the snapshot.
            Map<String, Ack> liveAcks = new HashMap<>();
            for (var en : acks.entrySet())
                if (!en.getValue().isExpired(now)) liveAcks.put(en.getKey(), en.getValue());

            Map<UUID, Map<UUID, Set<ChunkKey>>> s = new HashMap<>();
            for (var e : surveyed.entrySet()) {
                Map<UUID, Set<ChunkKey>> byObs = new HashMap<>();
                for (var o : e.getValue().entrySet()) byObs.put(o.getKey(), Set.copyOf(o.getValue()));
                s.put(e.getKey(), byObs);
            }
            return new RecognitionSnapshot(Set.copyOf(recognized), liveAcks, s);
        }
    }

    /** Replaces all in-memory recognition state with loaded data. Expired
     *  acknowledgements are purged once survey data is loaded. */
    public void restore(Set<String> loadedPairs,
                        Map<String, Ack> loadedAcks,
                        Map<UUID, Map<UUID, Set<ChunkKey>>> loadedSurveyed) {
        synchronized (writeLock) {
            recognized.clear();
            acks.clear();
            surveyed.clear();
            if (loadedPairs != null) recognized.addAll(loadedPairs);
            if (loadedAcks != null) acks.putAll(loadedAcks);
            if (loadedSurveyed != null) {
                long now = System.currentTimeMillis();
                for (var e : loadedSurveyed.entrySet()) {
                    Map<UUID, Set<ChunkKey>> byObs = new ConcurrentHashMap<>();
                    for (var o : e.getValue().entrySet()) {
                        byObs.put(o.getKey(), ConcurrentHashMap.newKeySet());
                        byObs.get(o.getKey()).addAll(o.getValue());
                    }
                    surveyed.put(e.getKey(), byObs);
                }
                purgeExpiredAcks(now); // drop already-dead entries at load
            }
        }
    }
}
