/*
 * Holds thirteen tuning values as a record whose compact constructor clamps each one before the
 * fields are assigned, so every instance, including the one from defaults(), carries only in-range
 * values.
 */
package com.taldator.craftyourpapers.military;

/**
 * Immutable military settings. Every field is clamped at construction so out-of-range
 * values are replaced by sane ones.
 */
public record MilitarySettings(
        int guardsPerMember,
        int leashBlocks,
        int engageRange,
        long trainMinutesLight,
        long trainMinutesNormal,
        long trainMinutesIntense,
        double deathRiskNormal,
        double deathRiskIntense,
        double occupyBaseRate,
        int lootRobPercent,
        long lootCooldownHours,
        long fallMinutes,
        int fallMinGuards
) {

    /**
     * A compact constructor reassigns its parameters, and the clamped values are what the record
     * stores.
     */
    public MilitarySettings {
        guardsPerMember = Math.max(1, guardsPerMember);
        leashBlocks = Math.max(8, leashBlocks);
        engageRange = Math.max(8, engageRange);
        trainMinutesLight = Math.max(1, trainMinutesLight);
        trainMinutesNormal = Math.max(1, trainMinutesNormal);
        trainMinutesIntense = Math.max(1, trainMinutesIntense);
        // Both risks are clamped into 0.0 to 1.0, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        deathRiskNormal = Math.min(1.0, Math.max(0.0, deathRiskNormal));
        deathRiskIntense = Math.min(1.0, Math.max(0.0, deathRiskIntense));
        occupyBaseRate = Math.max(0.1, occupyBaseRate);
        // This is kept between 1 and 50, so 0 becomes 1 and 80 becomes 50.
        lootRobPercent = Math.min(50, Math.max(1, lootRobPercent));
        // Zero is allowed here, unlike the other counts; only negative values are raised to 0.
        lootCooldownHours = Math.max(0, lootCooldownHours);
        fallMinutes = Math.max(1, fallMinutes);
        fallMinGuards = Math.max(1, fallMinGuards);
    }

    /** Built-in default values. */
    public static MilitarySettings defaults() {
        // The arguments are positional in component order, so reordering the components shifts
        // these values. Every value already passes its clamp unchanged.
        return new MilitarySettings(2, 32, 24, 5, 10, 20, 0.05, 0.20, 4.0, 10, 24, 30, 3);
    }
}
