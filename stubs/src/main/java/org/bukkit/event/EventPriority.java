// Stand-in for the Paper/Bukkit API: listener order, lowest first, monitor last.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
