// Stand-in for the Paper/Bukkit API: a mob's held item, armour and their drop chances.
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {

    private ItemStack mainHand = new ItemStack(Material.AIR, 0);
    private ItemStack[] armor = new ItemStack[4];

    public ItemStack getItemInMainHand() { return mainHand; }

    public void setItemInMainHand(ItemStack stack) { mainHand = stack == null ? new ItemStack(Material.AIR, 0) : stack; }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() { return armor.clone(); }

    public void setArmorContents(ItemStack[] items) {
        armor = new ItemStack[4];
        System.arraycopy(items, 0, armor, 0, Math.min(4, items.length));
    }

    /**
     * These drop-chance setters store nothing, whereas Bukkit records each chance for death drops.
     */
    public void setHelmetDropChance(float chance) { }

    public void setChestplateDropChance(float chance) { }

    public void setLeggingsDropChance(float chance) { }

    public void setBootsDropChance(float chance) { }

    public void setItemInMainHandDropChance(float chance) { }

    public void setItemInOffHandDropChance(float chance) { }
}
