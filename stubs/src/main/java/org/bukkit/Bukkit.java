// Stand-in for the Paper/Bukkit API: static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /**
     * Replaces any earlier server, whereas Bukkit's setServer throws once a server is already set.
     */
    public static void setServer(Server newServer) { server = newServer; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static World getWorld(UUID id) { return server.getWorld(id); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
}
