/*
 * Mirrors nation territory, capital pins and occupied zones from a WebmapSnapshot onto every
 * matching BlueMap map as shape markers held in three marker sets per map. attach registers
 * BlueMap enable and disable callbacks once and reports whether an API instance exists now. Each
 * apply method fetches BlueMapAPI.getInstance again and clears the attached flag when BlueMap is
 * absent or a call throws. applyFull replaces all three sets on every map, then calls applyNations
 * with a null dirty set and applyOccupied. Each nation's marker keys start with markerPrefix, and
 * pruning relies on that prefix.
 */
package com.taldator.craftyourpapers.map.web;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

public final class BluemapBridge implements WebmapBridge {

    /**
     * Marker-set ids used as keys in every map's marker-set map; detach, applyFull and the apply
     * methods all find the sets through these ids.
     */
    private static final String NATIONS_SET = "cyp-nations";
    private static final String CAPITALS_SET = "cyp-capitals";
    private static final String OCCUPIED_SET = "cyp-occupied";
    /** Fixed height at which all shape markers are drawn. */
    private static final float MARKER_Y = 65f;

    private final Plugin host;
    /**
     * Written both by the BlueMap callbacks and by the apply methods; volatile makes each write
     * visible to isAttached without locking.
     */
    private volatile boolean attached;
    /**
     * Keeps repeated attach calls from registering the onEnable and onDisable consumers more than
     * once.
     */
    private volatile boolean listenersRegistered;

    public BluemapBridge(Plugin host) {
        this.host = host;
    }

    @Override
    public String id() {
        return "bluemap";
    }

    @Override
    public String pluginName() {
        return "BlueMap";
    }

    @Override
    public boolean attach() {
        try {
            if (!listenersRegistered) {
                // Set before registering, so if registration throws the flag stays true and later
                // attach calls do not try again.
                listenersRegistered = true;
                BlueMapAPI.onEnable(api -> attached = true);
                BlueMapAPI.onDisable(api -> attached = false);
            }
            // Reports only whether BlueMap is loaded right now; if it loads later, the onEnable
            // callback sets attached.
            attached = BlueMapAPI.getInstance().isPresent();
            return attached;
        } catch (LinkageError | RuntimeException e) {
            attached = false;
            return false;
        }
    }

    @Override
    public void detach() {
        // Cleared first, so isAttached returns false even if removing the sets below fails.
        attached = false;
        try {
            BlueMapAPI.getInstance().ifPresent(api -> {
                for (BlueMapWorld world : api.getWorlds()) {
                    for (BlueMapMap map : world.getMaps()) {
                        map.getMarkerSets().remove(NATIONS_SET);
                        map.getMarkerSets().remove(CAPITALS_SET);
                        map.getMarkerSets().remove(OCCUPIED_SET);
                    }
                }
            });
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public void applyFull(WebmapSnapshot snapshot) {
        try {
            Optional<BlueMapAPI> opt = BlueMapAPI.getInstance();
            if (opt.isEmpty()) {
                attached = false;
                return;
            }
            attached = true;
            BlueMapAPI api = opt.get();
            // Fresh sets: drop + recreate so a full re-render cannot leave stale shapes behind.
            for (BlueMapWorld world : api.getWorlds()) {
                for (BlueMapMap map : world.getMaps()) {
                    map.getMarkerSets().remove(NATIONS_SET);
                    map.getMarkerSets().remove(CAPITALS_SET);
                    map.getMarkerSets().remove(OCCUPIED_SET);
                    // The new empty sets replace the old ones, so shapes of nations no longer in
                    // the snapshot cannot survive a full render.
                    map.getMarkerSets().put(NATIONS_SET, labeledSet("Nations"));
                    map.getMarkerSets().put(CAPITALS_SET, labeledSet("Capitals"));
                    map.getMarkerSets().put(OCCUPIED_SET, labeledSet("Occupied"));
                }
            }
            // A null dirty set repaints every nation, and pruneDisbanded is skipped because the
            // fresh sets hold nothing stale.
            applyNations(snapshot, null);
            applyOccupied(snapshot);
        } catch (LinkageError | RuntimeException e) {
            attached = false;
        }
    }

    @Override
    public void applyNations(WebmapSnapshot snapshot, Set<UUID> dirty) {
        try {
            Optional<BlueMapAPI> opt = BlueMapAPI.getInstance();
            if (opt.isEmpty()) {
                attached = false;
                return;
            }
            attached = true;
            BlueMapAPI api = opt.get();
            for (WebmapSnapshot.NationView nation : snapshot.nations()) {
                // With a dirty set, only the nations named in it are pruned and repainted; all
                // others keep their markers.
                if (dirty != null && !dirty.contains(nation.id())) {
                    continue;
                }
                // All markers of one nation share this prefix, so they can be pruned by key: from
                // every map first, so a world it no longer holds keeps none.
                String prefix = markerPrefix(nation.id());
                for (BlueMapWorld world : api.getWorlds()) {
                    for (BlueMapMap map : world.getMaps()) {
                        prunePrefix(setOf(map, NATIONS_SET, "Nations"), prefix);
                        prunePrefix(setOf(map, CAPITALS_SET, "Capitals"), prefix);
                    }
                }
                for (WebmapSnapshot.WorldRects world : nation.worlds()) {
                    // mapsOf returns an empty list when BlueMap does not know the world, so after
                    // pruning the nation has no markers there.
                    for (BlueMapMap map : mapsOf(api, world.worldUid(), world.worldName())) {
                        MarkerSet nations = setOf(map, NATIONS_SET, "Nations");
                        MarkerSet capitals = setOf(map, CAPITALS_SET, "Capitals");
                        // Re-paint in place: re-add this nation's markers in this world.
                        paintNation(nations, capitals, snapshot, nation, world);
                    }
                }
            }
            // Dirty ids missing from the snapshot are never visited by the loop above, so their
            // old markers are removed here.
            if (dirty != null) {
                pruneDisbanded(api, snapshot, dirty);
            }
        } catch (LinkageError | RuntimeException e) {
            attached = false;
        }
    }

    @Override
    public void applyOccupied(WebmapSnapshot snapshot) {
        try {
            Optional<BlueMapAPI> opt = BlueMapAPI.getInstance();
            if (opt.isEmpty()) {
                attached = false;
                return;
            }
            // Unlike the other apply methods, success here does not set attached to true.
            BlueMapAPI api = opt.get();
            // Sweep-and-redraw the occupied overlay: clear every map's set once, so a map left with
            // no occupation keeps none, then repaint.
            for (BlueMapWorld world : api.getWorlds()) {
                for (BlueMapMap map : world.getMaps()) {
                    // setOf creates any missing set here, so the lookup below normally finds one;
                    // the null check skips a map that still has none.
                    setOf(map, OCCUPIED_SET, "Occupied").getMarkers().clear();
                }
            }
            // A single counter across all zones and maps keeps keys unique within each set:
            // cypocc-0, cypocc-1 and so on.
            int index = 0;
            for (WebmapSnapshot.OccupiedView occupied : snapshot.occupied()) {
                for (BlueMapMap map : mapsOf(api, occupied.worldUid(), occupied.worldName())) {
                    MarkerSet set = map.getMarkerSets().get(OCCUPIED_SET);
                    if (set == null) {
                        continue;
                    }
                    // x2 and z2 are raised by one so the far edge lies past the last block. For x1
                    // = 0 and x2 = 15 the shape spans 0 to 16.
                    ShapeMarker marker = ShapeMarker.builder()
                            .label(occupied.owner() + " <- " + occupied.occupier())
                            .shape(Shape.createRect(
                                    occupied.rect().x1(), occupied.rect().z1(),
                                    occupied.rect().x2() + 1, occupied.rect().z2() + 1), MARKER_Y)
                            .lineColor(new Color(255, 34, 34))
                            .fillColor(new Color(255, 34, 34, 0.45f))
                            .lineWidth(3)
                            .depthTestEnabled(false)
                            .build();
                    set.getMarkers().put("cypocc-" + (index++), marker);
                }
            }
        } catch (LinkageError | RuntimeException e) {
            attached = false;
        }
    }

    private static MarkerSet labeledSet(String label) {
        // The label is the name BlueMap shows for the set; the set can be toggled and is visible
        // by default.
        MarkerSet set = new MarkerSet(label);
        set.setToggleable(true);
        set.setDefaultHidden(false);
        return set;
    }

    /**
     * Get-or-create, so callers never receive null. A set added here persists on the map.
     */
    private static MarkerSet setOf(BlueMapMap map, String id, String label) {
        MarkerSet set = map.getMarkerSets().get(id);
        if (set == null) {
            set = labeledSet(label);
            map.getMarkerSets().put(id, set);
        }
        return set;
    }

    private static String markerPrefix(UUID nationId) {
        // Builds "cyp-", then the first eight hex digits of the id with dashes removed, then "-".
        // For an id starting 123e4567-e89b, the result is "cyp-123e4567-".
        return "cyp-" + nationId.toString().replace("-", "").substring(0, 8) + "-";
    }

    private static void prunePrefix(MarkerSet set, String prefix) {
        // removeIf on the key view removes the matching markers from the set itself.
        set.getMarkers().keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** Drops markers of dirty nations that no longer appear in the snapshot (disbanded). */
    private void pruneDisbanded(BlueMapAPI api, WebmapSnapshot snapshot, Set<UUID> dirty) {
        // Ids still present in the snapshot; a dirty id outside this set counts as disbanded.
        Set<UUID> live = new HashSet<>();
        for (WebmapSnapshot.NationView nation : snapshot.nations()) {
            live.add(nation.id());
        }
        for (UUID id : dirty) {
            if (live.contains(id)) {
                continue;
            }
            String prefix = markerPrefix(id);
            for (BlueMapWorld world : api.getWorlds()) {
                for (BlueMapMap map : world.getMaps()) {
                    // Uses get rather than setOf, so no empty sets are created on maps that never
                    // had any.
                    MarkerSet nations = map.getMarkerSets().get(NATIONS_SET);
                    MarkerSet capitals = map.getMarkerSets().get(CAPITALS_SET);
                    if (nations != null) {
                        prunePrefix(nations, prefix);
                    }
                    if (capitals != null) {
                        prunePrefix(capitals, prefix);
                    }
                }
            }
        }
    }

    /** Paints one nation's rect border + translucent fill + capital pin into the given sets. */
    private static void paintNation(MarkerSet nations, MarkerSet capitals, WebmapSnapshot snapshot,
                                    WebmapSnapshot.NationView nation, WebmapSnapshot.WorldRects world) {
        String prefix = markerPrefix(nation.id());
        // The border uses the nation colour at full opacity; the fill uses the same RGB with the
        // snapshot's fill opacity as alpha.
        Color line = new Color(
                WebColors.red(nation.rgb()), WebColors.green(nation.rgb()), WebColors.blue(nation.rgb()));
        Color fill = new Color(
                WebColors.red(nation.rgb()), WebColors.green(nation.rgb()), WebColors.blue(nation.rgb()),
                (float) snapshot.fillOpacity());
        // A fallen nation keeps its fill colour but gets a dark red border.
        if (nation.fallen()) {
            line = new Color(170, 0, 0);
        }
        int index = 0;
        for (Rect rect : world.rects()) {
            ShapeMarker marker = ShapeMarker.builder()
                    .label(nation.label())
                    .shape(Shape.createRect(
                            rect.x1(), rect.z1(),
                            rect.x2() + 1, rect.z2() + 1), MARKER_Y)
                    .lineColor(line)
                    .fillColor(fill)
                    .lineWidth(2)
                    .depthTestEnabled(false)
                    .build();
            try {
                // Guarded on its own, so if setting the detail fails the marker is still added,
                // just without its HTML detail.
                marker.setDetail(nation.descriptionHtml());
            } catch (LinkageError | RuntimeException ignored) {
            }
            // Keys run prefix0, prefix1 and so on per world. The same keys are reused on each
            // repaint, and the prune beforehand removes leftovers when the rect count shrinks.
            nations.getMarkers().put(prefix + (index++), marker);
        }

        // Capital pin: a small filled rect around the capital.
        if (snapshot.showCapitals() && nation.capital() != null
                && nation.capital().worldUid().equals(world.worldUid())) {
            // The pin is drawn only on maps of the world that holds the capital; other worlds of
            // the nation get none.
            WebmapSnapshot.Capital capital = nation.capital();
            // The rect spans capital.x - 4 to capital.x + 5, which covers nine blocks centred on
            // the capital. For x = 100 it runs from 96 to 105.
            ShapeMarker pin = ShapeMarker.builder()
                    .label("Capital of " + nation.name())
                    .shape(Shape.createRect(capital.x() - 4, capital.z() - 4,
                            capital.x() + 5, capital.z() + 5), MARKER_Y)
                    .lineColor(line)
                    .fillColor(new Color(255, 215, 0, 0.9f))
                    .lineWidth(2)
                    .depthTestEnabled(false)
                    .build();
            // The fixed "cap" key means each nation has at most one pin per map, and a repaint
            // overwrites it.
            capitals.getMarkers().put(prefix + "cap", pin);
        }
    }

    /**
     * Maps whose world is {@code worldUid}. The world is looked up by UUID and, failing that, by a
     * BlueMap world whose id equals {@code worldName}.
     */
    static List<BlueMapMap> mapsOf(BlueMapAPI api, UUID worldUid, String worldName) {
        List<BlueMapMap> maps = new ArrayList<>();
        // The lookup by UUID is tried first; the name fallback runs only when it finds nothing.
        Optional<BlueMapWorld> world = api.getWorld(worldUid);
        if (world.isEmpty()) {
            for (BlueMapWorld candidate : api.getWorlds()) {
                // Compares the BlueMap world id with worldName exactly, and the first match wins.
                if (candidate.getId().equals(worldName)) {
                    world = Optional.of(candidate);
                    break;
                }
            }
        }
        // With no matching world the list stays empty, so callers paint nothing for that world.
        world.ifPresent(w -> maps.addAll(w.getMaps()));
        return maps;
    }
}
