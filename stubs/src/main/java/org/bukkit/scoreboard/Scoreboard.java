// Stand-in for the Paper/Bukkit API: a scoreboard's teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {

    final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    /** The team an entry (player name) belongs to, or null. */
    public Team getEntryTeam(String entry) {
        for (Team team : teams.values()) if (team.hasEntry(entry)) return team;
        return null;
    }
}
