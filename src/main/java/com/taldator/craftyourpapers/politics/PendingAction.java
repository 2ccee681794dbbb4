package com.taldator.craftyourpapers.politics;

import java.util.Objects;

/**
 * A typed, parameterized action behind a {@link Referendum}: instead of a
 * free-text question the proposal names exactly what passing it will do.
 */
public final class PendingAction {
    public enum Type {
        /** Dissolve the nation. */
        DISBAND,
        /** Change the government to {@link #targetGovernment()}. */
        GOVERNMENT_CHANGE,
        /** A treaty; {@code param} holds its spec. */
        TREATY
    }

    private final Type type;
    private final String param;

    private PendingAction(Type type, String param) {
        this.type = Objects.requireNonNull(type, "type");
        // A null param is stored as "", so getParam never returns null.
        this.param = param == null ? "" : param;
    }

    public static PendingAction disband() {
        return new PendingAction(Type.DISBAND, "");
    }

    public static PendingAction governmentChange(Government target) {
        Objects.requireNonNull(target, "target");
        // The enum name is stored so that targetGovernment can turn it back into a Government
        // through Government.parse.
        return new PendingAction(Type.GOVERNMENT_CHANGE, target.name());
    }

    public static PendingAction treaty(String spec) {
        Objects.requireNonNull(spec, "spec");
        return new PendingAction(Type.TREATY, spec);
    }

    public Type getType() { return type; }

    public String getParam() { return param; }

    /** Decodes the target for {@link Type#GOVERNMENT_CHANGE}, else {@code null}. */
    public Government targetGovernment() {
        // Government.parse falls back to ABSOLUTE. A GOVERNMENT_CHANGE with an unrecognised param
        // therefore decodes as ABSOLUTE, not null.
        return type == Type.GOVERNMENT_CHANGE ? Government.parse(param) : null;
    }
}
