// Stand-in for the Paper/Bukkit API: a villager with an age and trades.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.MerchantRecipe;

public class Villager extends Mob {

    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private boolean adult = true;

    public boolean isAdult() { return adult; }

    public void setBaby() { adult = false; }

    public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }

    public void setRecipes(List<MerchantRecipe> list) {
        recipes.clear();
        recipes.addAll(list);
    }
}
