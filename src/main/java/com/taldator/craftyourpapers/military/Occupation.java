/*
 * Tracks the capture state of one chunk: a fixed chunk and owner nation, a replaceable occupier,
 * progress clamped to 0–100, and timestamps for when the chunk became occupied and when it was
 * last looted. setProgress drives the occupied flag. It sets the flag and stamps occupiedSince
 * when progress first reaches 100, and clears both when progress reaches 0. Values in between
 * leave the flag unchanged. The copy constructor duplicates every field so a snapshot does not
 * change when the live object does.
 */
package com.taldator.craftyourpapers.military;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.Objects;
import java.util.UUID;

/**
 * In-progress capture of an enemy chunk. {@code ownerNation} holds it, {@code occupierNation}
 * is capturing it, and {@code progress} runs from 0 to 100.
 */
public final class Occupation {

    private final ChunkKey chunk;
    private final UUID ownerNation;
    private UUID occupierNation;
    /**
     * A new occupation starts at progress 0, not occupied, with occupiedSince and lootedAt at 0.
     */
    private double progress;
    private boolean occupied;
    private long occupiedSince;
    /** Timestamp of the last time this chunk was looted. */
    private long lootedAt;

    public Occupation(ChunkKey chunk, UUID ownerNation, UUID occupierNation) {
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.ownerNation = Objects.requireNonNull(ownerNation, "ownerNation");
        this.occupierNation = Objects.requireNonNull(occupierNation, "occupierNation");
    }

    /** Copy constructor for snapshots. */
    public Occupation(Occupation other) {
        // The chunk and nation ids are shared by reference. The primitive state is copied field by
        // field.
        this.chunk = other.chunk;
        this.ownerNation = other.ownerNation;
        this.occupierNation = other.occupierNation;
        this.progress = other.progress;
        this.occupied = other.occupied;
        this.occupiedSince = other.occupiedSince;
        this.lootedAt = other.lootedAt;
    }

    public ChunkKey getChunk() {
        return chunk;
    }

    public UUID getOwnerNation() {
        return ownerNation;
    }

    public UUID getOccupierNation() {
        return occupierNation;
    }

    public void setOccupierNation(UUID occupierNation) {
        this.occupierNation = Objects.requireNonNull(occupierNation, "occupierNation");
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = Math.min(100.0, Math.max(0.0, progress));
        // The flag has hysteresis. Reaching 100 stamps the time; dropping to 60 keeps occupied
        // true and the stamp unchanged. Returning to 100 does not restamp, because of the
        // !occupied guard.
        if (this.progress >= 100.0 && !this.occupied) {
            this.occupied = true;
            this.occupiedSince = System.currentTimeMillis();
        } else if (this.progress <= 0.0) {
            this.occupied = false;
            this.occupiedSince = 0L;
        }
    }

    /** True from the moment progress reaches 100% until it falls back to 0%. */
    public boolean isOccupied() {
        return occupied;
    }

    public long getOccupiedSince() {
        return occupiedSince;
    }

    /**
     * This writes the timestamp directly without touching progress or the occupied flag.
     */
    public void setOccupiedSince(long occupiedSince) {
        this.occupiedSince = occupiedSince;
    }

    public long getLootedAt() {
        return lootedAt;
    }

    public void setLootedAt(long lootedAt) {
        this.lootedAt = lootedAt;
    }
}
