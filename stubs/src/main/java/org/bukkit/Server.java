// Stand-in for the Paper/Bukkit API: the server, holding worlds, players, plug-ins, tasks and teams.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {

    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Consumer<String> output;
    private final CommandSender console = new Console();

    /** @param output where what players and the console are told is printed, one line each */
    public Server(Consumer<String> output) {
        this.output = output;
    }

    /** Prints one line of output with colour codes stripped. */
    public void print(String line) {
        output.accept(ChatColor.stripColor(line));
    }

    public CommandSender getConsoleSender() { return console; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public void addWorld(World world) { worlds.add(world); }

    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    public World getWorld(String name) {
        // World names match case-sensitively here, whereas Bukkit looks worlds up by lower-cased
        // name.
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (World w : worlds) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Returns a modifiable snapshot that misses later joins, unlike Bukkit's unmodifiable live
     * view.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Marks a player online (join) or offline (quit); it stays known by name afterwards. */
    public void setOnline(Player player, boolean isOnline) {
        known.put(player.getUniqueId(), player);
        if (isOnline) online.put(player.getUniqueId(), player); else online.remove(player.getUniqueId());
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = known.get(id);
        return player != null ? player : new Unknown(id, null);
    }

    /** As an offline-mode server: a name never seen still resolves, to the UUID its name gives. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (OfflinePlayer p : known.values()) if (name.equalsIgnoreCase(p.getName())) return p;
        return new Unknown(offlineId(name), name);
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) {
            for (String line : message.split("\n")) print("[console] " + line);
        }
    }

    private record Unknown(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
    }
}
