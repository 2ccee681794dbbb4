/*
 * Parses the /cyp payroll subcommands and turns them into calls on PayrollManager. create and list
 * find the payer as a Context, built either from the caller's own nation or from an organization
 * named after "org". note, paynow and remove instead look up an existing rule by full id or id
 * prefix in resolve. They then check the caller's role against that rule's own payer, whoever the
 * caller is. A rule targets either a rank, stored by id and shown by name, or the nation's guards.
 * Every change is followed by savePayrollAsync. paynow leaves the actual payment to the plugin's
 * runPayrollRule and marks the rule paid only when that run is not MISSED.
 */
package com.taldator.craftyourpapers.command.payroll;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.labor.PayrollManager;
import com.taldator.craftyourpapers.orgs.OrgManager;
import com.taldator.craftyourpapers.orgs.Organization;
import com.taldator.craftyourpapers.ranks.Rank;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * The wage laws ({@code /cyp payroll}): a recurring payment to every member of a
 * rank (or the guards, for nations) each {@code periodDays}, with an optional note.
 *
 * <p>Payer = the caller's nation (needs {@code BANK}) or, with {@code org <name>},
 * the named organization (needs owner or {@code MANAGE_RANKS}); {@code cyp.admin}
 * passes either check.
 *
 * @see PayrollManager
 */
public final class PayrollCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    /**
     * Rule storage and lookup go through this manager; paynow reaches the same kind of store
     * through plugin.getPayrolls().
     */
    private final PayrollManager payroll;

    public PayrollCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                           PayrollManager payroll) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.payroll = Objects.requireNonNull(payroll, "payroll");
    }

    /** {@code /cyp payroll <sub>} — returns {@code true}; usage printed inline. */
    public boolean handlePayroll(CommandSender sender, String[] args) {
        // With no subcommand the usage lines are printed and the command is still reported as
        // handled.
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp payroll create [org <org>] <rank|guards> <amount> <days> [note]"));
            sender.sendMessage(Messages.color("&6/cyp payroll list [org <org>] &8- &7wage laws."));
            sender.sendMessage(Messages.color("&6/cyp payroll note <id> <text...>"));
            sender.sendMessage(Messages.color("&6/cyp payroll paynow <id> &8- &7run one cycle now."));
            sender.sendMessage(Messages.color("&6/cyp payroll remove <id>"));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, args);
            case "list" -> list(sender, args);
            case "note" -> note(sender, args);
            case "paynow" -> paynow(sender, args);
            case "remove" -> remove(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /** Payer resolved from the caller and an optional {@code org <name>} pair. */
    private record Context(PayrollManager.PayerKind kind, UUID payerId, String payerName) {}

    /** Resolves the payer the caller controls, or {@code null} (not messaged). */
    private Context payerContext(Player player, boolean orgFlow, String orgName) {
        // In the org flow the caller must be the owner, hold MANAGE_RANKS, or have cyp.admin. A
        // missing org manager or an unknown name also yields null.
        if (orgFlow) {
            OrgManager orgs = plugin.getOrgManager();
            if (orgs == null) return null;
            Organization org = orgs.getByName(orgName);
            if (org == null
                    || !(org.isOwner(player.getUniqueId())
                    || org.hasPermission(player.getUniqueId(), "MANAGE_RANKS")
                    || player.hasPermission("cyp.admin")))
                return null;
            return new Context(PayrollManager.PayerKind.ORG, org.getId(), org.getName());
        }
        // In the nation flow the payer is always the caller's own nation, and the caller needs
        // BANK there or cyp.admin.
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null || !(nation.hasPermission(player.getUniqueId(), "BANK")
                || player.hasPermission("cyp.admin")))
            return null;
        return new Context(PayrollManager.PayerKind.NATION, nation.getId(), nation.getName());
    }

    /** Whether {@code target} is payable at the payer: the guard (nation + military) or a real rank. */
    private boolean targetValid(Context context, String target) {
        // Guards are payable only by a nation, and only while the plugin has a military component.
        if (target.equalsIgnoreCase("guards"))
            return context.kind() == PayrollManager.PayerKind.NATION && plugin.getMilitary() != null;
        if (context.kind() == PayrollManager.PayerKind.NATION) {
            Nation nation = territory.getNation(context.payerId());
            return nation != null && nation.getRanks().getRankByName(target) != null;
        }
        OrgManager orgs = plugin.getOrgManager();
        Organization org =
                orgs == null ? null : orgs.getOrg(context.payerId());
        return org != null && org.getRanks().getRankByName(target) != null;
    }

    private void create(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        // The word "org" in second position switches the argument layout to include an
        // organization name.
        boolean orgFlow = args.length >= 2 && args[1].equalsIgnoreCase("org");
        // Worked example: "create org Guild Miner 50 7 weekly" gives base 3, so target is Miner,
        // amount 50, days 7 and note "weekly". Without "org", "create Miner 50 7" gives base 1 and
        // needs at least 4 arguments.
        int base = orgFlow ? 3 : 1; // args[base] = target, base+1 = amount, base+2 = days
        if (args.length < base + 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp payroll create [org <org>] <rank|guards> <amount> <days> [note]"));
            return;
        }
        Context context = payerContext(player, orgFlow, orgFlow ? args[2] : null);
        // Every way payerContext can fail, including no nation or an unknown org, is reported with
        // the same permission message.
        if (context == null) { messages.send(sender, "nation-no-permission"); return; }
        String target = args[base];
        // The payer and target are checked before the numbers are parsed, so a bad target is
        // reported even when amount or days are also malformed.
        if (!targetValid(context, target)) {
            messages.send(sender, "payroll-bad-target");
            return;
        }
        long amount;
        int days;
        try {
            amount = Long.parseLong(args[base + 1]);
            days = Integer.parseInt(args[base + 2]);
        } catch (NumberFormatException ex) {
            messages.send(sender, "bank-bad-amount");
            return;
        }
        String note = "";
        if (args.length > base + 3) {
            // Everything after the days argument is joined with single spaces into the note, then
            // cut to its first 200 characters.
            note = String.join(" ", Arrays.copyOfRange(args, base + 3, args.length));
            if (note.length() > 200) note = note.substring(0, 200);
        }
        String rankId = null;
        // Guard rules carry no rank id; rank rules store the id, so a later rank rename still
        // matches the rule.
        if (!target.equalsIgnoreCase("guards")) {
            rankId = rankIdOf(context, target);
        }
        PayrollManager.Rule rule = payroll.create(context.kind(), context.payerId(),
                target.equalsIgnoreCase("guards")
                        ? PayrollManager.TargetKind.GUARDS : PayrollManager.TargetKind.RANK,
                rankId, amount, days, plugin.currentDay(), note);
        // A null rule from create is answered with the same bad-amount message as numbers that
        // failed to parse.
        if (rule == null) { messages.send(sender, "bank-bad-amount"); return; }
        plugin.savePayrollAsync();
        messages.send(sender, "payroll-created",
                Messages.Placeholder.of("id", rule.id().toString().substring(0, 8)),
                Messages.Placeholder.of("payer", context.payerName()));
    }

    /** Rank id for a named rank in the payer, or {@code null}. */
    private String rankIdOf(Context context, String target) {
        if (context.kind() == PayrollManager.PayerKind.NATION) {
            Nation nation = territory.getNation(context.payerId());
            Rank rank = nation == null ? null : nation.getRanks().getRankByName(target);
            return rank == null ? null : rank.getId();
        }
        OrgManager orgs = plugin.getOrgManager();
        Organization org =
                orgs == null ? null : orgs.getOrg(context.payerId());
        Rank rank = org == null ? null : org.getRanks().getRankByName(target);
        return rank == null ? null : rank.getId();
    }

    private void list(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        boolean orgFlow = args.length >= 2 && args[1].equalsIgnoreCase("org");
        Context context;
        // "org" followed by a name uses the full org permission check; "org" alone falls through
        // to the usage line.
        if (orgFlow && args.length >= 3) {
            context = payerContext(player, true, args[2]);
        } else if (!orgFlow) {
            // Listing a nation's rules needs only membership, with no BANK check.
            Nation nation = territory.getPlayerNation(player.getUniqueId());
            context = nation == null ? null
                    : new Context(PayrollManager.PayerKind.NATION, nation.getId(), nation.getName());
        } else {
            sender.sendMessage(Messages.color("&cUsage: /cyp payroll list [org <org>]"));
            return;
        }
        // A failed org lookup or permission check also ends here with the not-in-nation message.
        if (context == null) { messages.send(sender, "nation-not-in"); return; }
        List<PayrollManager.Rule> rules = payroll.rulesOf(context.payerId());
        if (rules.isEmpty()) {
            messages.send(sender, "payroll-empty", Messages.Placeholder.of("payer", context.payerName()));
            return;
        }
        sender.sendMessage(messages.prefixed("payroll-list-header",
                Messages.Placeholder.of("payer", context.payerName())));
        for (PayrollManager.Rule rule : rules) {
            String target = rule.target() == PayrollManager.TargetKind.GUARDS
                    ? "guards" : rankNameOf(context, rule.rankId());
            sender.sendMessage(Messages.color(messages.get("payroll-list-line",
                    Messages.Placeholder.of("id", rule.id().toString().substring(0, 8)),
                    Messages.Placeholder.of("target", target),
                    Messages.Placeholder.of("amount", String.valueOf(rule.amount())),
                    Messages.Placeholder.of("days", String.valueOf(rule.periodDays())),
                    Messages.Placeholder.of("note", rule.note().isBlank() ? "-" : rule.note()))));
        }
    }

    /** Display name of the rank a rule targets, or {@code "?"}. */
    private String rankNameOf(Context context, String rankId) {
        if (context.kind() == PayrollManager.PayerKind.NATION) {
            Nation nation = territory.getNation(context.payerId());
            Rank rank = nation == null ? null : nation.getRanks().getRank(rankId);
            // A question mark is shown when the payer or the rank with that id can no longer be
            // found.
            return rank == null ? "?" : rank.getName();
        }
        OrgManager orgs = plugin.getOrgManager();
        Organization org =
                orgs == null ? null : orgs.getOrg(context.payerId());
        Rank rank = org == null ? null : org.getRanks().getRank(rankId);
        return rank == null ? "?" : rank.getName();
    }

    /**
     * Resolves {@code <id>} (full UUID, else the first rule whose id starts with it)
     * among all rules, with the caller's role checked against the rule's payer.
     */
    private PayrollManager.Rule resolve(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        // With no id argument this returns null without any message; callers then stop quietly.
        if (args.length < 2) return null;
        PayrollManager.Rule rule = payroll.getRule(parseId(args[1]));
        // If the argument is not an exact id, the argument is lowercased to match the lowercase
        // form of UUID.toString. The first rule in allRules order whose id starts with it is
        // taken, so a short prefix shared by several rules picks only one.
        if (rule == null)
            for (PayrollManager.Rule candidate : payroll.allRules())
                if (candidate.id().toString().startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    rule = candidate;
                    break;
                }
        if (rule == null) {
            messages.send(sender, "payroll-not-found", Messages.Placeholder.of("id", args[1]));
            return null;
        }
        // A non-player sender gets no further message once the rule is found, and the command
        // stops here.
        if (!(sender instanceof Player player)) return null;
        // Role check against the rule's payer: a member of that nation with BANK, or
        // the org's owner/manager.
        if (rule.payerKind() == PayrollManager.PayerKind.NATION) {
            Nation nation = territory.getNation(rule.payerId());
            // For a nation payer, cyp.admin alone is not enough: the caller must also be a member
            // of that nation, then have BANK or cyp.admin.
            if (nation == null || !nation.isMember(player.getUniqueId())) {
                messages.send(sender, "nation-no-permission");
                return null;
            }
            if (!nation.hasPermission(player.getUniqueId(), "BANK")
                    && !player.hasPermission("cyp.admin")) {
                messages.send(sender, "nation-no-permission");
                return null;
            }
            return rule;
        }
        OrgManager orgs = plugin.getOrgManager();
        Organization org =
                orgs == null ? null : orgs.getOrg(rule.payerId());
        // For an org payer, owner, MANAGE_RANKS or cyp.admin is enough, with no separate
        // membership check.
        if (org == null
                || !(org.isOwner(player.getUniqueId())
                || org.hasPermission(player.getUniqueId(), "MANAGE_RANKS")
                || player.hasPermission("cyp.admin"))) {
            messages.send(sender, "nation-no-permission");
            return null;
        }
        return rule;
    }

    private static UUID parseId(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            // Malformed input gives a fixed all-zero UUID instead of an exception, so resolve goes
            // on to its prefix search whenever getRule returns nothing.
            return new UUID(0, 0);
        }
    }

    private void note(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        PayrollManager.Rule rule = resolve(sender, args);
        // When the rule could not be resolved, resolve has already messaged or returned silently.
        // The usage line is shown only for a resolved rule with no note text.
        if (rule == null || args.length < 3) {
            if (rule != null) sender.sendMessage(Messages.color("&cUsage: /cyp payroll note <id> <text...>"));
            return;
        }
        // Note text starts after the id argument and follows the same 200-character cut as in
        // create.
        String note = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if (note.length() > 200) note = note.substring(0, 200);
        payroll.setNote(rule.id(), note);
        plugin.savePayrollAsync();
        messages.send(sender, "payroll-noted", Messages.Placeholder.of("id", rule.id().toString().substring(0, 8)));
    }

    private void paynow(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        PayrollManager.Rule rule = resolve(sender, args);
        if (rule == null) return;
        // The payment runs at once for the current day, whatever the rule's schedule.
        CraftYourPapersPlugin.PayResult result = plugin.runPayrollRule(rule, plugin.currentDay());
        // A MISSED run leaves the rule unmarked and unsaved, so its next regular cycle is not
        // pushed back.
        if (result == CraftYourPapersPlugin.PayResult.MISSED) {
            messages.send(sender, "payroll-broke", Messages.Placeholder.of("id", rule.id().toString().substring(0, 8)));
            return;
        }
        // A successful manual run records the current day as the last payment, which resets the
        // period count from today.
        plugin.getPayrolls().markPaid(rule.id(), plugin.currentDay());
        plugin.savePayrollAsync();
        messages.send(sender, "payroll-ran", Messages.Placeholder.of("id", rule.id().toString().substring(0, 8)));
    }

    private void remove(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        PayrollManager.Rule rule = resolve(sender, args);
        if (rule == null) return;
        // Removal happens only after resolve's role check has passed, and it is saved straight
        // away.
        payroll.removeRule(rule.id());
        plugin.savePayrollAsync();
        messages.send(sender, "payroll-removed", Messages.Placeholder.of("id", rule.id().toString().substring(0, 8)));
    }

    /** Tab-completion for the {@code /cyp payroll} subcommands. */
    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        // Only the subcommand word is completed; rule ids and later arguments get an empty list.
        if (args.length == 1)
            return StringUtil.copyPartialMatches(args[0],
                    List.of("create", "list", "note", "paynow", "remove"), out);
        return out;
    }
}
