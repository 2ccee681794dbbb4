package com.taldator.craftyourpapers.diplomacy;

/**
 * Relaci\u00F3n oficial entre dos naciones. La situaci\u00F3n como vasallo/overlord NO es una
 * relaci\u00F3n de este enum: vive en el mapa de vasallajes del {@link DiplomacyManager}.
 */
public enum RelationType {
    NEUTRAL,
    WAR,
    ALLIANCE,
    NON_AGGRESSION, // pacto de no agresi\u00F3n (NAP)
    TRADE;          // pacto comercial

    /** Los pactos que se pueden romper. La guerra NO es rompible. */
    public boolean isBreakablePact() {
        // NEUTRAL and WAR are not pacts.
        return this == ALLIANCE || this == NON_AGGRESSION || this == TRADE;
    }

    /**
     * Parseo tolerante de tipos de PACTO (trim, may\u00FAsculas, guiones/espacios \u2192 _);
     * {@code null} si no es un pacto conocido.
     * Acepta alias "ALLY", "ALLIED", "NAP", "NONAGGRESSION", "PACT", "TRADE_DEAL", "COMMERCE".
     */
    public static RelationType parsePact(String raw) {
        if (raw == null) {
            return null;
        }
        // Each hyphen and each space becomes "_". For example, " non-aggression " becomes
        // "NON_AGGRESSION", but a double space gives "__" and no match.
        String n = raw.trim().toUpperCase().replace("-", "_").replace(" ", "_");
        return switch (n) {
            case "ALLIANCE", "ALLY", "ALLIED" -> ALLIANCE;
            case "NON_AGGRESSION", "NONAGGRESSION", "NAP", "PACT" -> NON_AGGRESSION;
            case "TRADE", "TRADE_DEAL", "COMMERCE" -> TRADE;
            // NEUTRAL and WAR also return null here.
            default -> null;
        };
    }
}
