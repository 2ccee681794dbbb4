package com.taldator.craftyourpapers.survey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Survey map item identity. A survey map is a paper item whose PDC carries the
 * "cyp_survey" marker; once attuned it also carries the observer/subject nation
 * uuids and an enchantment glow.
 */
public final class SurveyMaps {

    private SurveyMaps() {
    }

    public record Link(UUID observer, UUID subject) {
    }

    /**
     * Keys are namespaced by the plugin. Renaming these strings would make existing items
     * unrecognized.
     */
    private static NamespacedKey marker(Plugin plugin) {
        return new NamespacedKey(plugin, "cyp_survey");
    }

    private static NamespacedKey observerKey(Plugin plugin) {
        return new NamespacedKey(plugin, "cyp_sobserver");
    }

    private static NamespacedKey subjectKey(Plugin plugin) {
        return new NamespacedKey(plugin, "cyp_ssubject");
    }

    /** A fresh, blank survey map item. */
    public static ItemStack blank(Plugin plugin) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta m = Objects.requireNonNull(item.getItemMeta());
        m.setDisplayName("\u00A7eBlank Survey Map");
        List<String> lore = new ArrayList<>();
        lore.add("\u00A77Carry into foreign land to chart it.");
        m.setLore(lore);
        // isSurveyMap checks only for a BYTE value under the marker, so the value 1 itself is
        // never read.
        m.getPersistentDataContainer().set(marker(plugin), PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(m);
        return item;
    }

    /** True for paper marked as a survey map (blank or attuned). */
    public static boolean isSurveyMap(Plugin plugin, ItemStack item) {
        // Paper without meta cannot carry the marker, and the check also spares reading meta for
        // non-paper items.
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta m = item.getItemMeta();
        return m.getPersistentDataContainer().has(marker(plugin), PersistentDataType.BYTE);
    }

    /** True for paper that is not a survey map. */
    public static boolean isBlankPaper(Plugin plugin, ItemStack item) {
        // Includes plain paper with no meta at all.
        return item != null && item.getType() == Material.PAPER && !isSurveyMap(plugin, item);
    }

    /** Reads the observer/subject link off an attuned survey map (null if blank). */
    public static Link linkOf(Plugin plugin, ItemStack item) {
        if (!isSurveyMap(plugin, item)) {
            return null;
        }
        PersistentDataContainer c = item.getItemMeta().getPersistentDataContainer();
        String o = c.get(observerKey(plugin), PersistentDataType.STRING);
        String s = c.get(subjectKey(plugin), PersistentDataType.STRING);
        // Both ids are required. A map carrying only one of them is treated as unlinked.
        if (o == null || s == null) {
            return null; // blank map: no link yet
        }
        try {
            return new Link(UUID.fromString(o), UUID.fromString(s));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Attunes a map item to an observer/subject pair and renders the progress lore. */
    public static void attune(Plugin plugin, ItemStack item, UUID observer, UUID subject,
                              String subjectName, int charts) {
        // The marker is set again, so attune also turns plain paper into a survey map.
        Objects.requireNonNull(item, "stack");
        ItemMeta m = Objects.requireNonNull(item.getItemMeta());
        m.getPersistentDataContainer().set(marker(plugin), PersistentDataType.BYTE, (byte) 1);
        m.getPersistentDataContainer().set(observerKey(plugin), PersistentDataType.STRING,
                observer.toString());
        m.getPersistentDataContainer().set(subjectKey(plugin), PersistentDataType.STRING,
                subject.toString());
        m.setDisplayName("\u00A7eSurvey Map \u00A78(\u00A76" + subjectName + "\u00A78)");
        // The enchantment only provides the glow. HIDE_ENCHANTS keeps its line out of the tooltip.
        m.addEnchant(Enchantment.MENDING, 1, true);
        m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(m);
        // Must come after setItemMeta, because updateCharts re-reads meta from the item and writes
        // it back. Calling it earlier would lose the PDC and name changes.
        updateCharts(plugin, item, subjectName, charts);
    }

    /** Re-renders the chart-count lore. */
    public static void updateCharts(Plugin plugin, ItemStack item, String subjectName, int charts) {
        ItemMeta m = item.getItemMeta();
        if (m == null) {
            return;
        }
        // Replaces the whole lore, including the blank map's hint line.
        List<String> lore = new ArrayList<>();
        lore.add("\u00A77Subject: \u00A7e" + subjectName);
        lore.add("\u00A77Charted: \u00A7e" + charts + " \u00A77chunks");
        m.setLore(lore);
        item.setItemMeta(m);
    }
}
