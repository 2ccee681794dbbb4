package com.taldator.craftyourpapers.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads player-facing strings for one language with a fallback chain
 * (the language file in the data folder, the bundled file for that
 * language, then the bundled English strings) and applies placeholders
 * and {@code &} color codes.
 */
public final class Messages {

    /** Language codes recognized by {@link #sanitize(String)}. */
    public static final List<String> KNOWN_LANGS = List.of(
        "en", "pt-BR", "pt-PT", "es", "ru", "fr", "it", "hi", "pl", "ja", "ko", "zh");

    private final Plugin plugin;
    private final String code;
    private final FileConfiguration messages;
    private final FileConfiguration bundled;
    private final FileConfiguration english;
    private final String prefix;

    public Messages(Plugin plugin, String code) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // sanitize always yields one of KNOWN_LANGS, so the file name below is always one of those
        // codes.
        this.code = sanitize(code);

        File file = plugin.getDataFolder().toPath().resolve("lang").resolve(this.code + ".yml").toFile();
        this.messages = YamlConfiguration.loadConfiguration(file);
        this.bundled = loadBundled("lang/" + this.code + ".yml");
        // For English, the bundled file is reused rather than loaded twice.
        this.english = this.code.equals("en") ? bundled : loadBundled("lang/en.yml");

        // Resolve the prefix through the full chain (active file, bundled
        // variant, English floor).
        String prefix = messages.getString("prefix", null);
        // The null defaults let an empty prefix in a higher file still win over the lower levels.
        if (prefix == null) {
            prefix = bundled.getString("prefix", null);
        }
        if (prefix == null) {
            prefix = english.getString("prefix", "");
        }
        this.prefix = color(prefix);
    }

    /**
     * Maps any language string the config might contain to a known locale
     * code, e.g. {@code en-US} becomes {@code en}. Unknown values default to
     * English.
     */
    public static String sanitize(String code) {
        // Exact matches win first, ignoring case, so "PT-br" gives pt-BR. Other values fall to the
        // prefix rules: "pt_PT" gives pt-BR because it lacks the hyphenated form, "zh-TW" gives
        // zh, and "en-US" gives en.
        if (code != null) {
            String trimmed = code.trim();
            for (String known : KNOWN_LANGS) {
                if (known.equalsIgnoreCase(trimmed)) {
                    return known;
                }
            }
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.startsWith("pt")) {
                // Any Portuguese variant maps to Brazilian Portuguese unless
                // the tag clearly says Portugal.
                return lower.contains("pt-pt") || lower.contains("portugal") ? "pt-PT" : "pt-BR";
            }
            if (lower.startsWith("zh") || lower.startsWith("chinese") || lower.startsWith("cn")) {
                return "zh";
            }
            if (lower.startsWith("hi") || lower.startsWith("hindi") || lower.startsWith("indian")) {
                return "hi";
            }
        }
        return "en";
    }

    /** The active locale file name (without extension), e.g. {@code pt-BR}. */
    public String code() {
        return code;
    }

    private FileConfiguration loadBundled(String resource) {
        FileConfiguration cfg = new YamlConfiguration();
        try (InputStream in = plugin.getResource(resource)) {
            // A missing resource leaves an empty config, and a failed load is logged. Either way,
            // lookups fall through to the next level.
            if (in != null) {
                cfg.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | InvalidConfigurationException | IllegalArgumentException e) {
            plugin.getLogger().warning("Could not load bundled " + resource + ": " + e.getMessage());
        }
        return cfg;
    }

    /** Resolves a key with the language-fallback chain and placeholders. */
    public String get(String key, Placeholder... placeholders) {
        String value = messages.getString(key, null);
        if (value == null) {
            value = bundled.getString(key, null);
        }
        if (value == null) {
            // The key itself is the last resort, so a missing string shows its key instead of
            // null.
            value = english.getString(key, key);
        }
        for (Placeholder placeholder : placeholders) {
            // Placeholders are filled before coloring, so & codes inside their values are
            // translated too.
            value = value.replace("{" + placeholder.key() + "}", placeholder.value());
        }
        return color(value);
    }

    /** Like {@link #get} but with the colored prefix prepended. */
    public String prefixed(String key, Placeholder... placeholders) {
        return prefix + get(key, placeholders);
    }

    /** Sends the prefixed message to any command sender. */
    public void send(CommandSender sender, String key, Placeholder... placeholders) {
        sender.sendMessage(prefixed(key, placeholders));
    }

    /** Translates {@code &} color codes; null becomes an empty string. */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    /** A named placeholder substitution. */
    public record Placeholder(String key, String value) {
        public static Placeholder of(String key, String value) {
            return new Placeholder(key, value);
        }
    }
}
