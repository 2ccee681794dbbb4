package com.taldator.craftyourpapers.territory;

/**
 * Nation flags: an explicit hostile-mob override (null = unset) and banner
 * strings for the nation flag and army banner. Mutable; banner fields may be
 * null (unset).
 */
public final class NationFlags {

    /**
     * A Boolean is used so that null (no explicit override) stays distinct from false.
     */
    private Boolean denyHostile;
    private String flagBanner;
    private String armyBanner;

    public NationFlags() {
    }

    /** Copy constructor. */
    public NationFlags(NationFlags other) {
        this.denyHostile = other.denyHostile;
        this.flagBanner = other.flagBanner;
        this.armyBanner = other.armyBanner;
    }

    public Boolean getDenyHostile() {
        return denyHostile;
    }

    /** Sets (or clears with null) the explicit hostile-mob override. */
    public void setDenyHostile(Boolean denyHostile) {
        this.denyHostile = denyHostile;
    }

    public String getFlagBanner() {
        return flagBanner;
    }

    public void setFlagBanner(String flagBanner) {
        this.flagBanner = flagBanner;
    }

    public String getArmyBanner() {
        return armyBanner;
    }

    public void setArmyBanner(String armyBanner) {
        this.armyBanner = armyBanner;
    }
}
