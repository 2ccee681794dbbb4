package com.taldator.craftyourpapers.map;

import com.taldator.craftyourpapers.config.GameMode;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * Renders a text map of nearby territory. The map is a square of chunks centered on a coordinate,
 * with one three-character cell per chunk. Cell glyphs are color-coded; {@code [X]} marks the
 * center. Under {@code REALISTIC} fog-of-war, foreign land uses the supplied {@link LandVisibility}
 * to decide what the viewer sees.
 */
public final class MapService {

    /**
     * Static helpers only; no instances.
     */
    private MapService() {
    }

    /**
     * @param manager       territory lookups (claims, nations, player nations)
     * @param mode          {@link GameMode#REALISTIC} enables fog-of-war; anything else shows all
     * @param viewerId      the player/entity viewing; {@code null} = no own nation
     * @param center        center chunk
     * @param radius        chunks in each direction from center (clamped to 1..8)
     * @param relations     supplies diplomatic relation for a viewer/owner nation pair, or null for neutral
     * @param visibility    resolves how much of a foreign nation's land the viewer can see (fog only)
     * @return map lines — one line per chunk row (color-coded)
     */
    public static List<String> render(TerritoryManager manager,
                                      GameMode mode,
                                      UUID viewerId,
                                      ChunkKey center,
                                      int radius,
                                      BiFunction<UUID, UUID, RelationType> relations,
                                      LandVisibility visibility) {
        Objects.requireNonNull(manager, "manager");
        Objects.requireNonNull(center, "center");
        // Radius is clamped to 1..8, so radius 20 gives 8 and a 17 x 17 grid.
        int r = Math.min(8, Math.max(1, radius));

        // The viewer's own nation id (null when the viewer is unknown or has no nation).
        UUID viewerNation = null;
        if (viewerId != null) {
            Nation own = manager.getPlayerNation(viewerId);
            viewerNation = own == null ? null : own.getId();
        }
        boolean fog = (mode == GameMode.REALISTIC);

        List<String> lines = new ArrayList<>(2 * r + 1);
        for (int dz = -r; dz <= r; dz++) {
            // Capacity counts only the three visible characters per cell; the color codes grow the
            // builder past it.
            StringBuilder row = new StringBuilder((r * 2 + 1) * 3);
            for (int dx = -r; dx <= r; dx++) {
                // The center is always drawn as [X], even when it is claimed.
                if (dx == 0 && dz == 0) { row.append("&f[X]"); continue; }
                ChunkKey key = new ChunkKey(center.worldId(), center.x() + dx, center.z() + dz);
                row.append(cell(manager, viewerNation, fog, key, relations, visibility));
            }
            lines.add(Messages.color(row.toString()));
        }
        return lines;
    }

    private static String cell(TerritoryManager manager, UUID viewerNation, boolean fog,
                               ChunkKey key, BiFunction<UUID, UUID, RelationType> relations,
                               LandVisibility visibility) {
        Claim claim = manager.getClaim(key);
        if (claim == null) return "&7[-]";

        // equals(null) is false, so a viewer with no nation never sees any land as their own.
        boolean isOwn = claim.nationId().equals(viewerNation);
        if (isOwn) {
            Nation n = manager.getNation(claim.nationId());
            boolean isCapital = (n != null && key.equals(n.getCapital()));
            return isCapital ? "&6[C]" : "&a[+]";
        }

        // Under fog with no visibility resolver, all foreign claims are drawn as shadow.
        if (fog && visibility == null) {
            return "&8[?]";
        }
        // HIDDEN is drawn exactly like unclaimed land; SHOWN falls through to relation coloring. A
        // viewer with no nation sees every foreign claim as shadow.
        if (fog && viewerNation != null) {
            LandVisibility.Kind vis = visibility.visible(viewerNation, claim.nationId(), key);
            if (vis == LandVisibility.Kind.HIDDEN) return "&7[-]";
            if (vis == LandVisibility.Kind.SHADOW) return "&8[?]";
        } else if (fog) {
            return "&8[?]";
        }

        // The claim is visible (no fog, or the viewer's nation perceives it): color by relation.
        Nation n = manager.getNation(claim.nationId());
        boolean isCapital = (n != null && key.equals(n.getCapital()));
        RelationType rel = (relations != null && viewerNation != null)
                ? relations.apply(viewerNation, claim.nationId()) : RelationType.NEUTRAL;
        // A resolver returning null counts as NEUTRAL.
        if (rel == null) rel = RelationType.NEUTRAL;
        // Exhaustive switch: a new RelationType constant will not compile until a case is added
        // here. Neutral and war capitals share the same glyph.
        return switch (rel) {
            case ALLIANCE -> isCapital ? "&b[C]" : "&b[*]";
            case NON_AGGRESSION -> isCapital ? "&e[C]" : "&e[=]";
            case TRADE -> isCapital ? "&d[C]" : "&d[$]";
            case NEUTRAL -> isCapital ? "&4[C]" : "&c[-]";
            case WAR -> isCapital ? "&4[C]" : "&4[!]";
        };
    }
}
