/*
 * Keeps the last chunk each online player was shown and sends a new action-bar label only when
 * that chunk changes, whether by movement, teleport or joining. show chooses the label: wilderness
 * for unclaimed chunks; for the viewer's own nation, the owner with province, capital and
 * occupation marks; for foreign land, a relation-keyed label from the optional diplomacy hook or,
 * in REALISTIC mode, a wilderness or unknown-land label. The three optional hooks are volatile and
 * copied into locals before use, so they can be set after the listener is registered. Quitting
 * clears the player's entry so the next join shows a label again.
 */
package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.config.GameMode;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.map.LandVisibility;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Shows an action-bar notice whenever a player enters a different chunk,
 * naming the nation that owns it, or wilderness for unclaimed land.
 *
 * <p>In {@code REALISTIC} mode foreign land is never named: it shows as
 * wilderness when {@link com.taldator.craftyourpapers.map.LandVisibility}
 * hides it, and as unknown land otherwise.
 */
public final class TerritoryTitleListener implements Listener {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager manager;
    /**
     * Player id to the chunk whose label was last sent; show and forget are its only writers.
     */
    private final Map<UUID, ChunkKey> lastChunk = new ConcurrentHashMap<>();

    /** Optional diplomacy hook: distinguishes ally/NAP/war/trade from plain foreign; may be null. */
    private volatile DiplomacyManager diplomacy;

    /** Decides whether foreign land is hidden in REALISTIC mode; may be null (never hidden). */
    private volatile LandVisibility visibility;

    /** Optional military hook: occupied land is flagged. */
    private volatile MilitaryManager military;

    public TerritoryTitleListener(CraftYourPapersPlugin plugin, TerritoryManager manager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    /** Installs the diplomacy manager used for relation-aware foreign labels; safe to leave unset. */
    public void setDiplomacyManager(DiplomacyManager diplomacy) {
        this.diplomacy = diplomacy;
    }

    /** Installs the land visibility rules. */
    public void setLandVisibility(LandVisibility visibility) {
        this.visibility = visibility;
    }

    /** Installs the military hook that flags occupied land. */
    public void setMilitaryManager(MilitaryManager military) {
        this.military = military;
    }

    /**
     * Runs at MONITOR and only for moves that go through, so the label follows where the player
     * really ended up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        ChunkKey from = ChunkKey.of(event.getFrom());
        ChunkKey to = ChunkKey.of(event.getTo());
        if (from.equals(to)) return;
        show(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null) return;
        show(event.getPlayer(), ChunkKey.of(event.getTo()));
    }

    /**
     * Joining has no previous position, so the label for the spawn chunk is always sent once the
     * quit handler has cleared the old entry.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        show(event.getPlayer(), ChunkKey.of(event.getPlayer().getLocation()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        forget(event.getPlayer().getUniqueId());
    }

    private void show(Player player, ChunkKey chunk) {
        // put stores the new chunk and returns the old one in a single call. A teleport inside the
        // current chunk therefore finds the same key and sends nothing.
        ChunkKey previous = lastChunk.put(player.getUniqueId(), chunk);
        if (chunk.equals(previous)) return; // already showing the current chunk's notice

        Claim claim = manager.getClaim(chunk);
        if (claim == null) {
            sendBar(player, plugin.getMessages().prefixed("bar-wilderness"));
            return;
        }
        Nation owner = manager.getNation(claim.nationId());
        String ownerName = owner == null ? "another nation" : owner.getName();
        Nation viewerNation = manager.getPlayerNation(player.getUniqueId());
        // A viewer with no nation is never on own land, so every claim counts as foreign to them.
        boolean own = viewerNation != null && viewerNation.getId().equals(claim.nationId());

        GameMode mode = plugin.getPluginConfig().getGameMode();
        // In REALISTIC mode the foreign owner is never named. With no visibility rules or no
        // viewer nation, the chunk shows as unknown land. Only a HIDDEN result turns it into
        // wilderness; any other kind still shows unknown.
        if (!own && mode == GameMode.REALISTIC) {
            LandVisibility visibility = this.visibility;
            if (visibility != null && viewerNation != null) {
                LandVisibility.Kind kind = visibility.visible(
                        viewerNation.getId(), claim.nationId(), chunk);
                if (kind == LandVisibility.Kind.HIDDEN) {
                    sendBar(player, plugin.getMessages().prefixed("bar-wilderness"));
                    return;
                }
            }
            sendBar(player, plugin.getMessages().prefixed("bar-unknown"));
            return;
        }

        // Only own land shows the province: the foreign branch below passes an empty province. A
        // province named Vale gives the suffix " - Vale".
        String provinceSuffix = "";
        if (claim.provinceId() != null) {
            Province province = manager.getProvince(claim.provinceId());
            if (province != null) provinceSuffix = " - " + province.getName();
        }

        // A claim chunk that equals the owner's capital key gets the capital mark, and only in the
        // own-land label.
        boolean capital = owner != null && chunk.equals(owner.getCapital());
        String capitalMark = capital ? plugin.getMessages().get("bar-capital-mark") : "";
        // The nation placeholder is built from several parts. An owner named Arden in its occupied
        // capital gives "Arden" followed by the capital mark and then the occupied mark.
        if (own) {
            sendBar(player, plugin.getMessages().prefixed("bar-own",
                    Messages.Placeholder.of("nation", ownerName + capitalMark + occupiedMark(chunk)),
                    Messages.Placeholder.of("province", provinceSuffix)));
        } else {
            sendBar(player, plugin.getMessages().prefixed(foreignBarKey(viewerNation, claim),
                    Messages.Placeholder.of("nation", ownerName + occupiedMark(chunk)),
                    Messages.Placeholder.of("province", "")));
        }
    }

    /** The occupation mark for occupied land, empty otherwise. */
    private String occupiedMark(ChunkKey chunk) {
        // Copying the volatile field into a local makes the null check and the lookup use the same
        // manager.
        MilitaryManager military = this.military;
        if (military == null) return "";
        Occupation occupation = military.getOccupation(chunk);
        return occupation != null && occupation.isOccupied()
                ? plugin.getMessages().get("bar-occupied-mark") : "";
    }

    /**
     * Without a diplomacy hook or a viewer nation, every foreign claim uses the plain foreign key.
     */
    private String foreignBarKey(Nation viewerNation, Claim claim) {
        DiplomacyManager diplomacy = this.diplomacy;
        if (diplomacy == null || viewerNation == null) return "bar-foreign";
        RelationType relation = diplomacy.getRelation(viewerNation.getId(), claim.nationId());
        // The switch expression has no default, so adding a constant to RelationType fails
        // compilation until a key is chosen for it here.
        return switch (relation) {
            case ALLIANCE -> "bar-foreign-ally";
            case NON_AGGRESSION -> "bar-foreign-nap";
            case WAR -> "bar-foreign-war";
            case TRADE -> "bar-foreign-trade";
            case NEUTRAL -> "bar-foreign";
        };
    }

    /**
     * fromLegacy turns legacy colour codes in the already-prefixed message into components that
     * the action bar can render.
     */
    private static void sendBar(Player player, String colorized) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacy(colorized));
    }

    /** Forgets a player's last known chunk. */
    public void forget(UUID player) {
        // Public so that code outside the quit handler can also clear a player, which makes the
        // next show always send.
        lastChunk.remove(player);
    }
}
