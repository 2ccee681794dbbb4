package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.economy.EconomicGroup;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.inhabitants.InhabitantManager;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;

/**
 * Gates villager trading by relation. When trade restriction is enabled, a player may trade with
 * an inhabitant villager only if its home nation is the player's own nation, shares an economic
 * group with it, or holds an ALLIANCE / TRADE relation with it. A blocked trade is answered with a
 * "trade-blocked" message (throttled per player).
 *
 * <p>Dynamic pricing: on each interaction the villager's emerald trade prices are scaled by the
 * inflation of its home nation.
 */
public final class TradeListener implements Listener {

    /**
     * Minimum gap between two trade-blocked messages to the same player.
     */
    private static final long WARN_COOLDOWN_MILLIS = 3_000L;

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final InhabitantManager inhabitants;
    /**
     * Both managers are set after construction and may stay null; null turns off pricing and the
     * diplomacy or group checks.
     */
    private volatile EconomyManager economy;
    private volatile DiplomacyManager diplomacy;

    /**
     * Time of the last trade-blocked message per player id, read by warn.
     */
    private final Map<UUID, Long> lastWarn = new ConcurrentHashMap<>();

    public TradeListener(CraftYourPapersPlugin plugin, TerritoryManager territory, InhabitantManager inhabitants) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.inhabitants = Objects.requireNonNull(inhabitants, "inhabitants");
    }

    public void setEconomyManager(EconomyManager economy) { this.economy = economy; }

    public void setDiplomacyManager(DiplomacyManager diplomacy) { this.diplomacy = diplomacy; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrade(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager villager) || villager.isDead()) return;
        InhabitantManager.Inhabitant inhabitant = inhabitants.getByVillager(villager.getUniqueId());
        if (inhabitant == null) return; // not a CYP-managed merchant.

        Player trader = event.getPlayer();
        if (trader.hasPermission("cyp.bypass")) {
            adjustPrices(villager, inhabitant); // still nudge prices for the inhabitant's nation.
            return;
        }
        if (!plugin.getPluginConfig().isTradeRestricted()) {
            adjustPrices(villager, inhabitant);
            return;
        }
        if (mayTrade(trader, inhabitant)) {
            adjustPrices(villager, inhabitant);
        } else {
            event.setCancelled(true);
            warn(trader, inhabitant);
        }
    }

    /**
     * A player may trade with a villager when the inhabitant is of their own nation, shares an
     * economic group with it, or is bound by an active ALLIANCE / TRADE relation.
     */
    private boolean mayTrade(Player trader, InhabitantManager.Inhabitant inhabitant) {
        Nation home = territory.getNation(inhabitant.nationId());
        Nation traderNation = territory.getPlayerNation(trader.getUniqueId());
        // A trader with no nation, or a villager whose nation no longer resolves, is always
        // refused.
        if (home == null || traderNation == null) return false;
        if (home.getId().equals(traderNation.getId())) return true;

        // Read the volatile field once so the null check and the call use the same instance.
        DiplomacyManager dip = diplomacy;
        if (dip != null) {
            // The relation check runs before the group check, so an ALLIANCE or TRADE relation
            // allows trade whatever the groups are.
            RelationType rel = dip.getRelation(home.getId(), traderNation.getId());
            if (rel == RelationType.ALLIANCE || rel == RelationType.TRADE) return true;
        }
        EconomyManager econ = economy;
        if (econ != null) {
            EconomicGroup homeGroup = econ.getNationGroup(home.getId());
            EconomicGroup traderGroup = econ.getNationGroup(traderNation.getId());
            // A home nation with no group never matches, even when the trader's nation has no
            // group either.
            return homeGroup != null && homeGroup.equals(traderGroup);
        }
        return false;
    }

    private void warn(Player trader, InhabitantManager.Inhabitant inhabitant) {
        long now = System.currentTimeMillis();
        Long last = lastWarn.get(trader.getUniqueId());
        // Inside the window the message is dropped and the stored time is kept, so repeated clicks
        // give at most one message every 3 s.
        if (last != null && now - last < WARN_COOLDOWN_MILLIS) return;
        lastWarn.put(trader.getUniqueId(), now);
        // The name is looked up again here; "?" is shown if the nation no longer resolves.
        Nation home = territory.getNation(inhabitant.nationId());
        plugin.getMessages().send(trader, "trade-blocked",
                Messages.Placeholder.of("nation", home == null ? "?" : home.getName()));
    }

    /** Scales the villager's emerald-ingredient trade prices by the owning nation's inflation. */
    private void adjustPrices(Villager villager, InhabitantManager.Inhabitant inhabitant) {
        EconomyManager econ = economy;
        if (econ == null) return;
        double inflation = econ.inflationOf(inhabitant.nationId());
        // Work on a copy; edited recipes only reach the villager through setRecipes below.
        List<MerchantRecipe> original = new ArrayList<>(villager.getRecipes());
        if (original.isEmpty()) return;

        // Base prices are stored on the villager so each pass scales the base, not an already
        // scaled price. The base is rebuilt whenever the recipe count differs from the stored
        // array; recipes it already held keep their stored base.
        NamespacedKey key = new NamespacedKey(plugin, "cyp_tradebase");
        int[] base = villager.getPersistentDataContainer().get(key, PersistentDataType.INTEGER_ARRAY);
        if (base == null || base.length != original.size()) {
            int[] stored = base;
            base = new int[original.size()];
            for (int i = 0; i < original.size(); i++) {
                base[i] = stored != null && i < stored.length ? stored[i] : emeraldCost(original.get(i));
            }
            villager.getPersistentDataContainer().set(key, PersistentDataType.INTEGER_ARRAY, base);
        }

        boolean changed = false;
        for (int i = 0; i < original.size(); i++) {
            // A base of 0 means the recipe had no leading emerald cost, so it is left untouched.
            if (base[i] <= 0) continue;
            // Negative inflation counts as 0, so prices never drop below base, and the result is
            // held to 1..64. Base 10 at inflation 0.25 gives ceil(12.5) = 13.
            int adjusted = Math.min(64, Math.max(1, (int) Math.ceil(base[i] * (1.0 + Math.max(0.0, inflation)))));
            MerchantRecipe r = original.get(i);
            if (emeraldCost(r) != adjusted) {
                List<ItemStack> ingredients = new ArrayList<>(r.getIngredients());
                ItemStack newCost = new ItemStack(Material.EMERALD, adjusted);
                // Replace a leading emerald stack, otherwise put the emerald cost in front as the
                // first ingredient.
                if (!ingredients.isEmpty() && ingredients.get(0).getType() == Material.EMERALD) {
                    ingredients.set(0, newCost);
                } else {
                    ingredients.add(0, newCost);
                }
                r.setIngredients(ingredients);
                changed = true;
            }
        }
        if (changed) villager.setRecipes(original);
    }

    /**
     * Amount of the first ingredient when it is emeralds, else 0; a recipe with no ingredients
     * counts as 0.
     */
    private static int emeraldCost(MerchantRecipe recipe) {
        if (recipe.getIngredients().isEmpty()) return 0;
        ItemStack first = recipe.getIngredients().get(0);
        return first.getType() == Material.EMERALD ? first.getAmount() : 0;
    }

    /** Caps villager children by cancelling breeds once enough babies are nearby. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (!(event.getEntity() instanceof Villager)) return;
        int max = plugin.getPluginConfig().getMaxChildrenPerFamily();
        int babies = 0;
        // Half-extents of 16, 8, 16 blocks, so the box is 32 x 16 x 32 around the breeding
        // villager.
        for (Entity nearby : event.getEntity().getNearbyEntities(16, 8, 16)) {
            if (nearby instanceof Villager child && !child.isAdult()) {
                babies++;
                // Stops counting at the limit; the breed is cancelled as soon as the count of
                // nearby children reaches max.
                if (babies >= max) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }
}
