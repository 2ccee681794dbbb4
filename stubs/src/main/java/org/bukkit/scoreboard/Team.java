// Stand-in for the Paper/Bukkit API: a scoreboard team with entries, colour and prefix.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color = ChatColor.RESET;
    private String prefix = "";

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }

    public void addEntry(String entry) {
        for (Team other : board.getTeams()) other.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }

    public boolean hasEntry(String entry) { return entries.contains(entry); }

    public ChatColor getColor() { return color; }

    public void setColor(ChatColor color) { this.color = color; }

    public String getPrefix() { return prefix; }

    public void setPrefix(String prefix) { this.prefix = prefix == null ? "" : prefix; }

    /**
     * The suffix is dropped here, unlike Bukkit, where the team keeps it.
     */
    public void setSuffix(String suffix) { }

    public void unregister() { board.teams.remove(name); }
}
