package com.taldator.craftyourpapers.politics;

/**
 * How a nation's leadership is decided.
 *
 * <ul>
 *   <li>{@link #ABSOLUTE} — a lone ruler; major acts need no vote.</li>
 *   <li>{@link #COUNCIL} — major acts need a vote.</li>
 *   <li>{@link #DEMOCRACY} — major acts need a vote.</li>
 * </ul>
 */
public enum Government {
    ABSOLUTE,
    COUNCIL,
    DEMOCRACY;

    /** Parses a government name, falling back to {@link #ABSOLUTE} for null or unknown input. */
    public static Government parse(String raw) {
        if (raw == null) return ABSOLUTE;
        try {
            // Input is trimmed and upper-cased before lookup, so " council " parses as COUNCIL.
            return Government.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return ABSOLUTE;
        }
    }

    /**
     * Whether this system needs a vote for major acts. Under
     * {@link #ABSOLUTE} rule it does not.
     */
    public boolean requiresVoteForMajorActs() {
        // COUNCIL and DEMOCRACY both return true here; only ABSOLUTE skips the vote.
        return this != ABSOLUTE;
    }
}
