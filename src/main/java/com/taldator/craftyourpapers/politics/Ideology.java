package com.taldator.craftyourpapers.politics;

/**
 * A nation's guiding ideology. Its effects are applied by the modules that read it by name.
 */
public enum Ideology {
    NONE,
    ISOLATIONIST,
    MERCANTILIST,
    MILITARIST,
    IMPERIALIST,
    THEOCRATIC;

    /** Parses an ideology name, falling back to {@link #NONE} for null or unknown input. */
    public static Ideology parse(String raw) {
        if (raw == null) return NONE;
        try {
            return Ideology.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return NONE;
        }
    }
}
