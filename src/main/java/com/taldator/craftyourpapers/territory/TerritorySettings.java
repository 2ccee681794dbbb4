package com.taldator.craftyourpapers.territory;

/**
 * Tunables for the territory engine. Values are normalized to safe bounds on
 * construction.
 *
 * @param maxDepth                 Maximum depth (clamped 1..3).
 * @param minMembersToFound        Members required to found a nation (at least 1).
 * @param powerPerPlayer           Power per member (at least 1.0).
 * @param powerPerClaim            Power per claimed chunk (at least 0.1).
 * @param minCapitalDistanceChunks Minimum chunk distance from another capital (at least 0).
 * @param requireAdjacent          Claims must touch the territory.
 * @param maxProvincesPerNation    Cap on provinces per nation (at least 1).
 */
public record TerritorySettings(
        int maxDepth,
        int minMembersToFound,
        double powerPerPlayer,
        double powerPerClaim,
        int minCapitalDistanceChunks,
        boolean requireAdjacent,
        int maxProvincesPerNation
) {

    /**
     * Out-of-range values are clamped, not rejected. For example, maxDepth 5 becomes 3, maxDepth 0
     * becomes 1, and powerPerClaim 0 becomes 0.1. requireAdjacent is not adjusted.
     */
    public TerritorySettings {
        maxDepth = Math.min(3, Math.max(1, maxDepth));
        minMembersToFound = Math.max(1, minMembersToFound);
        powerPerPlayer = Math.max(1.0, powerPerPlayer);
        powerPerClaim = Math.max(0.1, powerPerClaim);
        minCapitalDistanceChunks = Math.max(0, minCapitalDistanceChunks);
        maxProvincesPerNation = Math.max(1, maxProvincesPerNation);
    }

    public static TerritorySettings defaults() {
        // Every default already lies within the clamped ranges.
        return new TerritorySettings(3, 3, 10.0, 1.0, 8, true, 10);
    }
}
