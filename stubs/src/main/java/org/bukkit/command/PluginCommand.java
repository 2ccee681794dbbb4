// Stand-in for the Paper/Bukkit API: a command declared in plugin.yml and run by the plug-in's executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, String permission, List<String> aliases, Plugin plugin) {
        super(name, usage, permission, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // A disabled plug-in or a missing executor gets the unknown-command reply, whereas Bukkit
        // throws for a disabled plug-in and defaults the executor to the plug-in itself.
        if (executor == null || !plugin.isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!executor.onCommand(sender, this, label, args) && getUsage() != null) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer != null ? completer
                : executor instanceof TabCompleter t ? t : null;
        return tab == null ? List.of() : tab.onTabComplete(sender, this, alias, args);
    }
}
