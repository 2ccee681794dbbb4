package com.taldator.craftyourpapers.territory;

import java.util.Objects;
import java.util.UUID;

/**
 * A province: a named administrative region within a nation, with its own capital
 * chunk. Pure domain, no Bukkit dependency; claims map to it by id.
 */
public final class Province {

    private final UUID id;
    /**
     * Not final, because provinces can change owner through setNationId. It is always non-null.
     */
    private UUID nationId;
    private final String name;
    private ChunkKey capital;

    public Province(UUID id, UUID nationId, String name, ChunkKey capital) {
        this.id = Objects.requireNonNull(id, "id");
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.name = Objects.requireNonNull(name, "name");
        this.capital = Objects.requireNonNull(capital, "capital");
    }

    /** Defensive snapshot constructor; {@link #getId()} is preserved. */
    public Province(Province source) {
        this.id = source.id;
        this.nationId = source.nationId;
        this.name = source.name;
        this.capital = source.capital;
    }

    public UUID getId() {
        return id;
    }

    /** The owning nation. */
    public UUID getNationId() {
        return nationId;
    }

    /** Transfers the province to another nation. */
    public void setNationId(UUID nationId) {
        this.nationId = Objects.requireNonNull(nationId, "nationId");
    }

    public String getName() {
        return name;
    }

    public ChunkKey getCapital() {
        return capital;
    }

    public void setCapital(ChunkKey capital) {
        this.capital = Objects.requireNonNull(capital, "capital");
    }
}
