package com.taldator.craftyourpapers.config;

/**
 * The preset game modes.
 */
public enum GameMode {
    SIMPLE, ARCADE, REALISTIC, CUSTOM;

    /** Parse a config string in any case, defaulting to {@link #ARCADE} on null or anything unknown. */
    public static GameMode parse(String raw) {
        if (raw == null) return ARCADE;
        try {
            // Surrounding spaces and case are ignored, so " realistic " parses as REALISTIC.
            return GameMode.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return ARCADE;
        }
    }
}
