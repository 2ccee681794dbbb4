package com.taldator.craftyourpapers.map.web;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.config.PluginConfig;
import com.taldator.craftyourpapers.military.Guard;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Owns the external web-map bridges and keeps them in sync with the territory
 * data.
 *
 * <p>Sync is dirty-driven: a nation is marked for repaint via
 * {@link #markDirty(UUID)}, and a periodic timer flushes <em>only</em> that set.
 * A full rebuild happens on the first flush and after {@link #markAll()}.
 * Bridges for absent web-map plugins are skipped entirely.
 */
public final class WebmapManager implements Listener {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final MilitaryManager military;
    private final List<WebmapBridge> bridges = new ArrayList<>();
    /** Nations whose map presence changed since the last flush. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /** A full rebuild is owed to every bridge on its next flush. */
    private final AtomicBoolean fullRebuild = new AtomicBoolean(true);

    public WebmapManager(CraftYourPapersPlugin plugin, TerritoryManager territory, MilitaryManager military) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        // May be null: guard weight and occupations are then left out of every snapshot.
        this.military = military;
    }

    /** Queues a full repaint of every nation at the next flush. */
    public void markAll() {
        fullRebuild.set(true);
        // The full rebuild repaints everything, so per-nation marks queued so far are redundant.
        dirty.clear();
    }

    /** Queues a repaint for one nation (cheap; coalesced, applied at the next flush). */
    public void markDirty(UUID nationId) {
        if (nationId != null) {
            dirty.add(nationId);
        }
    }

    /** Installs the bridges it can, attaches immediately if their plugin is loaded, and starts the interval loop. */
    public void start() {
        addBridge("dynmap", "com.taldator.craftyourpapers.map.web.DynmapBridge");
        addBridge("BlueMap", "com.taldator.craftyourpapers.map.web.BluemapBridge");
        addBridge("squaremap", "com.taldator.craftyourpapers.map.web.SquaremapBridge");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        attachAll();
        // Floored at 10 seconds and converted to ticks at 20 per second, e.g. 30 s gives 600 ticks
        // for both the delay and the period. The task runs off the main thread, which is why the
        // dirty set is concurrent and the flag atomic.
        long seconds = Math.max(10L, plugin.getPluginConfig().getWebmapRefreshSeconds());
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::flush, seconds * 20L, seconds * 20L);
    }

    private void addBridge(String pluginName, String className) {
        if (plugin.getServer().getPluginManager().getPlugin(pluginName) == null) {
            return;
        }
        try {
            // Loading by name means a bridge class is only loaded when its map plugin is present;
            // LinkageError covers a bridge whose map API classes cannot be resolved.
            Class<?> clazz = Class.forName(className);
            WebmapBridge bridge = (WebmapBridge) clazz.getConstructor(Plugin.class).newInstance(plugin);
            bridges.add(bridge);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Webmap bridge for " + pluginName + " unavailable", ex);
        }
    }

    public void stop() {
        for (WebmapBridge bridge : bridges) {
            // Each bridge is detached on its own, so one failure does not leave the rest attached.
            try {
                bridge.detach();
            } catch (RuntimeException | LinkageError ex) {
                plugin.getLogger().log(Level.WARNING, "Could not detach " + bridge.id(), ex);
            }
        }
    }

    /** A web-map plugin came online after us: attach and queue a full paint. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        String name = event.getPlugin().getName();
        if (!isMapPlugin(name)) {
            return;
        }
        // start() only installed bridges for map plugins already present, so one enabled later
        // gets its bridge here.
        if (bridges.stream().noneMatch(bridge -> bridge.pluginName().equals(name))) {
            addBridge(name, switch (name) {
                case "dynmap" -> "com.taldator.craftyourpapers.map.web.DynmapBridge";
                case "BlueMap" -> "com.taldator.craftyourpapers.map.web.BluemapBridge";
                default -> "com.taldator.craftyourpapers.map.web.SquaremapBridge";
            });
        }
        // Only a successful attach triggers the immediate full paint, which runs on the event's
        // thread rather than waiting for the timer.
        if (attachAll()) {
            markAll();
            flush();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        String name = event.getPlugin().getName();
        // Only the bridge tied to the disabled plugin is detached; the others keep running.
        for (WebmapBridge bridge : bridges) {
            if (bridge.pluginName().equals(name)) {
                try {
                    bridge.detach();
                } catch (RuntimeException | LinkageError ignored) {
                    // nothing left to clean
                }
            }
        }
    }

    private static boolean isMapPlugin(String name) {
        return name.equals("dynmap") || name.equals("BlueMap") || name.equals("squaremap");
    }

    /** Attaches every enabled bridge whose plugin is present. Returns true if any is live. */
    private boolean attachAll() {
        boolean live = false;
        for (WebmapBridge bridge : bridges) {
            if (!bridgeEnabled(bridge.id())
                    || plugin.getServer().getPluginManager().getPlugin(bridge.pluginName()) == null) {
                continue;
            }
            try {
                if (bridge.attach()) {
                    live = true;
                }
            } catch (RuntimeException | LinkageError ex) {
                plugin.getLogger().log(Level.WARNING, "Could not attach " + bridge.id(), ex);
            }
        }
        return live;
    }

    private boolean bridgeEnabled(String id) {
        // Ids are matched in lower case, unlike plugin names; an unknown id counts as disabled.
        return switch (id) {
            case "dynmap" -> plugin.getPluginConfig().isWebmapDynmap();
            case "bluemap" -> plugin.getPluginConfig().isWebmapBluemap();
            case "squaremap" -> plugin.getPluginConfig().isWebmapSquaremap();
            default -> false;
        };
    }

    /**
     * The interval flush: apply pending work to attached bridges. Skips
     * entirely when there is nothing to do.
     */
    synchronized void flush() {
        // Failures are logged here instead of propagating out of the timer task or the enable
        // handler.
        try {
            if (!plugin.getPluginConfig().isWebmapEnabled() || !plugin.getPluginConfig().isModuleEnabled("map")) {
                return;
            }
            boolean full = fullRebuild.getAndSet(false);
            // The full flag is taken before the live check below; a full rebuild owed while no
            // bridge is live is put back for a later flush.
            attachAll(); // a web-map plugin may have come online since start
            boolean anyLive = false;
            for (WebmapBridge bridge : bridges) {
                if (bridgeEnabled(bridge.id()) && bridge.isAttached()) {
                    anyLive = true;
                    break;
                }
            }
            if (!anyLive) {
                // With no live bridge, pending nation marks are dropped, since nothing would
                // receive them.
                if (!full) {
                    dirty.clear();
                } else {
                    fullRebuild.set(true);
                }
                return;
            }
            if (full) {
                // A null filter builds every nation, so no dirty set is needed here.
                WebmapSnapshot snapshot = assemble(null);
                for (WebmapBridge bridge : bridges) {
                    apply(bridge, () -> bridge.applyFull(snapshot));
                }
                return;
            }
            if (dirty.isEmpty()) {
                return;
            }
            // Copy first, then remove only the copied ids, so a nation marked while this flush
            // runs stays queued for the next one rather than being lost to a clear().
            Set<UUID> batch = new HashSet<>(dirty);
            dirty.removeAll(batch);
            WebmapSnapshot snapshot = assemble(batch);
            for (WebmapBridge bridge : bridges) {
                apply(bridge, () -> bridge.applyNations(snapshot, batch));
                // The occupied overlay is repainted on every partial flush, with every occupation.
                apply(bridge, () -> bridge.applyOccupied(snapshot));
            }
        } catch (RuntimeException | LinkageError ex) {
            plugin.getLogger().log(Level.WARNING, "Webmap flush failed", ex);
        }
    }

    private void apply(WebmapBridge bridge, Runnable task) {
        // Checked per call, so a bridge switched off in config or detached is skipped even if it
        // was live at the start of the flush.
        if (!bridgeEnabled(bridge.id()) || !bridge.isAttached()) {
            return;
        }
        try {
            task.run();
        } catch (RuntimeException | LinkageError ex) {
            plugin.getLogger().log(Level.WARNING, "Webmap paint failed on " + bridge.id(), ex);
        }
    }

    /** Builds a snapshot of the map data; {@code only} limits it to the given nations. */
    WebmapSnapshot assemble(Set<UUID> only) {
        // land grouped per nation in one pass over the claims
        Map<UUID, List<ChunkKey>> chunksByNation = new HashMap<>();
        for (Claim claim : territory.allClaims()) {
            UUID owner = claim.nationId();
            // Claims of nations outside the filter are skipped, so a partial snapshot holds only
            // the batch's land.
            if (only != null && !only.contains(owner)) {
                continue;
            }
            chunksByNation.computeIfAbsent(owner, key -> new ArrayList<>()).add(claim.chunk());
        }

        Map<UUID, Integer> guardWeightByNation = new HashMap<>();
        if (military != null) {
            for (Guard guard : military.allGuards()) {
                if (only != null && !only.contains(guard.getNationId())) {
                    continue;
                }
                guardWeightByNation.merge(guard.getNationId(), guard.weight(), Integer::sum);
            }
        }

        List<WebmapSnapshot.NationView> nations = new ArrayList<>();
        for (Nation nation : territory.getAllNations()) {
            if (only != null && !only.contains(nation.getId())) {
                continue;
            }
            // A nation with no claims still gets a view, with an empty land list.
            List<ChunkKey> chunks = chunksByNation.getOrDefault(nation.getId(), List.of());
            // E.g. 5 members plus guards of weight 3 and 2 gives might 10.
            int might = nation.memberCount() + guardWeightByNation.getOrDefault(nation.getId(), 0);
            nations.add(assembleNation(nation, chunks, might));
        }

        List<WebmapSnapshot.OccupiedView> occupied = new ArrayList<>();
        if (military != null) {
            for (Occupation occupation : military.allOccupations()) {
                if (!occupation.isOccupied()) {
                    continue;
                }
                // Every occupation is kept whatever the filter, since the occupied overlay is
                // repainted whole.
                ChunkKey chunk = occupation.getChunk();
                World world = plugin.getServer().getWorld(chunk.worldId());
                // Occupations in an unloaded world are left out, not painted with a missing name.
                if (world == null) {
                    continue;
                }
                Nation owner = territory.getNation(occupation.getOwnerNation());
                Nation occupier = territory.getNation(occupation.getOccupierNation());
                occupied.add(new WebmapSnapshot.OccupiedView(
                        chunk.worldId(),
                        world.getName(),
                        new Rect(chunk.x() * 16, chunk.z() * 16, chunk.x() * 16 + 15, chunk.z() * 16 + 15),
                        owner == null ? "?" : owner.getName(),
                        occupier == null ? "?" : occupier.getName()));
            }
        }

        PluginConfig config = plugin.getPluginConfig();
        return new WebmapSnapshot(
                nations,
                occupied,
                config.isExactBordersVisible(),
                config.getWebmapFillOpacity(),
                config.getWebmapLineOpacity());
    }

    private WebmapSnapshot.NationView assembleNation(Nation nation, List<ChunkKey> chunks, int might) {
        // per-world merged bounding boxes
        Map<UUID, List<ChunkKey>> byWorld = new TreeMap<>((a, b) -> a.compareTo(b));
        for (ChunkKey chunk : chunks) {
            byWorld.computeIfAbsent(chunk.worldId(), key -> new ArrayList<>()).add(chunk);
        }
        List<WebmapSnapshot.WorldRects> worlds = new ArrayList<>();
        for (Map.Entry<UUID, List<ChunkKey>> entry : byWorld.entrySet()) {
            World world = plugin.getServer().getWorld(entry.getKey());
            // Land in unloaded worlds is dropped, but still counts toward the claim total below.
            if (world == null) {
                continue;
            }
            List<Rect> rects = Rect.merge(entry.getValue());
            if (rects.isEmpty()) {
                continue;
            }
            worlds.add(new WebmapSnapshot.WorldRects(entry.getKey(), world.getName(), rects));
        }

        int rgb = WebColors.rgb(nation.getColor());
        int claims = chunks.size();
        String label = nation.getName() + (nation.isFallen() ? " (FALLEN)" : "");
        String descriptionHtml = "<b>" + escapeHtml(nation.getName()) + "</b>"
                + "<br>Government: " + nation.getGovernment().name()
                + "<br>Members: " + nation.memberCount()
                + "<br>Land: " + claims + " chunks"
                + "<br>Might: " + might
                + (nation.isFallen() ? "<br><b>FALLEN</b>" : "");
        String descriptionText = nation.getName()
                + " | " + nation.getGovernment().name()
                + " | " + nation.memberCount() + " members"
                + " | " + claims + " chunks"
                + " | might " + might
                + (nation.isFallen() ? " | FALLEN" : "");

        WebmapSnapshot.Capital capital = null;
        if (plugin.getPluginConfig().isExactBordersVisible()) {
            ChunkKey capitalChunk = nation.getCapital();
            World world = plugin.getServer().getWorld(capitalChunk.worldId());
            if (world != null) {
                capital = new WebmapSnapshot.Capital(capitalChunk.worldId(), world.getName(),
                        capitalChunk.x() * 16 + 8, capitalChunk.z() * 16 + 8);
            }
        }

        return new WebmapSnapshot.NationView(nation.getId(), nation.getName(), rgb, nation.getGovernment().name(),
                nation.memberCount(), claims, might, nation.isFallen(), label, descriptionHtml,
                descriptionText, worlds, capital);
    }

    /** Escapes the handful of characters that matter inside popup HTML. */
    static String escapeHtml(String text) {
        if (text == null) {
            // A missing name renders as "?", matching the occupied overlay's placeholder.
            return "?";
        }
        // The ampersand goes first so the entities added by the later replacements are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
