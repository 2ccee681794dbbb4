/*
 * Draws the same snapshot data onto squaremap. There, markers live in layer providers registered
 * in each map world rather than in global sets. Nations, capitals and occupied zones each have a
 * cache from world UUID to provider; layerFor fills these caches lazily, and every apply method
 * shares them. applyFull empties every cached layer, drops the caches, recreates layers for each
 * world holding nation territory, then repaints through applyNations with a null dirty set and
 * through applyOccupied. Marker keys carry a per-nation prefix so one nation can be pruned and
 * repainted alone, and any LinkageError or RuntimeException marks the bridge detached.
 */
package com.taldator.craftyourpapers.map.web;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Circle;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;
import xyz.jpenilla.squaremap.api.marker.Rectangle;

public final class SquaremapBridge implements WebmapBridge {

    private static final String NATIONS_KEY = "cyp-nations";
    private static final String CAPITALS_KEY = "cyp-capitals";
    private static final String OCCUPIED_KEY = "cyp-occupied";

    private final Plugin host;
    private volatile boolean attached;
    /**
     * Keyed by Bukkit world UUID; a world absent here has no provider yet or was cleared, and
     * layerFor adds it on first use.
     */
    private final Map<UUID, SimpleLayerProvider> nationsLayers = new ConcurrentHashMap<>();
    private final Map<UUID, SimpleLayerProvider> capitalsLayers = new ConcurrentHashMap<>();
    private final Map<UUID, SimpleLayerProvider> occupiedLayers = new ConcurrentHashMap<>();

    public SquaremapBridge(Plugin host) {
        this.host = host;
    }

    @Override public String id() { return "squaremap"; }
    @Override public String pluginName() { return "squaremap"; }

    @Override
    public boolean attach() {
        try {
            // Only checks that the squaremap API can be obtained, since get() throws when it is
            // unavailable; no layer exists until something is painted.
            SquaremapProvider.get();
            attached = true;
            return true;
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
            return false;
        }
    }

    @Override
    public void detach() {
        // Caches are dropped and the three layer keys unregistered from every map world, so a
        // later paint builds fresh providers.
        attached = false;
        nationsLayers.clear();
        capitalsLayers.clear();
        occupiedLayers.clear();
        try {
            for (MapWorld world : SquaremapProvider.get().mapWorlds()) {
                world.layerRegistry().unregister(Key.key(NATIONS_KEY));
                world.layerRegistry().unregister(Key.key(CAPITALS_KEY));
                world.layerRegistry().unregister(Key.key(OCCUPIED_KEY));
            }
        } catch (LinkageError | RuntimeException ignored) {
            // ignore
        }
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public void applyFull(WebmapSnapshot snap) {
        try {
            SquaremapProvider.get();
            attached = true;
            // Clearing the caches does not unregister layers. layerFor then hits the
            // already-registered keys and reuses the existing providers, so their markers are
            // emptied first.
            for (SimpleLayerProvider layer : nationsLayers.values()) layer.clearMarkers();
            for (SimpleLayerProvider layer : capitalsLayers.values()) layer.clearMarkers();
            for (SimpleLayerProvider layer : occupiedLayers.values()) layer.clearMarkers();
            nationsLayers.clear();
            capitalsLayers.clear();
            occupiedLayers.clear();

            // Layers are created for every world where any nation has territory before any marker
            // is painted.
            for (WebmapSnapshot.NationView n : snap.nations()) {
                for (WebmapSnapshot.WorldRects w : n.worlds()) {
                    layerFor(w.worldUid(), nationsLayers, NATIONS_KEY, "Nations", 10);
                    layerFor(w.worldUid(), capitalsLayers, CAPITALS_KEY, "Capitals", 11);
                }
            }

            // A null dirty set repaints every nation; removed nations need no pruning here because
            // all layers were just emptied.
            applyNations(snap, null);
            applyOccupied(snap);
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
        }
    }

    @Override
    public void applyNations(WebmapSnapshot snap, Set<UUID> dirty) {
        try {
            SquaremapProvider.get();
            attached = true;

            for (WebmapSnapshot.NationView n : snap.nations()) {
                // With a dirty set, only nations whose id is in it are pruned and repainted; with
                // null, all of them are.
                if (dirty != null && !dirty.contains(n.id())) continue;
                String p = markerPrefix(n.id());
                // The nation's markers are pruned from every cached world, so a world it no longer
                // holds keeps none, then repainted in each world it has territory in.
                for (SimpleLayerProvider layer : nationsLayers.values()) prunePrefix(layer, p);
                for (SimpleLayerProvider layer : capitalsLayers.values()) prunePrefix(layer, p);
                for (WebmapSnapshot.WorldRects w : n.worlds()) {
                    SimpleLayerProvider nationLayer = layerFor(w.worldUid(), nationsLayers, NATIONS_KEY, "Nations", 10);
                    SimpleLayerProvider capitalLayer = layerFor(w.worldUid(), capitalsLayers, CAPITALS_KEY, "Capitals", 11);
                    // layerFor returns null when the world is not loaded or squaremap has it
                    // disabled, so that world's territory is skipped instead of failing the whole
                    // update.
                    if (nationLayer == null || capitalLayer == null) continue;

                    paintNation(nationLayer, capitalLayer, snap, n, w);
                }
            }

            // Dirty ids missing from the snapshot belong to nations the loop above never visits,
            // so their leftover markers are pruned here.
            if (dirty != null) {
                Set<UUID> liveNationIds = new HashSet<>();
                for (WebmapSnapshot.NationView n : snap.nations()) liveNationIds.add(n.id());
                for (UUID nationId : dirty) {
                    if (liveNationIds.contains(nationId)) continue;
                    String prefix = markerPrefix(nationId);
                    for (SimpleLayerProvider layer : nationsLayers.values()) prunePrefix(layer, prefix);
                    for (SimpleLayerProvider layer : capitalsLayers.values()) prunePrefix(layer, prefix);
                }
            }
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
        }
    }

    @Override
    public void applyOccupied(WebmapSnapshot snap) {
        try {
            SquaremapProvider.get();
            // Every occupied layer is emptied and all zones re-added, so keys can be plain
            // positions: the third zone is cypocc-2 whatever world it is in.
            for (SimpleLayerProvider layer : occupiedLayers.values()) layer.clearMarkers();
            int i = 0;
            for (WebmapSnapshot.OccupiedView occ : snap.occupied()) {
                SimpleLayerProvider layer = layerFor(occ.worldUid(), occupiedLayers, OCCUPIED_KEY, "Occupied", 12);
                if (layer == null) continue;
                // Rect bounds are inclusive, so the far corner is x2 + 1, z2 + 1; a rect spanning
                // 0..15 by 0..15 becomes a square from (0,0) to (16,16).
                Rectangle marker = Marker.rectangle(
                    Point.of(occ.rect().x1(), occ.rect().z1()),
                    Point.of(occ.rect().x2() + 1, occ.rect().z2() + 1));
                marker.markerOptions(warOptions(occ.owner() + " <- " + occ.occupier()));
                layer.addMarker(Key.key("cypocc-" + (i++)), marker);
            }
        } catch (LinkageError | RuntimeException ex) {
            attached = false;
        }
    }

    private SimpleLayerProvider layerFor(UUID worldUid, Map<UUID, SimpleLayerProvider> cache,
                                       String key, String label, int priority) {
        // A cache hit skips the Bukkit and squaremap lookups entirely.
        SimpleLayerProvider cached = cache.get(worldUid);
        if (cached != null) return cached;
        try {
            World world = host.getServer().getWorld(worldUid);
            // Null means the server does not know this world or squaremap does not render it;
            // callers skip such worlds.
            if (world == null) return null;
            Optional<MapWorld> mapWorldOpt = SquaremapProvider.get().getWorldIfEnabled(BukkitAdapter.worldIdentifier(world));
            if (mapWorldOpt.isEmpty()) return null;
            // Label and priority come from the caller (10 for nations, 11 for capitals, 12 for
            // occupied); each layer shows its controls and is visible by default.
            SimpleLayerProvider provider = SimpleLayerProvider.builder(label)
                .showControls(true)
                .defaultHidden(false)
                .layerPriority(priority)
                .zIndex(250)
                .build();
            try {
                mapWorldOpt.get().layerRegistry().register(Key.key(key), provider);
            } catch (IllegalArgumentException alreadyRegistered) {
                // Key already registered: reuse the existing provider if it is a SimpleLayerProvider.
                LayerProvider existing = mapWorldOpt.get().layerRegistry().get(Key.key(key));
                if (existing instanceof SimpleLayerProvider sp) {
                    cache.put(worldUid, sp);
                    return sp;
                }
                return null;
            }
            // Only registered or reused providers are cached, so a world that returned null is
            // looked up again on the next call.
            cache.put(worldUid, provider);
            return provider;
        } catch (LinkageError | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Same scheme as the Dynmap bridge: cyp-, then the first 8 hex digits of the id without
     * dashes, then a dash.
     */
    private static String markerPrefix(UUID nationId) {
        return "cyp-" + nationId.toString().replace("-", "").substring(0, 8) + "-";
    }

    private static void prunePrefix(SimpleLayerProvider layer, String prefix) {
        // Walks a copy of the keys so that removing markers does not alter the map being iterated;
        // the prefix is matched against each key's string id.
        for (Key key : new ArrayList<>(layer.registeredMarkers().keySet())) {
            if (key.getKey().startsWith(prefix)) layer.removeMarker(key);
        }
    }

    private static void paintNation(SimpleLayerProvider nationLayer, SimpleLayerProvider capitalLayer,
                                  WebmapSnapshot snap, WebmapSnapshot.NationView n, WebmapSnapshot.WorldRects w) {
        String p = markerPrefix(n.id());
        // WebColors splits the packed 0xRRGGBB value into channels for java.awt.Color; 0x55FF55
        // gives 85, 255 and 85.
        Color fill = new Color(WebColors.red(n.rgb()), WebColors.green(n.rgb()), WebColors.blue(n.rgb()));
        // A fallen nation gets a dark red outline on its areas and on its capital dot.
        Color line = n.fallen() ? new Color(0xAA, 0x00, 0x00) : fill;
        // The index restarts for each world because each world has its own provider, so a key such
        // as cyp-123e4567-0 can exist in two worlds without clashing.
        int i = 0;
        for (Rect r : w.rects()) {
            Rectangle area = Marker.rectangle(
                Point.of(r.x1(), r.z1()),
                Point.of(r.x2() + 1, r.z2() + 1));
            area.markerOptions(MarkerOptions.builder()
                .fill(true).fillColor(fill).fillOpacity(snap.fillOpacity())
                .stroke(true).strokeColor(line).strokeWeight(2).strokeOpacity(snap.lineOpacity())
                .clickTooltip(n.descriptionText())
                .build());
            nationLayer.addMarker(Key.key(p + (i++)), area);
        }
        // paintNation runs once per world, so the capital is drawn only in the world that contains
        // it.
        if (snap.showCapitals() && n.capital() != null
                && n.capital().worldUid().equals(w.worldUid())) {
            WebmapSnapshot.Capital c = n.capital();
            // Circle of radius 8 centred on the middle of the capital block.
            Circle dot = Marker.circle(Point.of(c.x() + 0.5, c.z() + 0.5), 8.0);
            dot.markerOptions(MarkerOptions.builder()
                .fill(true).fillColor(new Color(0xFF, 0xD7, 0x00)).fillOpacity(0.9)
                .stroke(true).strokeColor(line).strokeWeight(2).strokeOpacity(1.0)
                .clickTooltip("Capital of " + n.name())
                .build());
            capitalLayer.addMarker(Key.key(p + "cap"), dot);
        }
    }

    /**
     * Shared style for occupied zones: a translucent red fill, a solid red outline, and the title
     * shown as the click tooltip.
     */
    private static MarkerOptions warOptions(String title) {
        return MarkerOptions.builder()
            .fill(true).fillColor(new Color(0xFF, 0x22, 0x22)).fillOpacity(0.45)
            .stroke(true).strokeColor(new Color(0xFF, 0x22, 0x22)).strokeWeight(3).strokeOpacity(1.0)
            .clickTooltip(title)
            .build();
    }
}
