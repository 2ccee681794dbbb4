package com.taldator.craftyourpapers.map.web;

import java.util.List;
import java.util.UUID;

/**
 * A snapshot of the political picture, built from the territory manager and
 * consumed by every web-map bridge.
 *
 * @param nations the nation borders to draw (all nations, or just the dirty ones)
 * @param occupied the occupied-chunk overlay
 * @param showCapitals whether capital markers are shown
 * @param fillOpacity the configured claim fill opacity
 * @param lineOpacity the configured border line opacity
 */
public record WebmapSnapshot(List<NationView> nations, List<OccupiedView> occupied,
                             boolean showCapitals, double fillOpacity, double lineOpacity) {

    /**
     * One nation's paintable territory and its display data.
     *
     * @param id nation id
     * @param name bare nation name
     * @param rgb fill color as RGB
     * @param government government name (for tooltips)
     * @param members member count
     * @param claims land size in chunks
     * @param might member count plus guard weight
     * @param fallen whether the nation has fallen
     * @param label bare name, suffixed " (FALLEN)" when fallen
     * @param descriptionHtml popup HTML card
     * @param descriptionText one-line tooltip text
     * @param worlds the land as merged bounding boxes, one entry per world
     * @param capital the capital marker, or {@code null}
     */
    public record NationView(UUID id, String name, int rgb, String government, int members, int claims, int might,
                             boolean fallen, String label, String descriptionHtml, String descriptionText,
                             List<WorldRects> worlds, Capital capital) {
    }

    /**
     * Merged rectangles covering one world of a nation's land.
     *
     * @param worldUid world id
     * @param worldName world name
     * @param rects the merged bounding boxes
     */
    public record WorldRects(UUID worldUid, String worldName, List<Rect> rects) {
    }

    /**
     * A capital marker location.
     *
     * @param worldUid world id
     * @param worldName world name
     * @param x marker X (chunk center)
     * @param z marker Z (chunk center)
     */
    public record Capital(UUID worldUid, String worldName, int x, int z) {
    }

    /**
     * One occupied chunk to paint.
     *
     * @param worldUid world id
     * @param worldName world name
     * @param rect the chunk as a block rectangle
     * @param owner the owner nation name
     * @param occupier the occupying nation name
     */
    public record OccupiedView(UUID worldUid, String worldName, Rect rect, String owner, String occupier) {
    }
}
