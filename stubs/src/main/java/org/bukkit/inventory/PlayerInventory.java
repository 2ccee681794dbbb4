// Stand-in for the Paper/Bukkit API: a player's 36 storage slots (slot 0 is the main hand),
// four armour slots and the off hand. Stacks handed out are the live ones, as on the server.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {

    private static final int STORAGE = 36;

    private final ItemStack[] slots = new ItemStack[STORAGE + 5];

    private ItemStack slot(int index) {
        ItemStack stack = slots[index];
        if (stack != null && (stack.getAmount() <= 0 || stack.getType().isAir())) slots[index] = null;
        return slots[index];
    }

    public ItemStack getItem(int index) { return slot(index); }

    /** Storage, then armour (boots to helmet), then the off hand. */
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = slot(i);
        return out;
    }

    public ItemStack[] getArmorContents() {
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) out[i] = slot(STORAGE + i);
        return out;
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) slots[STORAGE + i] = i < armor.length ? armor[i] : null;
    }

    public ItemStack getItemInMainHand() {
        // Always slot 0 here; Bukkit reads the currently selected hotbar slot.
        ItemStack stack = slot(0);
        return stack != null ? stack : new ItemStack(Material.AIR, 0);
    }

    /**
     * Writes slot 0, the same fixed main hand, not the selected hotbar slot as in Bukkit.
     */
    public void setItemInMainHand(ItemStack stack) { slots[0] = stack; }

    public ItemStack getItemInOffHand() {
        ItemStack stack = slot(STORAGE + 4);
        return stack != null ? stack : new ItemStack(Material.AIR, 0);
    }

    public boolean contains(Material type) {
        for (ItemStack stack : getContents()) if (stack != null && stack.getType() == type) return true;
        return false;
    }

    /** Fills similar stacks first, then empty storage slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            int max = items[i].getMaxStackSize();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int s = 0; s < STORAGE && left > 0; s++) {
                    ItemStack here = slot(s);
                    if (pass == 0 && here != null && here.isSimilar(items[i]) && here.getAmount() < max) {
                        int moved = Math.min(left, max - here.getAmount());
                        here.setAmount(here.getAmount() + moved);
                        left -= moved;
                    } else if (pass == 1 && here == null) {
                        ItemStack put = items[i].clone();
                        put.setAmount(Math.min(left, max));
                        slots[s] = put;
                        left -= put.getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
