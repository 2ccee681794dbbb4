// Stand-in for the Paper/Bukkit API: a player's game mode.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
