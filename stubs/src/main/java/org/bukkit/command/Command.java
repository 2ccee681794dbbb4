// Stand-in for the Paper/Bukkit API: a command with its name, usage and permission.
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private final String usage;
    private final String permission;
    private final List<String> aliases;

    protected Command(String name, String usage, String permission, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.permission = permission;
        this.aliases = aliases;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public String getPermission() { return permission; }

    public List<String> getAliases() { return aliases; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Abstract here, whereas Bukkit's Command completes online player names by default.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
