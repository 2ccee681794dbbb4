/*
 * Handles the bank, wallet and economy-group command trees by parsing player input, checking who
 * may act and passing each change to the economy manager. The three public dispatchers lowercase
 * the first argument and switch to a private handler. Handlers that need a player or rank call
 * requirePlayer, requireOfficer or requireLeader, which send their own error and return null, so
 * the handler simply stops. On success a handler mutates the ledger, calls saveEconomyAsync and
 * then reports. Ore deposits remove plain items before crediting units; ore withdrawals debit
 * first and then hand items over, dropping what does not fit.
 */
package com.taldator.craftyourpapers.command.economy;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.economy.EconomicGroup;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.economy.EconomySettings;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Handlers of the economy module — national bank, player wallets, and
 * economic groups ("economic blocs"):
 *
 * <pre>
 * /cyp bank ...        national-bank actions (each nation's treasury)
 * /cyp wallet ...      a player's own wallet
 * /cyp economy group … create / add / kick / leave / info / list / disband
 * </pre>
 *
 * <p>All ledger mutation is delegated to {@link EconomyManager}; this layer
 * enforces authorities, parses input, and reports back. Every successful
 * change is saved asynchronously.</p>
 */
public final class EconomyCommands {

    /** Sub-commands of {@code /cyp bank}. */
    private static final List<String> BANK_SUBS = List.of(
        "balance", "deposit", "withdraw", "transfer", "grant");

    /** Sub-commands of {@code /cyp economy}. */
    private static final List<String> ECONOMY_SUBS = List.of("group");

    /** Sub-commands of {@code /cyp economy group}. */
    private static final List<String> GROUP_SUBS = List.of(
        "create", "add", "kick", "leave", "info", "list", "disband");

    /**
     * Source of the message catalogue, the diplomacy manager, async saving and nation-wide
     * broadcasts.
     */
    private final CraftYourPapersPlugin plugin;
    /**
     * Resolves a player's nation, nations by name or id, and the full nation list used by tab
     * completion.
     */
    private final TerritoryManager territory;
    /**
     * Holds treasuries, wallets, inflation, economic groups and the ore-value settings that every
     * handler reads.
     */
    private final EconomyManager economy;

    public EconomyCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                           EconomyManager economy) {
        // Each dependency fails fast at construction, with the parameter name as the exception
        // message, rather than later inside a command.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.economy = Objects.requireNonNull(economy, "economy");
    }

    /* ====================================================================
     * /cyp bank — national treasury
     * ==================================================================== */

    /** Dispatches {@code /cyp bank …}. */
    public boolean handleBank(CommandSender sender, String[] args) {
        // With no sub-command the help lines are printed; like every branch of this dispatcher, it
        // returns true.
        if (args.length == 0) {
            sender.sendMessage(Messages.color(
                "&6/cyp bank balance &8- &7Treasury and inflation."));
            sender.sendMessage(Messages.color(
                "&6/cyp bank deposit <ore|all> <amount|all> &8- &7Store ores."));
            sender.sendMessage(Messages.color(
                "&6/cyp bank withdraw <ore> <amount> &8- &7Take ores out."));
            sender.sendMessage(Messages.color(
                "&6/cyp bank transfer <nation> <units> &8- &7Pay allies/trade partners."));
            sender.sendMessage(Messages.color(
                "&6/cyp bank grant <player> <units> &8- &7Pay a wallet."));
            return true;
        }
        // Lowercasing with Locale.ROOT lets "BALANCE" or "Balance" match, and locale case rules
        // cannot change the match.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "balance"  -> balance(sender);
            case "deposit"  -> deposit(sender, args);
            case "withdraw" -> withdraw(sender, args);
            case "transfer" -> transfer(sender, args);
            case "grant"    -> grant(sender, args);
            // Any word outside the five cases gets the generic unknown-subcommand message.
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * ownNation has already told the sender why when it returns null, so this method just stops.
     */
    private void balance(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) return;
        long units = economy.balanceOf(nation.getId());
        double inflation = economy.inflationOf(nation.getId());
        EconomicGroup group = economy.getNationGroup(nation.getId());

        sender.sendMessage(messages.prefixed("bank-balance-header",
            Messages.Placeholder.of("nation", nation.getName())));
        sender.sendMessage(Messages.color(messages.get("bank-balance-units",
            Messages.Placeholder.of("units", String.valueOf(units)))));
        // Each equivalent uses integer division and drops the remainder: 250 units with an iron
        // value of 100 shows 2 iron. The divisor comes from the private valueOf, which never
        // returns less than 1, so none of these can divide by zero.
        sender.sendMessage(Messages.color(messages.get("bank-balance-equiv",
            Messages.Placeholder.of("iron",    String.valueOf(units / valueOf("IRON_INGOT"))),
            Messages.Placeholder.of("gold",    String.valueOf(units / valueOf("GOLD_INGOT"))),
            Messages.Placeholder.of("diamond", String.valueOf(units / valueOf("DIAMOND"))),
            Messages.Placeholder.of("emerald", String.valueOf(units / valueOf("EMERALD"))))));

        // The inflation figure is the same either way; only the message key changes, naming the
        // bloc when the nation belongs to one.
        if (group != null) {
            sender.sendMessage(Messages.color(messages.get("bank-balance-inflation-group",
                Messages.Placeholder.of("percent", formatPercent(inflation)),
                Messages.Placeholder.of("group", group.getName()))));
        } else {
            sender.sendMessage(Messages.color(messages.get("bank-balance-inflation",
                Messages.Placeholder.of("percent", formatPercent(inflation)))));
        }
    }

    /**
     * Used only for the balance equivalents. A missing or non-positive configured value becomes 1,
     * so that ore's equivalent simply equals the unit count.
     */
    private long valueOf(String oreKey) {
        Long value = economy.getSettings().valueOf(oreKey);
        return value == null || value <= 0 ? 1L : value.longValue();
    }

    private void deposit(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireOfficer(sender);
        // requireOfficer has already messaged when it returns null, so the usage line is shown
        // only to an authorised player who gave too few arguments. Three arguments are needed even
        // for "all".
        if (player == null || args.length < 3) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp bank deposit <ore|all> <amount|all>"));
            return;
        }
        // Turning physical ores into treasury units can be switched off in the settings.
        if (!economy.getSettings().isPhysicalAllowed()) {
            messages.send(sender, "bank-physical-disabled");
            return;
        }
        // Cannot be null here, because requireOfficer has already checked that the player belongs
        // to a nation.
        Nation nation = territory.getPlayerNation(player.getUniqueId());

        // Build the deposit plan: { oreKey → amount }.
        java.util.Map<String, Long> toTake = new java.util.HashMap<>();
        // With "all" as the ore, args[2] is ignored and every plain item of every configured ore
        // is planned for deposit.
        if (args[1].equalsIgnoreCase("all")) {
            for (String oreKey : economy.getSettings().getOreValues().keySet()) {
                // materialOf knows four keys and maps any other configured key to IRON_INGOT.
                Material m = materialOf(oreKey);
                long have = countPlain(player, m);
                if (have > 0) toTake.put(oreKey, have);
            }
            if (toTake.isEmpty()) {
                messages.send(sender, "bank-no-items");
                return;
            }
        } else {
            // resolveOre turns the typed name into a settings key. Both an unresolved name and a
            // key with no configured value are rejected.
            String oreKey = EconomySettings.resolveOre(args[1]);
            if (oreKey == null || economy.getSettings().valueOf(oreKey) == null) {
                messages.send(sender, "bank-unknown-ore",
                    Messages.Placeholder.of("ore", args[1]));
                return;
            }
            Material m = materialOf(oreKey);
            long have = countPlain(player, m);
            // "all" takes everything held. Otherwise parseAmount returns -1 for non-numbers,
            // values of zero or less, and values above the held count. With 20 held, "30" gives
            // -1; "all" with 0 held gives 0. Both fall to bank-no-items.
            long want = args[2].equalsIgnoreCase("all") ? have : parseAmount(args[2], have);
            if (want <= 0 || want > have) {
                messages.send(sender, "bank-no-items");
                return;
            }
            toTake.put(oreKey, want);
        }

        // Take the physical items and credit the treasury.
        long totalUnits = 0;
        List<String> parts = new ArrayList<>();
        // Items leave the inventory before the ledger is credited. Each returned unit count is
        // clamped at 0 before summing, so a negative result adds nothing to the reported total.
        for (java.util.Map.Entry<String, Long> e : toTake.entrySet()) {
            takePlain(player, materialOf(e.getKey()), e.getValue());
            long units = economy.deposit(nation.getId(), e.getKey(), e.getValue());
            totalUnits += Math.max(0, units);
            // Builds entries like "<amount> <display name>", joined with commas for the
            // confirmation message.
            parts.add(e.getValue() + " " + EconomySettings.displayName(e.getKey()));
        }
        // Saved once after the whole plan is applied, not once per ore.
        plugin.saveEconomyAsync();
        messages.send(sender, "bank-deposited",
            Messages.Placeholder.of("items", String.join(", ", parts)),
            Messages.Placeholder.of("units", String.valueOf(totalUnits)));
    }

    private void withdraw(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireOfficer(sender);
        if (player == null || args.length < 3) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp bank withdraw <ore> <amount>"));
            return;
        }
        // Withdrawing units back into physical items has its own settings switch, separate from
        // deposits.
        if (!economy.getSettings().isVirtualAllowed()) {
            messages.send(sender, "bank-virtual-disabled");
            return;
        }
        String oreKey = EconomySettings.resolveOre(args[1]);
        if (oreKey == null || economy.getSettings().valueOf(oreKey) == null) {
            messages.send(sender, "bank-unknown-ore",
                Messages.Placeholder.of("ore", args[1]));
            return;
        }
        long want;
        // A non-numeric amount, including "all", is rejected; a bank withdrawal always needs an
        // explicit count.
        try { want = Long.parseLong(args[2]); }
        catch (NumberFormatException ex) {
            messages.send(sender, "bank-bad-amount");
            return;
        }
        // Caps a request at 64 × 36 = 2304 items. This also keeps the later (int) cast for the
        // ItemStack size from overflowing.
        if (want <= 0 || want > 64 * 36) {
            messages.send(sender, "bank-bad-amount");
            return;
        }
        // Non-null for the same reason as in deposit: requireOfficer already checked membership.
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // INSUFFICIENT_FUNDS reports the current balance. Any other status that is not OK is
        // reported as an unknown ore.
        EconomyManager.WithdrawStatus status = economy.withdraw(nation.getId(), oreKey, want);
        if (status == EconomyManager.WithdrawStatus.INSUFFICIENT_FUNDS) {
            messages.send(sender, "bank-insufficient",
                Messages.Placeholder.of("balance", String.valueOf(economy.balanceOf(nation.getId()))));
            return;
        }
        if (status != EconomyManager.WithdrawStatus.OK) {
            messages.send(sender, "bank-unknown-ore",
                Messages.Placeholder.of("ore", args[1]));
            return;
        }
        // The save follows the debit and comes before the items are handed over.
        plugin.saveEconomyAsync();

        // Hand over the physical items; whatever doesn't fit is dropped at
        // the player's feet.
        Material material = materialOf(oreKey);
        // addItem returns the stacks that did not fit, keyed by index. If 100 items are wanted and
        // only 70 fit, the message reports 70 given and 30 dropped.
        java.util.Map<Integer, org.bukkit.inventory.ItemStack> leftover =
            player.getInventory().addItem(new org.bukkit.inventory.ItemStack(material, (int) want));
        if (!leftover.isEmpty()) {
            int dropped = 0;
            for (org.bukkit.inventory.ItemStack s : leftover.values()) {
                dropped += s.getAmount();
                player.getWorld().dropItemNaturally(player.getLocation(), s);
            }
            messages.send(sender, "bank-withdrew-dropped",
                Messages.Placeholder.of("count", String.valueOf(want - dropped)),
                Messages.Placeholder.of("ore", EconomySettings.displayName(oreKey)),
                Messages.Placeholder.of("dropped", String.valueOf(dropped)));
        } else {
            messages.send(sender, "bank-withdrew",
                Messages.Placeholder.of("count", String.valueOf(want)),
                Messages.Placeholder.of("ore",   EconomySettings.displayName(oreKey)));
        }
    }

    /* ====================================================================
     * /cyp wallet — a player's own balance of units.
     * Grows by turning ores into units, shrinks by turning units back into
     * ores, and can be paid to other players. Kept apart from the national
     * bank, which only a bank-permitted officer may touch.
     * ==================================================================== */

    /** Dispatches {@code /cyp wallet …}; bare {@code /cyp wallet} shows the balance. */
    public boolean handleWallet(CommandSender sender, String[] args) {
        // A bare /cyp wallet, or any unrecognised wallet sub-command, shows the balance rather
        // than an error.
        if (args.length == 0) { walletBalance(sender); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "pay"      -> walletPay(sender, args);
            case "deposit"  -> walletDeposit(sender, args);
            case "withdraw" -> walletWithdraw(sender, args);
            default -> walletBalance(sender);
        }
        return true;
    }

    private void walletBalance(CommandSender sender) {
        Messages messages = plugin.getMessages();
        // The pattern variable binds the sender as a Player only when the instanceof test passes.
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        long units = economy.walletOf(player.getUniqueId());
        sender.sendMessage(messages.prefixed("wallet-balance",
            Messages.Placeholder.of("units", String.valueOf(units))));
    }

    private void walletPay(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp wallet pay <player> <units>"));
            return;
        }
        // The target is looked up by name, and its UUID is what the wallet transfer credits.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        long units;
        try { units = Long.parseLong(args[2]); }
        catch (NumberFormatException ex) { messages.send(sender, "bank-bad-amount"); return; }
        // Zero and negative amounts are refused here, before the ledger is touched.
        if (units <= 0) { messages.send(sender, "bank-bad-amount"); return; }
        // A false result is always reported as insufficient funds, with the payer's current
        // balance.
        if (!economy.walletPay(player.getUniqueId(), target.getUniqueId(), units)) {
            messages.send(sender, "wallet-insufficient",
                Messages.Placeholder.of("balance", String.valueOf(economy.walletOf(player.getUniqueId()))));
            return;
        }
        plugin.saveEconomyAsync();
        messages.send(sender, "wallet-paid",
            Messages.Placeholder.of("units", String.valueOf(units)),
            Messages.Placeholder.of("target", nameOf(target)));
        // Only an online recipient is told at once. requireNonNull documents that getPlayer is
        // expected to be present when isOnline is true.
        if (target.isOnline()) {
            plugin.getMessages().send(Objects.requireNonNull(target.getPlayer()), "wallet-received",
                Messages.Placeholder.of("units", String.valueOf(units)),
                Messages.Placeholder.of("from", player.getName()));
        }
    }

    /** Turn ores into wallet units: {@code <ore|all> <amount|all>}. */
    private void walletDeposit(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp wallet deposit <ore|all> <amount|all>"));
            return;
        }
        if (!economy.getSettings().isPhysicalAllowed()) {
            messages.send(sender, "bank-physical-disabled");
            return;
        }

        // The plan maps each ore key to an amount, filled either for every configured ore ("all")
        // or for the one ore named.
        java.util.Map<String, Long> toTake = new java.util.HashMap<>();
        if (args[1].equalsIgnoreCase("all")) {
            for (String oreKey : economy.getSettings().getOreValues().keySet()) {
                long have = countPlain(player, materialOf(oreKey));
                if (have > 0) toTake.put(oreKey, have);
            }
            if (toTake.isEmpty()) { messages.send(sender, "bank-no-items"); return; }
        } else {
            String oreKey = EconomySettings.resolveOre(args[1]);
            if (oreKey == null || economy.getSettings().valueOf(oreKey) == null) {
                messages.send(sender, "bank-unknown-ore", Messages.Placeholder.of("ore", args[1]));
                return;
            }
            long have = countPlain(player, materialOf(oreKey));
            // parseAmount bounds the request by the held count, so a number above what the player
            // carries falls to bank-no-items.
            long want = args[2].equalsIgnoreCase("all") ? have : parseAmount(args[2], have);
            if (want <= 0 || want > have) { messages.send(sender, "bank-no-items"); return; }
            toTake.put(oreKey, want);
        }

        long totalUnits = 0;
        for (java.util.Map.Entry<String, Long> e : toTake.entrySet()) {
            takePlain(player, materialOf(e.getKey()), e.getValue());
            // Items are removed before each wallet credit. Negative credit results are clamped to
            // 0 in the reported total.
            totalUnits += Math.max(0,
                economy.walletDeposit(player.getUniqueId(), e.getKey(), e.getValue()));
        }
        plugin.saveEconomyAsync();
        messages.send(sender, "wallet-deposited",
            Messages.Placeholder.of("units", String.valueOf(totalUnits)));
    }

    /** Turn wallet units back into ingots: {@code <ore> <amount>}. */
    private void walletWithdraw(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp wallet withdraw <ore> <amount>"));
            return;
        }
        String oreKey = EconomySettings.resolveOre(args[1]);
        if (oreKey == null || economy.getSettings().valueOf(oreKey) == null) {
            messages.send(sender, "bank-unknown-ore", Messages.Placeholder.of("ore", args[1]));
            return;
        }
        long want;
        try { want = Long.parseLong(args[2]); }
        catch (NumberFormatException ex) { messages.send(sender, "bank-bad-amount"); return; }
        // Uses the same 2304-item cap as the bank withdrawal, keeping the int cast safe.
        if (want <= 0 || want > 64 * 36) { messages.send(sender, "bank-bad-amount"); return; }

        // Every status other than OK is reported as insufficient wallet funds.
        if (economy.walletWithdraw(player.getUniqueId(), oreKey, want)
                != EconomyManager.WithdrawStatus.OK) {
            messages.send(sender, "wallet-insufficient",
                Messages.Placeholder.of("balance", String.valueOf(economy.walletOf(player.getUniqueId()))));
            return;
        }
        // The wallet debit is saved before the items are placed, just as in the bank withdrawal.
        plugin.saveEconomyAsync();
        java.util.Map<Integer, org.bukkit.inventory.ItemStack> leftover =
            player.getInventory().addItem(new org.bukkit.inventory.ItemStack(materialOf(oreKey), (int) want));
        int dropped = 0;
        for (org.bukkit.inventory.ItemStack s : leftover.values()) {
            dropped += s.getAmount();
            player.getWorld().dropItemNaturally(player.getLocation(), s);
        }
        // One send covers both outcomes, choosing the key by whether anything was dropped. Both
        // keys receive all three placeholders.
        messages.send(sender, dropped > 0 ? "wallet-withdrew-dropped" : "wallet-withdrew",
            Messages.Placeholder.of("count", String.valueOf(want - dropped)),
            Messages.Placeholder.of("ore", EconomySettings.displayName(oreKey)),
            Messages.Placeholder.of("dropped", String.valueOf(dropped)));
    }

    /** {@code /cyp bank grant <player> <units>} — treasury → that player's wallet. */
    private void grant(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // Paying a wallet out of the treasury needs the same BANK permission as the other treasury
        // actions.
        Player player = requireOfficer(sender);
        if (player == null || args.length < 3) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp bank grant <player> <units>"));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        long units;
        try { units = Long.parseLong(args[2]); }
        catch (NumberFormatException ex) { messages.send(sender, "bank-bad-amount"); return; }
        if (units <= 0) { messages.send(sender, "bank-bad-amount"); return; }

        // A false result from the treasury-to-wallet move is reported as insufficient treasury
        // funds.
        if (!economy.treasuryToWallet(nation.getId(), target.getUniqueId(), units)) {
            messages.send(sender, "bank-insufficient",
                Messages.Placeholder.of("balance", String.valueOf(economy.balanceOf(nation.getId()))));
            return;
        }
        plugin.saveEconomyAsync();
        messages.send(sender, "bank-granted",
            Messages.Placeholder.of("units", String.valueOf(units)),
            Messages.Placeholder.of("target", nameOf(target)));
        if (target.isOnline()) {
            // The recipient is told which nation paid, and only if the recipient is online.
            plugin.getMessages().send(Objects.requireNonNull(target.getPlayer()), "bank-grant-received",
                Messages.Placeholder.of("units", String.valueOf(units)),
                Messages.Placeholder.of("nation", nation.getName()));
        }
    }

    private void transfer(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireOfficer(sender);
        if (player == null || args.length < 3) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp bank transfer <nation> <units>"));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // The target is looked up by name; an unmatched name stops here, before any amount is
        // parsed.
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found",
                Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Compared by id, so a nation cannot pay itself under any spelling of its name.
        if (target.getId().equals(nation.getId())) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        long units;
        try { units = Long.parseLong(args[2]); }
        catch (NumberFormatException ex) { messages.send(sender, "bank-bad-amount"); return; }
        if (units <= 0) { messages.send(sender, "bank-bad-amount"); return; }

        // International trade gate: transfers between nations require an
        // alliance OR trade pact. Admins bypass.
        if (plugin.getDiplomacyManager() != null && !player.hasPermission("cyp.admin")) {
            RelationType relation = plugin.getDiplomacyManager()
                .getRelation(nation.getId(), target.getId());
            // Any other relation, including a null result, blocks the transfer.
            if (relation != RelationType.ALLIANCE && relation != RelationType.TRADE) {
                messages.send(sender, "bank-transfer-no-pact",
                    Messages.Placeholder.of("nation", target.getName()));
                return;
            }
        }

        // The payer is charged first. The target is credited only after the charge succeeds, so a
        // failed charge creates no units.
        if (!economy.charge(nation.getId(), units)) {
            messages.send(sender, "bank-insufficient",
                Messages.Placeholder.of("balance", String.valueOf(economy.balanceOf(nation.getId()))));
            return;
        }
        economy.refund(target.getId(), units);
        plugin.saveEconomyAsync();
        messages.send(sender, "bank-transfer-sent",
            Messages.Placeholder.of("units", String.valueOf(units)),
            Messages.Placeholder.of("nation", target.getName()));
        // Every member of the receiving nation is told through the plugin's broadcast, not just
        // one player.
        plugin.broadcastNation(target.getId(), "bank-transfer-received",
            Messages.Placeholder.of("units", String.valueOf(units)),
            Messages.Placeholder.of("nation", nation.getName()));
    }

    /* ====================================================================
     * /cyp economy group — economic blocs
     * ==================================================================== */

    /** Dispatches {@code /cyp economy …}. */
    public boolean handleEconomy(CommandSender sender, String[] args) {
        // Anything other than "group" as the first word prints the group help.
        if (args.length == 0 || !args[0].equalsIgnoreCase("group")) {
            sender.sendMessage(Messages.color("&6/cyp economy group create <name> &8- &7Found a bloc."));
            sender.sendMessage(Messages.color("&6/cyp economy group add|kick <nation> &8- &7Manage members."));
            sender.sendMessage(Messages.color("&6/cyp economy group leave|disband &8- &7Exit or dissolve."));
            sender.sendMessage(Messages.color("&6/cyp economy group info [name] &8- &7Show a bloc."));
            sender.sendMessage(Messages.color("&6/cyp economy group list &8- &7List blocs."));
            return true;
        }
        // Drops the word "group", so tail[0] is the group action and the handlers see their own
        // arguments from index 0.
        String[] tail = Arrays.copyOfRange(args, 1, args.length);
        // "/cyp economy group" alone re-enters with empty arguments, which prints the help above.
        if (tail.length == 0) return handleEconomy(sender, new String[0]);
        switch (tail[0].toLowerCase(Locale.ROOT)) {
            case "create"  -> groupCreate(sender, tail);
            case "add"     -> groupAdd(sender, tail);
            case "kick"    -> groupKick(sender, tail);
            case "leave"   -> groupLeave(sender);
            case "info"    -> groupInfo(sender, tail);
            case "list"    -> groupList(sender);
            case "disband" -> groupDisband(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    private void groupCreate(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // requireLeader passes a nation's leader or any holder of cyp.admin who is in a nation.
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp economy group create <name>"));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // The founding nation is the sender's nation. Statuses not listed here fall to the default
        // group-not-found message.
        switch (economy.createGroup(nation.getId(), args[1])) {
            case OK -> {
                plugin.saveEconomyAsync();
                messages.send(sender, "group-created",
                    Messages.Placeholder.of("name", args[1]));
            }
            case INVALID_NAME -> messages.send(sender, "nation-invalid-name");
            case NAME_TAKEN -> messages.send(sender, "group-name-taken",
                Messages.Placeholder.of("name", args[1]));
            case ALREADY_IN_GROUP -> messages.send(sender, "group-already-in");
            default -> messages.send(sender, "group-not-found",
                Messages.Placeholder.of("name", args[1]));
        }
    }

    private void groupAdd(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp economy group add <nation>"));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        EconomicGroup group = economy.getNationGroup(nation.getId());
        // Only the founder nation's leader, or an admin in that nation, may add members; anyone
        // else, or a nation outside every group, is refused.
        if (group == null || !group.getFounderNation().equals(nation.getId())) {
            messages.send(sender, "group-no-permission");
            return;
        }
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // TARGET_IN_GROUP covers a nation that already belongs to a bloc. Other non-OK statuses
        // show group-not-found.
        switch (economy.addNation(group.getId(), target.getId())) {
            case OK -> {
                plugin.saveEconomyAsync();
                messages.send(sender, "group-added",
                    Messages.Placeholder.of("nation", target.getName()),
                    Messages.Placeholder.of("group", group.getName()));
            }
            case TARGET_IN_GROUP -> messages.send(sender, "group-target-in-group",
                Messages.Placeholder.of("nation", target.getName()));
            default -> messages.send(sender, "group-not-found",
                Messages.Placeholder.of("name", group.getName()));
        }
    }

    private void groupKick(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) sender.sendMessage(Messages.color(
                "&cUsage: /cyp economy group kick <nation>"));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        EconomicGroup group = economy.getNationGroup(nation.getId());
        // Kicking uses the same founder-only rule as adding.
        if (group == null || !group.getFounderNation().equals(nation.getId())) {
            messages.send(sender, "group-no-permission");
            return;
        }
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        switch (economy.removeNation(group.getId(), target.getId())) {
            case OK -> {
                plugin.saveEconomyAsync();
                messages.send(sender, "group-kicked",
                    Messages.Placeholder.of("nation", target.getName()),
                    Messages.Placeholder.of("group", group.getName()));
            }
            // The founder nation can never be kicked from its own bloc.
            case CANNOT_REMOVE_FOUNDER -> messages.send(sender, "group-cannot-remove-founder");
            case TARGET_NOT_MEMBER -> messages.send(sender, "group-target-not-member",
                Messages.Placeholder.of("nation", target.getName()));
            default -> messages.send(sender, "group-not-found",
                Messages.Placeholder.of("name", group.getName()));
        }
    }

    private void groupLeave(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        EconomicGroup group = economy.getNationGroup(nation.getId());
        if (group == null) {
            messages.send(sender, "group-not-in-group");
            return;
        }
        // A nation leaves by removing itself from its own group. The founder cannot do this and
        // must disband instead.
        switch (economy.removeNation(group.getId(), nation.getId())) {
            case OK -> {
                plugin.saveEconomyAsync();
                messages.send(sender, "group-left", Messages.Placeholder.of("group", group.getName()));
            }
            // CANNOT_REMOVE_FOUNDER here means the leaving nation is the founder, so it gets the
            // founder-specific message.
            case CANNOT_REMOVE_FOUNDER -> messages.send(sender, "group-founder-leave");
            default -> messages.send(sender, "group-not-in-group");
        }
    }

    private void groupDisband(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        EconomicGroup group = economy.getNationGroup(nation.getId());
        // Only the founder nation may dissolve the bloc.
        if (group == null || !group.getFounderNation().equals(nation.getId())) {
            messages.send(sender, "group-no-permission");
            return;
        }
        // The disband result is not checked; success is reported once the group was found.
        economy.disbandGroup(group.getId());
        plugin.saveEconomyAsync();
        messages.send(sender, "group-disbanded", Messages.Placeholder.of("group", group.getName()));
    }

    private void groupInfo(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        EconomicGroup group = null;
        // Looking a group up by name needs no player, so the console can use it. Without a name
        // the sender's own nation's group is shown.
        if (args.length >= 2) {
            group = economy.getGroupByName(args[1]);
            if (group == null) {
                messages.send(sender, "group-not-found",
                    Messages.Placeholder.of("name", args[1]));
                return;
            }
        } else {
            Player player = requirePlayer(sender);
            if (player == null) return;
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return;
            }
            group = economy.getNationGroup(nation.getId());
            if (group == null) {
                messages.send(sender, "group-not-in-group");
                return;
            }
        }
        List<String> names = new ArrayList<>();
        for (UUID member : group.getMembers()) {
            Nation nation = territory.getNation(member);
            // A member id that no longer resolves to a nation is shown as the first 8 characters
            // of its UUID.
            names.add(nation == null ? member.toString().substring(0, 8) : nation.getName());
        }
        sender.sendMessage(messages.prefixed("group-info-header",
            Messages.Placeholder.of("group", group.getName())));
        sender.sendMessage(Messages.color(messages.get("group-info-members",
            Messages.Placeholder.of("list", String.join(", ", names)))));
        // The bloc's inflation is read through its first member. This expects the group to have at
        // least one member, since next() on an empty set throws.
        sender.sendMessage(Messages.color(messages.get("group-info-inflation",
            Messages.Placeholder.of("percent", formatPercent(economy.inflationOf(group.getMembers().iterator().next()))))));
    }

    private void groupList(CommandSender sender) {
        Messages messages = plugin.getMessages();
        List<EconomicGroup> groups = economy.getAllGroups();
        if (groups.isEmpty()) {
            messages.send(sender, "group-list-empty");
            return;
        }
        // Header and lines come from the catalogue unprefixed; each line gives the group name and
        // its member count.
        sender.sendMessage(Messages.color(messages.get("group-list-header")));
        for (EconomicGroup group : groups) {
            sender.sendMessage(Messages.color(messages.get("group-list-line",
                Messages.Placeholder.of("group", group.getName()),
                Messages.Placeholder.of("members", String.valueOf(group.size())))));
        }
    }

    /* ====================================================================
     * Tab-completion
     * ==================================================================== */

    /** Tab-completes {@code /cyp wallet …}. */
    public List<String> walletTabComplete(String[] args) {
        // copyPartialMatches adds each candidate that starts with the typed text, ignoring case,
        // into out and returns out.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], List.of("pay", "deposit", "withdraw"), out);
        }
        // The ore suggestions are a fixed list of four names, not read from the settings; only
        // deposit also offers "all".
        if (args.length == 2 && (args[0].equalsIgnoreCase("deposit")
                || args[0].equalsIgnoreCase("withdraw"))) {
            // deposit may take "all" too; withdraw needs a concrete ore.
            List<String> ores = new ArrayList<>(List.of("iron", "gold", "diamond", "emerald"));
            if (args[0].equalsIgnoreCase("deposit")) ores.add("all");
            return StringUtil.copyPartialMatches(args[1], ores, out);
        }
        // Only online players are suggested for pay, though the handler resolves any name.
        if (args.length == 2 && args[0].equalsIgnoreCase("pay")) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return StringUtil.copyPartialMatches(args[1], names, out);
        }
        return out;
    }

    /** Tab-completes {@code /cyp bank …}. */
    public List<String> bankTabComplete(String[] args) {
        // The grant sub-command gets no player-name suggestions; only deposit, withdraw and
        // transfer complete a second argument.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], BANK_SUBS, out);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("deposit")
                || args[0].equalsIgnoreCase("withdraw"))) {
            List<String> ores = new ArrayList<>(List.of("iron", "gold", "diamond", "emerald"));
            if (args[0].equalsIgnoreCase("deposit")) ores.add("all");
            return StringUtil.copyPartialMatches(args[1], ores, out);
        }
        // Transfer suggests every nation, including the sender's own, which the handler then
        // rejects.
        if (args.length == 2 && args[0].equalsIgnoreCase("transfer")) {
            List<String> names = new ArrayList<>();
            for (Nation n : territory.getAllNations()) names.add(n.getName());
            return StringUtil.copyPartialMatches(args[1], names, out);
        }
        return out;
    }

    /** Tab-completes {@code /cyp economy …}. */
    public List<String> economyTabComplete(String[] args) {
        // The first level offers only "group"; the second offers the group actions.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], ECONOMY_SUBS, out);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("group")) {
            return StringUtil.copyPartialMatches(args[1], GROUP_SUBS, out);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("group") &&
            (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("kick") ||
             args[1].equalsIgnoreCase("info"))) {
            List<String> names = new ArrayList<>();
            // Info completes bloc names, while add and kick complete nation names.
            if (args[1].equalsIgnoreCase("info")) {
                for (EconomicGroup g : economy.getAllGroups()) names.add(g.getName());
            } else {
                for (Nation n : territory.getAllNations()) names.add(n.getName());
            }
            return StringUtil.copyPartialMatches(args[2], names, out);
        }
        return out;
    }

    /* ====================================================================
     * Gates and helpers
     * ==================================================================== */

    private Nation ownNation(CommandSender sender) {
        // Returns the sender's nation or null, having already messaged the sender when it returns
        // null.
        if (sender instanceof Player player) {
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) plugin.getMessages().send(sender, "nation-not-in");
            return nation;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /**
     * Returns null after sending player-only for the console or command blocks.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /**
     * Passes only a player whose nation grants them the BANK permission. Unlike requireLeader,
     * cyp.admin does not bypass this check.
     */
    private Player requireOfficer(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return null;
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        if (!nation.hasPermission(player.getUniqueId(), NationPermission.BANK)) {
            plugin.getMessages().send(sender, "nation-no-permission");
            return null;
        }
        return player;
    }

    private Player requireLeader(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return null;
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        // The nation leader passes, and so does any cyp.admin holder, who must still belong to a
        // nation.
        if (!nation.getLeader().equals(player.getUniqueId()) && !player.hasPermission("cyp.admin")) {
            plugin.getMessages().send(sender, "nation-not-leader");
            return null;
        }
        return player;
    }

    /** Parses a positive {@code long} ≤ {@code max} or returns {@code -1}. */
    private long parseAmount(String raw, long max) {
        try {
            long value = Long.parseLong(raw);
            return value > 0 && value <= max ? value : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** Renders an inflation index {@code 1.25} as {@code "125.0%"}. */
    public static String formatPercent(double index) {
        // Locale.ROOT keeps a dot as the decimal mark, and %% prints a literal percent sign; 0.987
        // renders as "98.7%".
        return String.format(Locale.ROOT, "%.1f%%", index * 100.0);
    }

    /**
     * Players with no known name are shown by the first 8 characters of their UUID.
     */
    static String nameOf(OfflinePlayer player) {
        String name = player.getName();
        return name == null ? player.getUniqueId().toString().substring(0, 8) : name;
    }

    /** Maps an ore-value key back to its {@link Material}. */
    public static Material materialOf(String oreKey) {
        // Only these four keys map to their own material; every other key falls back to
        // IRON_INGOT.
        return switch (oreKey) {
            case "IRON_INGOT" -> Material.IRON_INGOT;
            case "GOLD_INGOT" -> Material.GOLD_INGOT;
            case "DIAMOND"    -> Material.DIAMOND;
            case "EMERALD"    -> Material.EMERALD;
            default -> Material.IRON_INGOT;
        };
    }

    /** Counts {@code material} stacks in {@code player}'s inventory (no meta). */
    public static long countPlain(Player player, Material material) {
        // isSimilar compares type and meta but ignores amount, so renamed or enchanted items of
        // the same material are not counted.
        long total = 0;
        org.bukkit.inventory.ItemStack plain = new org.bukkit.inventory.ItemStack(material);
        for (org.bukkit.inventory.ItemStack stack : player.getInventory().getContents()) {
            if (stack == null) continue;
            if (stack.isSimilar(plain)) total += stack.getAmount();
        }
        return total;
    }

    /** Removes up to {@code amount} {@code material} from {@code player}'s inventory. */
    public static void takePlain(Player player, Material material, long amount) {
        // Walks the slots in order, cutting each similar stack by min(remaining, amount) until
        // remaining reaches 0. Taking 70 from stacks of 64 and 20 leaves 0 and 14. Callers first
        // bound the amount with countPlain, so it never asks for more than is held.
        org.bukkit.inventory.ItemStack plain = new org.bukkit.inventory.ItemStack(material);
        long remaining = amount;
        for (org.bukkit.inventory.ItemStack stack : player.getInventory().getContents()) {
            if (remaining <= 0) break;
            if (stack == null) continue;
            if (!stack.isSimilar(plain)) continue;
            int take = (int) Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - take);
            remaining -= take;
        }
    }
}
