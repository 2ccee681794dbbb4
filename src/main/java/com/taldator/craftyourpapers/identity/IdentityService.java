package com.taldator.craftyourpapers.identity;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Nation identity in the world: a coloured, nation-tagged player name, nameplate and chat
 * format the moment a player has a nation — no HUD, no separate chat channel — plus each
 * player's chosen title. This owns nothing but <em>display</em>.
 *
 * <p><b>Safety.</b> All effects are gated on the plugin config's {@code isIdentityActive()}:
 * when identity is disabled the plugin never renames or recolours — {@link #refresh} resets
 * instead, and the chat formatter steps aside.
 *
 * <p><b>Real-name prefix.</b> The coloured name is written to the player's <em>display</em>
 * name only; the real name stays intact and chat decoration is done by this formatter. Titles
 * live in a cache refreshed on join and on {@link #refresh}, so the chat path charges no I/O
 * per message.
 */
public final class IdentityService implements Listener {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;

    /** A player's chosen title mode. */
    public enum TitleMode {
        NONE, RANK, CROWN;

        /**
         * Null or unknown input falls back to CROWN. Input is trimmed and case-insensitive, so "
         * rank " gives RANK.
         */
        public static TitleMode parse(String raw) {
            if (raw == null) return CROWN;
            try { return TitleMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ex) { return CROWN; }
        }
    }

    /** Player → chosen title mode (absent = the CROWN default). */
    private final Map<UUID, TitleMode> titles = new ConcurrentHashMap<>();

    /** Player → their cached title text (absent = no title). */
    private final Map<UUID, String> titleCache = new ConcurrentHashMap<>();

    /** Players we have recoloured, so we only ever restore those we touched. */
    private final Set<UUID> managed = ConcurrentHashMap.newKeySet();

    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * Our teams are recognised only by this prefix when leaving, resetting and unregistering.
     */
    private static final String TEAM_PREFIX = "cyp";

    public IdentityService(CraftYourPapersPlugin plugin, TerritoryManager territory) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
    }

    public boolean isDirty() { return dirty.get(); }

    public TitleMode getMode(UUID player) {
        return titles.getOrDefault(player, TitleMode.CROWN);
    }

    public void setMode(UUID player, TitleMode mode) {
        // Only the stored mode changes here. The cached title and nameplate follow on the player's
        // next refresh.
        titles.put(Objects.requireNonNull(player, "player"), Objects.requireNonNull(mode, "mode"));
        dirty.set(true);
    }

    /**
     * The chat format string (for {@code AsyncPlayerChatEvent#setFormat}) for a player in a
     * nation — {@code [Nation] PlayerName title: message} — or null when the player has no
     * nation or identity is off, leaving the server's own format untouched. Everything is read
     * from stored state, no I/O.
     */
    public String formatChat(Player player) {
        // The config is read per message, so turning identity off affects chat at once, before any
        // refresh.
        if (!plugin.getPluginConfig().isIdentityActive()) return null;
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) return null;

        ChatColor color = colorOf(nation);
        String title = titleCache.get(player.getUniqueId());

        StringBuilder fmt = new StringBuilder();
        // The colour is repeated before %1$s because the display name ends in RESET.
        fmt.append(color).append('[').append(nation.getName()).append(']');
        fmt.append(' ').append(color).append("%1$s");   // {@code %1$s} = the player's display name
        if (title != null && !title.isBlank()) {
            fmt.append(ChatColor.GRAY).append(' ').append(title);
        }
        fmt.append(ChatColor.RESET).append(": %2$s");   // {@code %2$s} = the message
        return fmt.toString();
    }

    /** The nation's colour as a ChatColor, defaulting to gold on a bad value. */
    public static ChatColor colorOf(Nation nation) {
        try {
            ChatColor c = ChatColor.valueOf(nation.getColor());
            // Formatting codes such as BOLD are valid constants but not colours, so they also fall
            // back to gold.
            return c.isColor() ? c : ChatColor.GOLD;
        } catch (IllegalArgumentException ex) {
            return ChatColor.GOLD;
        }
    }

    /**
     * Apply a player's colour + nameplate (or reset them when they have no nation or identity is
     * off).
     */
    public void refresh(Player player) {
        Objects.requireNonNull(player, "player");
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (!plugin.getPluginConfig().isIdentityActive() || nation == null) {
            // Only players this service recoloured are reset, so names set elsewhere are left
            // alone.
            if (managed.remove(player.getUniqueId())) resetLook(player);
            titleCache.remove(player.getUniqueId());
            return;
        }

        managed.add(player.getUniqueId());
        String title = computeTitle(nation, player.getUniqueId());
        if (title == null) titleCache.remove(player.getUniqueId());
        else titleCache.put(player.getUniqueId(), title);

        ChatColor color = colorOf(nation);
        // The trailing RESET keeps the colour from running into text after the name.
        player.setDisplayName(color + player.getName() + ChatColor.RESET);

        Team team = teamFor(nation);
        // If no team can be had, the display name and chat format still apply and only the
        // nameplate is skipped.
        if (team == null) return;
        team.setColor(color);
        team.setPrefix(color + "[" + nation.getName() + "] ");
        try {
            team.setSuffix(title == null ? "" : ChatColor.GRAY + " " + title);
        } catch (IllegalArgumentException ignored) {
            team.setSuffix(""); // suffix rejected; the chat-format title still shows
        }
        // This drops the player from a previous nation's team before joining the current one.
        leaveOurTeams(player);
        team.addEntry(player.getName());
    }

    /** Drop the player from every {@code cyp}-prefixed team, so they sit in only one of ours. */
    private void leaveOurTeams(Player player) {
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Team other : board.getTeams()) {
            if (other.getName().startsWith(TEAM_PREFIX) && other.hasEntry(player.getName())) {
                other.removeEntry(player.getName());
            }
        }
    }

    /** Refresh every online member of a nation, plus anyone still showing our look without a nation. */
    public void refreshNation(UUID nationId) {
        if (nationId == null) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Nation n = territory.getPlayerNation(p.getUniqueId());
            // A nationless player we recoloured has just left or lost a nation. Refreshing them
            // resets their leftover look and title.
            if ((n == null && managed.contains(p.getUniqueId()))
                    || (n != null && n.getId().equals(nationId))) {
                refresh(p);
            }
        }
    }

    /** Refresh every online player. */
    public void refreshAll() {
        for (Player p : Bukkit.getOnlinePlayers()) refresh(p);
    }

    private void resetLook(Player player) {
        player.setDisplayName(player.getName());
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Team team : board.getTeams()) {
            if (team.getName().startsWith(TEAM_PREFIX) && team.hasEntry(player.getName())) {
                team.removeEntry(player.getName());
            }
        }
    }

    /**
     * Restore the display name of every player we recoloured and unregister our teams.
     */
    public void releaseAll() {
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (managed.contains(p.getUniqueId())) p.setDisplayName(p.getName());
        }
        managed.clear();
        // The teams are copied first because unregister changes the set being iterated.
        for (Team team : new ArrayList<>(board.getTeams())) {
            if (team.getName().startsWith(TEAM_PREFIX)) team.unregister();
        }
        titleCache.clear();
    }

    /** Compute a player's current title from their mode + standing (no I/O). */
    private String computeTitle(Nation nation, UUID player) {
        return switch (getMode(player)) {
            // In CROWN mode only leaders get a title. In RANK mode the crown still overrides the
            // rank.
            case CROWN -> nation.isLeader(player) ? "♛ Crown" : null;
            case RANK -> {
                if (nation.isLeader(player)) yield "♛ Crown";
                Rank r = nation.getRankOf(player);
                yield r == null ? null : r.getName();
            }
            case NONE -> null;
        };
    }

    /** The per-nation scoreboard team, or null if the name cannot be registered. */
    private Team teamFor(Nation nation) {
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // The name is the prefix plus the first 8 UUID characters. These contain no hyphen, so a
        // nation id starting 1a2b3c4d gives "cyp1a2b3c4d".
        String name = TEAM_PREFIX + nation.getId().toString().substring(0, 8).replace("-", "");
        Team team = board.getTeam(name);
        if (team == null) {
            try {
                team = board.registerNewTeam(name);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return team;
    }

    // ----- listeners -----

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The refresh is deferred to a later main-thread tick, after the join has been handled.
        // The player may have left by then, hence the online check.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) refresh(player);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        titleCache.remove(p.getUniqueId());
        if (managed.remove(p.getUniqueId())) resetLook(p);
    }

    /**
     * Runs before MONITOR listeners and skips cancelled messages. The event is async, which is why
     * formatChat reads only the concurrent caches and stored state.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        String fmt = formatChat(event.getPlayer());
        if (fmt != null) event.setFormat(fmt);
    }

    // ----- persistence -----

    /** Snapshot the title modes for the save, clearing the dirty flag. */
    public Map<UUID, TitleMode> snapshot() {
        // The flag is cleared before copying, so a setMode racing with the save re-marks the
        // service dirty and is not lost.
        dirty.set(false);
        return Map.copyOf(titles);
    }

    public void restore(Map<UUID, TitleMode> loaded) {
        titles.clear();
        if (loaded != null) titles.putAll(loaded);
        // Cached titles are dropped with the old modes and rebuilt on each player's next refresh.
        titleCache.clear();
        dirty.set(false);
    }
}
