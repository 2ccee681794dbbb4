package com.taldator.craftyourpapers.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Serializes nation flag banners to a single Base64 string for storage.
 * A flag must be a real banner item: the string is only produced and only
 * accepted for materials ending in {@code _BANNER}, and decoding is
 * defensive (any corrupt or mismatched data yields null rather than
 * throwing).
 */
public final class FlagItems {

    private FlagItems() {
    }

    /** True when the stack is a banner (only banners can be flags). */
    public static boolean isBanner(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        Material type = stack.getType();
        // Matches by material name, so every banner color qualifies, e.g. WHITE_BANNER or
        // RED_BANNER.
        return type.name().endsWith("_BANNER");
    }

    /** Serializes a banner to Base64, or null when the stack is not a banner. */
    public static String toBase64(ItemStack stack) {
        if (!isBanner(stack)) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(stack.clone());
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes a stored Base64 flag. Returns null when the string is empty,
     * corrupt, the wrong format, or decodes to something that is not a
     * banner ItemStack.
     */
    public static ItemStack fromBase64(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // An invalid Base64 string makes decode throw IllegalArgumentException, which is caught
        // below and turns into null.
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(
            new ByteArrayInputStream(Base64.getDecoder().decode(raw)))) {
            Object next = in.readObject();
            // Only the first object is read, and it must be an ItemStack that is also a banner.
            return next instanceof ItemStack stack && isBanner(stack) ? stack : null;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
