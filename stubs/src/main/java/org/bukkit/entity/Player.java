// Stand-in for the Paper/Bukkit API: an online player. What the player is told prints as
// "[name] text", the action bar as "[name action bar] text".
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Spigot spigot = new Spigot();
    private String displayName;
    private boolean op;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location bedSpawn;

    public Player(String name) {
        this.name = name;
        this.displayName = name;
        this.id = Server.offlineId(name);
    }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public String getTypeName() { return "PLAYER"; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName == null ? name : displayName; }

    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public boolean isValid() { return online && !isDead(); }

    public GameMode getGameMode() { return gameMode; }

    public PlayerInventory getInventory() { return inventory; }

    public Location getBedSpawnLocation() { return bedSpawn; }

    public void setBedSpawnLocation(Location location) { this.bedSpawn = location; }

    /** An op has every permission; others have those plugin.yml gives by default. */
    @Override
    public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().getPluginManager().isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        // Hands each line to the server's print with a name prefix instead of sending chat to the
        // player as Bukkit does.
        for (String line : message.split("\n")) Bukkit.getServer().print("[" + name + "] " + line);
    }

    /** Moves the player, firing the teleport event first as the server does. */
    @Override
    public boolean teleport(Location to) {
        if (getLocation() != null && online) {
            PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            to = event.getTo();
        }
        return super.teleport(to);
    }

    /** Walks the player, firing the move event; false when a listener cancelled it. */
    public boolean move(Location to) {
        // Bukkit's Player has no such method; there the server fires this event itself when a
        // client moves.
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        return super.teleport(event.getTo());
    }

    public Spigot spigot() { return spigot; }

    /** The chat-component side of the player. */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = TextComponent.toPlainText(components);
            // Prints only the components' plain text, so colours and click or hover actions are
            // dropped, where Bukkit sends the full components.
            Bukkit.getServer().print(type == ChatMessageType.ACTION_BAR
                    ? "[" + name + " action bar] " + text : "[" + name + "] " + text);
        }
    }
}
