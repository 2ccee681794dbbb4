/*
 * Draws nation territory, capitals and occupied areas from a WebmapSnapshot onto Dynmap as three
 * marker sets. Every operation looks the marker API up again through markerApi. Any LinkageError
 * or RuntimeException is caught and turned into attached being false instead of being thrown, so
 * the bridge degrades quietly when Dynmap is absent or unloaded. applyFull deletes and rebuilds
 * all three sets, applyNations removes and repaints only the dirty nations' markers, and
 * applyOccupied redraws the occupied set alone. Marker ids start with a per-nation prefix, which
 * is how a partial update finds one nation's old markers.
 */
package com.taldator.craftyourpapers.map.web;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.CircleMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

/** Dynmap marker adapter. */
public final class DynmapBridge implements WebmapBridge {

    /**
     * The same ids are used to create, look up and delete the sets, which is how later calls find
     * the markers that earlier calls left behind.
     */
    private static final String NATIONS_SET = "cyp-nations";
    private static final String CAPITALS_SET = "cyp-capitals";
    private static final String OCCUPIED_SET = "cyp-occupied";

    private final Plugin host;
    /**
     * Written by the Dynmap listener callbacks as well as by each apply call; volatile makes the
     * latest write visible to whichever thread calls isAttached.
     */
    private volatile boolean attached;
    /**
     * Keeps attach from registering a second listener when it is called again after a failure or a
     * detach.
     */
    private volatile boolean listenerRegistered;

    public DynmapBridge(Plugin host) {
        this.host = host;
    }

    @Override public String id() { return "dynmap"; }
    @Override public String pluginName() { return "dynmap"; }

    @Override
    public boolean attach() {
        try {
            if (!listenerRegistered) {
                listenerRegistered = true;
                DynmapCommonAPIListener.register(new DynmapCommonAPIListener() {
                    @Override
                    public void apiEnabled(DynmapCommonAPI api) {
                        // Dynmap calls this when its API becomes available; the apply methods
                        // still fetch the marker API themselves on each call.
                        attached = true;
                    }

                    @Override
                    public void apiDisabled(DynmapCommonAPI api) {
                        attached = false;
                    }
                });
            }
            // The listener only reports later enable and disable events, so current availability
            // is checked directly; attach returns true only if the marker API is ready right now.
            attached = markerApi() != null;
            return attached;
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
            return false;
        }
    }

    @Override
    public void detach() {
        // Cleared first so isAttached reads false even if removing the sets fails partway.
        attached = false;
        try {
            MarkerAPI api = markerApi();
            if (api == null) return;
            deleteSet(api, NATIONS_SET);
            deleteSet(api, CAPITALS_SET);
            deleteSet(api, OCCUPIED_SET);
        } catch (LinkageError | RuntimeException ignored) {
            // ignore
        }
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    /**
     * Returns null rather than throwing when Dynmap is missing, disabled, not a DynmapCommonAPI,
     * or its marker API is not initialized yet; callers treat null as not attached.
     */
    private MarkerAPI markerApi() {
        try {
            Plugin dynmap = host.getServer().getPluginManager().getPlugin("dynmap");
            if (dynmap == null || !dynmap.isEnabled() || !(dynmap instanceof DynmapCommonAPI api)) return null;
            if (!api.markerAPIInitialized()) return null;
            return api.getMarkerAPI();
        } catch (LinkageError | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Deleting a set removes every marker in it, which is how stale markers are wiped; a set that
     * does not exist is skipped.
     */
    private static void deleteSet(MarkerAPI api, String id) {
        MarkerSet set = api.getMarkerSet(id);
        if (set != null) set.deleteMarkerSet();
    }

    @Override
    public void applyFull(WebmapSnapshot snap) {
        try {
            MarkerAPI api = markerApi();
            if (api == null) {
                attached = false;
                return;
            }
            attached = true;
            // The sets are deleted and recreated rather than emptied, so no marker from an earlier
            // snapshot survives a full rebuild.
            deleteSet(api, NATIONS_SET);
            deleteSet(api, CAPITALS_SET);
            deleteSet(api, OCCUPIED_SET);

            // The final false asks Dynmap not to persist the set, so its contents come only from
            // snapshots applied during this run.
            MarkerSet nations = api.createMarkerSet(NATIONS_SET, "Nations", null, false);
            MarkerSet capitals = api.createMarkerSet(CAPITALS_SET, "Capitals", null, false);
            MarkerSet occupied = api.createMarkerSet(OCCUPIED_SET, "Occupied", null, false);

            styleSets(nations, capitals, occupied, snap);

            for (WebmapSnapshot.NationView nation : snap.nations()) {
                paintNation(nations, capitals, snap, nation);
            }
            paintOccupied(occupied, snap);
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
        }
    }

    @Override
    public void applyNations(WebmapSnapshot snap, Set<UUID> dirty) {
        try {
            MarkerAPI api = markerApi();
            if (api == null) {
                attached = false;
                return;
            }
            attached = true;
            MarkerSet nations = api.getMarkerSet(NATIONS_SET);
            MarkerSet capitals = api.getMarkerSet(CAPITALS_SET);
            // If either set is missing, such as before the first applyFull, a partial update has
            // nothing to patch and falls back to a full rebuild.
            if (nations == null || capitals == null) {
                applyFull(snap);
                return;
            }
            // Pruning runs for every dirty id, including nations no longer in the snapshot, so a
            // removed nation's markers disappear; then only dirty nations still present are
            // repainted.
            for (UUID nationId : dirty) {
                String prefix = markerPrefix(nationId);
                prunePrefix(nations, capitals, prefix);
            }
            for (WebmapSnapshot.NationView nation : snap.nations()) {
                if (!dirty.contains(nation.id())) continue;
                paintNation(nations, capitals, snap, nation);
            }
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
        }
    }

    @Override
    public void applyOccupied(WebmapSnapshot snap) {
        try {
            MarkerAPI api = markerApi();
            if (api == null) {
                attached = false;
                return;
            }
            MarkerSet occupied = api.getMarkerSet(OCCUPIED_SET);
            if (occupied == null) {
                occupied = api.createMarkerSet(OCCUPIED_SET, "Occupied", null, false);
                // Priority 12 and default visibility match what styleSets gives the occupied set
                // in applyFull.
                occupied.setLayerPriority(12);
                occupied.setHideByDefault(false);
            } else {
                // Loops over a copy so that deleting markers does not change the collection being
                // walked.
                for (AreaMarker marker : new ArrayList<>(occupied.getAreaMarkers())) {
                    marker.deleteMarker();
                }
            }
            paintOccupied(occupied, snap);
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
        }
    }

    private static void styleSets(MarkerSet nations, MarkerSet capitals, MarkerSet occupied, WebmapSnapshot snap) {
        // Distinct priorities 10, 11 and 12 give the three layers a fixed order, and none is
        // hidden by default.
        nations.setLayerPriority(10);
        nations.setHideByDefault(false);
        capitals.setLayerPriority(11);
        capitals.setHideByDefault(false);
        occupied.setLayerPriority(12);
        occupied.setHideByDefault(false);
    }

    private static String markerPrefix(UUID nationId) {
        // Example: a nation id beginning 123e4567-e89b gives cyp-123e4567-, so its markers are
        // cyp-123e4567-0, cyp-123e4567-1 and so on, plus cyp-123e4567-cap.
        return "cyp-" + nationId.toString().replace("-", "").substring(0, 8) + "-";
    }

    private static void prunePrefix(MarkerSet nations, MarkerSet capitals, String prefix) {
        for (AreaMarker marker : new ArrayList<>(nations.getAreaMarkers())) {
            if (marker.getMarkerID().startsWith(prefix)) marker.deleteMarker();
        }
        for (CircleMarker marker : new ArrayList<>(capitals.getCircleMarkers())) {
            if (marker.getMarkerID().startsWith(prefix)) marker.deleteMarker();
        }
    }

    private static void paintNation(MarkerSet nations, MarkerSet capitals, WebmapSnapshot snap, WebmapSnapshot.NationView n) {
        String p = markerPrefix(n.id());
        // The counter runs across all of the nation's worlds because every area lives in the one
        // nations set, where ids must stay distinct.
        int i = 0;
        for (WebmapSnapshot.WorldRects w : n.worlds()) {
            for (Rect r : w.rects()) {
                String id = p + (i++);
                // Rect bounds are inclusive block coordinates, so the far edge is x2 + 1; a rect
                // spanning 32..63 becomes a polygon from 32 to 64, covering all 32 blocks.
                double[] x = {r.x1(), r.x2() + 1, r.x2() + 1, r.x1()};
                double[] z = {r.z1(), r.z1(), r.z2() + 1, r.z2() + 1};
                AreaMarker area = nations.createAreaMarker(id, n.label(), false, w.worldName(), x, z, false);
                area.setFillStyle(snap.fillOpacity(), n.rgb());
                // A fallen nation keeps its fill colour but gets a dark red outline.
                int stroke = n.fallen() ? 0xAA0000 : n.rgb();
                area.setLineStyle(2, snap.lineOpacity(), stroke);
                area.setDescription(n.descriptionHtml());
            }
        }
        if (snap.showCapitals() && n.capital() != null) {
            WebmapSnapshot.Capital c = n.capital();
            // Centred on the capital block by adding 0.5, drawn at height 64 with radius 10 on
            // both axes; the cap suffix keeps it under the nation prefix so prunePrefix removes it
            // too.
            CircleMarker dot = capitals.createCircleMarker(p + "cap", n.label(), false, c.worldName(),
                    c.x() + 0.5, 64.0, c.z() + 0.5, 10.0, 10.0, false);
            dot.setFillStyle(0.9, 0xFFD700);
            dot.setLineStyle(2, 1.0, n.rgb());
            dot.setDescription(n.descriptionHtml());
        }
    }

    private static void paintOccupied(MarkerSet occupied, WebmapSnapshot snap) {
        int i = 0;
        for (WebmapSnapshot.OccupiedView occ : snap.occupied()) {
            // Positional ids are enough because applyFull and applyOccupied both empty the whole
            // occupied set before repainting.
            String id = "cypocc-" + (i++);
            double[] x = {occ.rect().x1(), occ.rect().x2() + 1, occ.rect().x2() + 1, occ.rect().x1()};
            double[] z = {occ.rect().z1(), occ.rect().z1(), occ.rect().z2() + 1, occ.rect().z2() + 1};
            AreaMarker area = occupied.createAreaMarker(id, occ.owner() + " <- " + occ.occupier(), false, occ.worldName(), x, z, false);
            area.setFillStyle(0.45, 0xFF2222);
            area.setLineStyle(3, 1.0, 0xFF2222);
            // Owner and occupier are escaped for the HTML description, while the label above uses
            // them as they are.
            area.setDescription("<b>" + escape(occ.owner()) + "</b> occupied by <b>" + escape(occ.occupier()) + "</b>");
        }
    }

    static String escape(String s) {
        if (s == null) return "?";
        // & is replaced first, because doing it after the other two would turn a new &lt; into
        // &amp;lt;; for example A<B&C becomes A&lt;B&amp;C, and null becomes ?.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
