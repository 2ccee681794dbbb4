package com.taldator.craftyourpapers.territory;

import java.util.Objects;
import java.util.UUID;

/**
 * One chunk of claimed land. The chunk is an immutable value key and the
 * province is optional (may be null).
 */
public record Claim(ChunkKey chunk, UUID nationId, UUID provinceId) {

    public Claim {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(nationId, "nationId");
    }

    /**
     * A null nation never owns a claim. provinceId may be null and plays no part here.
     */
    public boolean ownedBy(UUID nation) {
        return nation != null && nationId.equals(nation);
    }
}
