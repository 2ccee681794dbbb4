// Stand-in for the Paper/Bukkit API: both runs and completes a command.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
