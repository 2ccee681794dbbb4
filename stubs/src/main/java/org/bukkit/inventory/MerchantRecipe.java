// Stand-in for the Paper/Bukkit API: one villager trade.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {

    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) {
        // maxUses is ignored here; Bukkit keeps it as the trade's use limit.
        this.result = result;
    }

    public ItemStack getResult() { return result; }

    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients) copy.add(item.clone());
        return copy;
    }

    public void setIngredients(List<ItemStack> list) {
        ingredients.clear();
        for (ItemStack item : list) addIngredient(item);
    }
}
