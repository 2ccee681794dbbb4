// Stand-in for the Paper/Bukkit API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Declares only part of Bukkit's Plugin: no onEnable, onDisable or saveConfig.
 */
public interface Plugin {
    String getName();

    Server getServer();

    FileConfiguration getConfig();

    File getDataFolder();

    Logger getLogger();

    InputStream getResource(String path);

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
