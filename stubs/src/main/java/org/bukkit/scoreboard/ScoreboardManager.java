// Stand-in for the Paper/Bukkit API: hands out the server's main scoreboard.
package org.bukkit.scoreboard;

public class ScoreboardManager {

    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
}
