/*
 * Maps the sixteen chat colour names to packed 0xRRGGBB integers and splits such integers back
 * into red, green and blue channels.
 */
package com.taldator.craftyourpapers.map.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Bukkit-free ChatColor name to RGB mapping. */
public final class WebColors {

    /**
     * Filled in insertion order by the static block, then wrapped read-only.
     */
    private static final Map<String, Integer> COLORS;

    static {
        Map<String, Integer> colors = new LinkedHashMap<>();
        colors.put("BLACK", 0x000000);
        colors.put("DARK_BLUE", 0x0000AA);
        colors.put("DARK_GREEN", 0x00AA00);
        colors.put("DARK_AQUA", 0x00AAAA);
        colors.put("DARK_RED", 0xAA0000);
        colors.put("DARK_PURPLE", 0xAA00AA);
        colors.put("GOLD", 0xFFAA00);
        colors.put("GRAY", 0xAAAAAA);
        colors.put("DARK_GRAY", 0x555555);
        colors.put("BLUE", 0x5555FF);
        colors.put("GREEN", 0x55FF55);
        colors.put("AQUA", 0x55FFFF);
        colors.put("RED", 0xFF5555);
        colors.put("LIGHT_PURPLE", 0xFF55FF);
        colors.put("YELLOW", 0xFFFF55);
        colors.put("WHITE", 0xFFFFFF);
        COLORS = Collections.unmodifiableMap(colors);
    }

    private WebColors() {
    }

    public static int rgb(String chatColorName) {
        // Null and unknown names fall back to 0xFFAA00, the GOLD value; names are trimmed and
        // uppercased first, so " dark_red " gives 0xAA0000.
        if (chatColorName == null) return 0xFFAA00;
        return COLORS.getOrDefault(chatColorName.trim().toUpperCase(Locale.ROOT), 0xFFAA00);
    }

    public static int red(int rgb) {
        // Example: 0xFFAA00 gives red 255, green 170 and blue 0.
        return (rgb >> 16) & 0xFF;
    }

    public static int green(int rgb) {
        return (rgb >> 8) & 0xFF;
    }

    public static int blue(int rgb) {
        return rgb & 0xFF;
    }
}
