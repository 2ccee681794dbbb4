// Stand-in for the Paper/Bukkit API: a stack of items of one type with optional meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, Serializable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.equals(emptyMeta()); }

    /** A copy of the meta (a fresh one when the stack has none); air has none. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? emptyMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always accepts and returns true; Bukkit returns false when the meta does not suit the
        // material.
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    private ItemMeta emptyMeta() {
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) return new BookMeta();
        // Picks the meta type from stack size and name suffixes, a rough guess, whereas Bukkit's
        // meta class comes from each material.
        return type.getMaxStackSize() == 1 && !type.name().endsWith("_BED") && !type.name().endsWith("BUCKET")
                ? new Damageable() : new ItemMeta();
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() {
        return type + " x " + amount + (hasItemMeta() && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "");
    }
}
