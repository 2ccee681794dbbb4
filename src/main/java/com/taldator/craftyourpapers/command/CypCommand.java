/*
 * Dispatches the root command and its tab completion, whatever label it was invoked under.
 * onCommand lowercases the first argument and answers help, version, mode, modules, reload and
 * lang itself. Each module root first checks the module's config flag through requireModule, then
 * checks that the plugin holds the matching command group, replying "module-disabled" if either
 * fails, and otherwise passes the remaining arguments via tail. onTabComplete suggests roots for
 * the first word and delegates later words to whichever group is present, without consulting
 * module config. The only shared state is the plugin reference, whose messages and config are
 * fetched again on each use because a reload can replace them.
 */
package com.taldator.craftyourpapers.command;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.command.territory.TerritoryCommands;
import com.taldator.craftyourpapers.config.GameMode;
import com.taldator.craftyourpapers.config.PluginConfig;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.util.StringUtil;

/**
 * Root {@literal /cyp} dispatcher. Routes to module-specific command groups
 * (territory, politics, …), reporting a disabled module when a group is
 * missing or its module is off.
 */
public final class CypCommand implements TabExecutor {

    /**
     * Together with MODULE_ROOTS this feeds first-word tab completion; subcommands() lists the
     * same names in the same order, so a new root has to be added in both places.
     */
    private static final List<String> BASE_SUBCOMMANDS = List.of(
            "help", "version", "mode", "modules", "reload", "lang");
    /** Module-gated roots. */
    private static final List<String> MODULE_ROOTS = List.of(
            "nation", "province", "claim", "unclaim", "map", "capital",
            "politics", "revolution", "bank", "economy", "diplo",
            "rank", "org", "flag", "book", "title", "survey", "guard",
            "division", "patrol", "treaty", "ideology", "faith",
            "inhabitant", "wallet", "payroll", "admin");

    /**
     * Config, messages and every command group are read through getters on each use rather than
     * cached here, so objects rebuilt by reloadPlugin are picked up without re-creating this
     * dispatcher.
     */
    private final CraftYourPapersPlugin plugin;

    public CypCommand(CraftYourPapersPlugin plugin) {
        // Fails at construction with the message "plugin" instead of on the first command.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text; all feedback,
     * including errors, goes through Messages keys.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Captured once for the common replies; only the reload branch reassigns it, since the
        // instance may be stale after a reload.
        Messages messages = plugin.getMessages();
        // A bare invocation with no arguments shows the same help as the "help" subcommand.
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }
        // Locale.ROOT keeps matching independent of the server locale, so "NATION" reaches the
        // "nation" case. Only args[0] is lowercased; the tail keeps its original case.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> sendHelp(sender, label);
            case "version" -> sender.sendMessage(messages.prefixed(
                    "version-info",
                    Messages.Placeholder.of("version", plugin.getDescription().getVersion()),
                    Messages.Placeholder.of("mode", plugin.getPluginConfig().getGameMode().name())));
            case "mode" -> sendMode(sender);
            case "modules" -> sendModules(sender);
            case "reload" -> {
                // The permission check comes before reloadPlugin, so a sender without cyp.admin
                // cannot trigger a reload.
                if (!sender.hasPermission("cyp.admin")) {
                    messages.send(sender, "no-permission");
                    return true;
                }
                plugin.reloadPlugin();
                // Refetch after the reload so the reply uses the active messages.
                messages = plugin.getMessages();
                messages.send(sender, "reloaded",
                        Messages.Placeholder.of("mode", plugin.getPluginConfig().getGameMode().name()));
            }
            case "lang" -> {
                // Viewing the current language and the known list needs no permission; cyp.admin
                // is only checked once a code is given.
                if (args.length < 2) {
                    messages.send(sender, "lang-current",
                            Messages.Placeholder.of("code", plugin.getMessages().code()));
                    sender.sendMessage(Messages.color(messages.get("lang-list",
                            Messages.Placeholder.of("list", String.join(", ", Messages.KNOWN_LANGS)))));
                    return true;
                }
                if (!sender.hasPermission("cyp.admin")) {
                    messages.send(sender, "no-permission");
                    return true;
                }
                // The sanitized form is what gets stored, while validation below tests the raw
                // argument trimmed, so both forms must be kept in mind when changing either rule.
                String code = Messages.sanitize(args[1]);
                // Reject codes that are neither a known language nor a recognised alias.
                if (args[1] != null
                        && Messages.KNOWN_LANGS.stream().noneMatch(known -> known.equalsIgnoreCase(args[1].trim()))
                        && !isLangAlias(args[1])) {
                    // The unknown-code reply echoes the raw argument, not the sanitized one.
                    messages.send(sender, "lang-unknown", Messages.Placeholder.of("code", args[1]));
                    return true;
                }
                // The order matters: the value is set in memory, written to disk, then
                // reloadPlugin runs so the new language is active before replying.
                plugin.getConfig().set("lang", code);
                plugin.saveConfig();
                plugin.reloadPlugin();
                // Reply in the new language.
                plugin.getMessages().send(sender, "lang-set",
                        Messages.Placeholder.of("code", code));
            }
            // The string given to requireTerritory is both the config module key and the name
            // shown in the disabled message; nation uses "territory" while province and map use
            // their own keys.
            case "nation" -> {
                if (!requireTerritory(sender, "territory")) return true;
                // The label is passed on so the group can show the alias actually typed; tail
                // drops the "nation" word.
                plugin.getTerritoryCommands().handleNation(sender, label, tail(args));
            }
            case "province" -> {
                if (!requireTerritory(sender, "provinces")) return true;
                plugin.getTerritoryCommands().handleProvince(sender, label, tail(args));
            }
            case "claim" -> {
                if (!requireTerritory(sender, "territory")) return true;
                plugin.getTerritoryCommands().handleClaim(sender, tail(args));
            }
            case "unclaim" -> {
                if (!requireTerritory(sender, "territory")) return true;
                // unclaim, map and capital take no arguments, so anything after the root is
                // ignored.
                plugin.getTerritoryCommands().handleUnclaim(sender);
            }
            case "map" -> {
                if (!requireTerritory(sender, "map")) return true;
                plugin.getTerritoryCommands().handleMap(sender);
            }
            case "capital" -> {
                if (!requireTerritory(sender, "territory")) return true;
                plugin.getTerritoryCommands().handleCapital(sender);
            }
            case "politics" -> {
                if (!requirePolitics(sender)) return true;
                plugin.getPoliticsCommands().handlePolitics(sender, label, tail(args));
            }
            case "revolution" -> {
                if (!requirePolitics(sender)) return true;
                plugin.getPoliticsCommands().handleRevolution(sender, label, tail(args));
            }
            case "bank" -> {
                if (!requireEconomy(sender)) return true;
                plugin.getEconomyCommands().handleBank(sender, tail(args));
            }
            case "economy" -> {
                if (!requireEconomy(sender)) return true;
                plugin.getEconomyCommands().handleEconomy(sender, tail(args));
            }
            case "diplo" -> {
                if (!requireDiplomacy(sender)) return true;
                plugin.getDiplomacyCommands().handleDiplo(sender, tail(args));
            }
            // Gated on both the politics module and the politics group; a missing rank group is
            // also reported as "politics".
            case "rank" -> {
                if (!requirePolitics(sender)) return true;
                if (plugin.getRankCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "politics"));
                    return true;
                }
                plugin.getRankCommands().handleRank(sender, tail(args));
            }
            case "org" -> {
                // No group-specific helper exists for organizations, so requireModule is called
                // directly followed by the group null check.
                if (!requireModule(plugin, sender, "organizations")) return true;
                if (plugin.getOrgCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "organizations"));
                    return true;
                }
                plugin.getOrgCommands().handleOrg(sender, tail(args));
            }
            case "flag" -> {
                // flag needs the territory module and territory group as well as its own group;
                // any failure reports "territory".
                if (!requireTerritory(sender, "territory")) return true;
                if (plugin.getFlagCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "territory"));
                    return true;
                }
                plugin.getFlagCommands().handleFlag(sender, tail(args));
            }
            case "book" -> {
                if (!requirePolitics(sender)) return true;
                if (plugin.getBookCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "politics"));
                    return true;
                }
                plugin.getBookCommands().handleBook(sender, tail(args));
            }
            // Reports the module as "identity" when the group is absent.
            case "title" -> {
                // No module config check; only requires the title commands to exist.
                if (plugin.getTitleCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "identity"));
                    return true;
                }
                plugin.getTitleCommands().handleTitle(sender, tail(args));
            }
            case "survey" -> {
                // Surveys are only available while recognition is active.
                if (plugin.getSurveyCommands() == null || !plugin.getPluginConfig().isRecognitionActive()) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "espionage"));
                    return true;
                }
                plugin.getSurveyCommands().handleSurvey(sender, tail(args));
            }
            case "guard" -> {
                // requireMilitary confirms the military module and the guard group; division and
                // patrol rely on the same check.
                if (!requireMilitary(sender)) return true;
                plugin.getGuardCommands().handleGuard(sender, tail(args));
            }
            case "division" -> {
                if (!requireMilitary(sender)) return true;
                plugin.getDivisionCommands().handleDivision(sender, tail(args));
            }
            case "patrol" -> {
                if (!requireMilitary(sender)) return true;
                plugin.getPatrolCommands().handlePatrol(sender, tail(args));
            }
            case "treaty" -> {
                if (!requireDiplomacy(sender)) return true;
                if (plugin.getTreatyCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "diplomacy"));
                    return true;
                }
                plugin.getTreatyCommands().handleTreaty(sender, tail(args));
            }
            case "ideology" -> {
                if (!requireModule(plugin, sender, "ideology")) return true;
                if (plugin.getIdeologyCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "ideology"));
                    return true;
                }
                plugin.getIdeologyCommands().handleIdeology(sender, tail(args));
            }
            case "faith" -> {
                if (!requireModule(plugin, sender, "religion")) return true;
                if (plugin.getFaithCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "religion"));
                    return true;
                }
                plugin.getFaithCommands().handleFaith(sender, tail(args));
            }
            case "inhabitant" -> {
                if (!requireModule(plugin, sender, "inhabitants")) return true;
                if (plugin.getInhabitantCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "inhabitants"));
                    return true;
                }
                plugin.getInhabitantCommands().handleInhabitant(sender, tail(args));
            }
            case "wallet" -> {
                // wallet is gated on the labor module but handled by the economy group, and only
                // checks that group exists, so the economy module flag is not required here.
                if (!requireModule(plugin, sender, "labor")) return true;
                if (plugin.getEconomyCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "labor"));
                    return true;
                }
                plugin.getEconomyCommands().handleWallet(sender, tail(args));
            }
            case "payroll" -> {
                if (!requireModule(plugin, sender, "labor")) return true;
                if (plugin.getPayrollCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "labor"));
                    return true;
                }
                plugin.getPayrollCommands().handlePayroll(sender, tail(args));
            }
            case "admin" -> {
                // Dispatched solely on the admin group existing: no module flag and no permission
                // check is made at this level.
                if (plugin.getAdminCommands() == null) {
                    plugin.getMessages().send(sender, "module-disabled",
                            Messages.Placeholder.of("module", "admin"));
                    return true;
                }
                plugin.getAdminCommands().handleAdmin(sender, tail(args));
            }
            // Any unrecognised first word, including typos of module roots, gets the generic
            // unknown-subcommand reply.
            default -> messages.send(sender, "unknown-subcommand");
        }
        return true;
    }

    /** True when the module is enabled and territory commands are registered. */
    private boolean requireTerritory(CommandSender sender, String module) {
        // Sends at most one message: requireModule has already replied when it returns false, so
        // only the group check below adds its own reply. Example: "map" enabled but no territory
        // group gives "module-disabled" with module "map".
        if (!requireModule(plugin, sender, module)) return false;
        if (plugin.getTerritoryCommands() == null) {
            plugin.getMessages().send(sender, "module-disabled",
                    Messages.Placeholder.of("module", module));
            return false;
        }
        return true;
    }

    /** True when the politics module is enabled and its commands are registered. */
    private boolean requirePolitics(CommandSender sender) {
        // Same two-step gate as requireTerritory, with the module name fixed to "politics".
        if (!requireModule(plugin, sender, "politics")) return false;
        if (plugin.getPoliticsCommands() == null) {
            plugin.getMessages().send(sender, "module-disabled",
                    Messages.Placeholder.of("module", "politics"));
            return false;
        }
        return true;
    }

    /** True when the economy module is enabled and its commands are registered. */
    private boolean requireEconomy(CommandSender sender) {
        // The economy group also serves wallet, which checks its own gate instead of calling this.
        if (!requireModule(plugin, sender, "economy")) return false;
        if (plugin.getEconomyCommands() == null) {
            plugin.getMessages().send(sender, "module-disabled",
                    Messages.Placeholder.of("module", "economy"));
            return false;
        }
        return true;
    }

    /** True when the diplomacy module is enabled and its commands are registered. */
    private boolean requireDiplomacy(CommandSender sender) {
        // Used by both diplo and treaty, so treaty also needs the diplomacy group besides its own.
        if (!requireModule(plugin, sender, "diplomacy")) return false;
        if (plugin.getDiplomacyCommands() == null) {
            plugin.getMessages().send(sender, "module-disabled",
                    Messages.Placeholder.of("module", "diplomacy"));
            return false;
        }
        return true;
    }

    /** True when the military module is enabled and guard commands are registered. */
    private boolean requireMilitary(CommandSender sender) {
        // Only the guard group's presence is tested, even though division and patrol dispatch
        // after this check too.
        if (!requireModule(plugin, sender, "military")) return false;
        if (plugin.getGuardCommands() == null) {
            plugin.getMessages().send(sender, "module-disabled",
                    Messages.Placeholder.of("module", "military"));
            return false;
        }
        return true;
    }

    /**
     * Requires args.length of at least 1, which holds because onCommand returns early on zero and
     * onTabComplete only calls this with two or more. Example: ["nation","create","Foo"] becomes
     * ["create","Foo"]; a single-element array yields an empty array, never null.
     */
    private static String[] tail(String[] args) {
        return Arrays.copyOfRange(args, 1, args.length);
    }

    /**
     * Only the header, line template and footer are localized; the subcommand syntax and
     * descriptions are fixed English strings passed in as placeholders.
     */
    private void sendHelp(CommandSender sender, String label) {
        Messages messages = plugin.getMessages();
        sender.sendMessage(Messages.color(messages.get("help-header")));
        sender.sendMessage(helpLine(label, "help", "Show this help."));
        sender.sendMessage(helpLine(label, "nation <...>", "Nations: create, info, invite, claim land."));
        sender.sendMessage(helpLine(label, "province <...>", "Provinces inside your nation."));
        sender.sendMessage(helpLine(label, "claim [province]", "Claim the chunk you stand in."));
        sender.sendMessage(helpLine(label, "unclaim", "Release the chunk you stand in."));
        sender.sendMessage(helpLine(label, "map", "Show nearby territory map."));
        sender.sendMessage(helpLine(label, "capital", "Show your nation capital."));
        sender.sendMessage(helpLine(label, "politics <...>", "Government, votes and elections."));
        sender.sendMessage(helpLine(label, "revolution <...>", "Rise against the crown."));
        sender.sendMessage(helpLine(label, "bank <...>", "Ore treasury: balance, deposit, withdraw."));
        sender.sendMessage(helpLine(label, "economy group <...>", "Economic blocs sharing inflation."));
        sender.sendMessage(helpLine(label, "diplo <...>", "Pacts, war, peace and vassalage."));
        sender.sendMessage(helpLine(label, "rank <...>", "Custom civil and political ranks."));
        sender.sendMessage(helpLine(label, "org <...>", "Organizations and companies."));
        sender.sendMessage(helpLine(label, "flag <...>", "National flag and army banner."));
        sender.sendMessage(helpLine(label, "book <...>", "Law and political books."));
        sender.sendMessage(helpLine(label, "title <crown|rank|none>", "What shows beside your tag."));
        sender.sendMessage(helpLine(label, "survey <...>", "Charts and shared intelligence."));
        sender.sendMessage(helpLine(label, "guard|division|patrol <...>", "Troops, orders and marches."));
        sender.sendMessage(helpLine(label, "treaty <...>", "Realistic peace and partition."));
        sender.sendMessage(helpLine(label, "ideology <...>", "State doctrines."));
        sender.sendMessage(helpLine(label, "faith <...>", "Religions and temples."));
        sender.sendMessage(helpLine(label, "inhabitant <...>", "Villager citizens."));
        sender.sendMessage(helpLine(label, "wallet <...>", "Personal wages."));
        sender.sendMessage(helpLine(label, "payroll <...>", "Wage laws."));
        sender.sendMessage(helpLine(label, "mode", "Show the current game mode rules."));
        sender.sendMessage(helpLine(label, "modules", "List enabled/disabled modules."));
        sender.sendMessage(helpLine(label, "lang [code]", "Show or change the language."));
        // reload and admin lines appear only for cyp.admin holders, matching the tab-completion
        // filter.
        if (sender.hasPermission("cyp.admin")) {
            sender.sendMessage(helpLine(label, "reload", "Reload config and messages."));
            sender.sendMessage(helpLine(label, "admin <...>", "Test cheats: free stuff, no rules."));
        }
        // The footer is colored and sent unprefixed, like the header.
        sender.sendMessage(Messages.color(messages.get("help-footer",
                Messages.Placeholder.of("version", plugin.getDescription().getVersion()))));
    }

    /**
     * After placeholder substitution every "/cyp" in the rendered line is replaced with the label
     * actually used, then colors are applied; with label "nations" a template reading "/cyp help"
     * shows "/nations help".
     */
    private String helpLine(String label, String sub, String desc) {
        return Messages.color(plugin.getMessages().get("help-line",
                Messages.Placeholder.of("sub", sub),
                Messages.Placeholder.of("desc", desc)).replace("/cyp", "/" + label));
    }

    /**
     * Each GameMode constant maps to its own description key, and the mode name itself is shown
     * unlocalized.
     */
    private void sendMode(CommandSender sender) {
        Messages messages = plugin.getMessages();
        GameMode mode = plugin.getPluginConfig().getGameMode();
        // A switch expression over an enum with no default must cover every constant, so adding a
        // GameMode value fails compilation until a key is added here.
        String descKey = switch (mode) {
            case SIMPLE -> "mode-simple-desc";
            case ARCADE -> "mode-arcade-desc";
            case REALISTIC -> "mode-realistic-desc";
            case CUSTOM -> "mode-custom-desc";
        };
        sender.sendMessage(messages.prefixed("mode-info",
                Messages.Placeholder.of("mode", mode.name()),
                Messages.Placeholder.of("mode-desc", messages.get(descKey))));
    }

    /**
     * Prints one line per entry of PluginConfig.KNOWN_MODULES in that list's order, choosing the
     * enabled or disabled template from the loaded config.
     */
    private void sendModules(CommandSender sender) {
        Messages messages = plugin.getMessages();
        PluginConfig config = plugin.getPluginConfig();
        sender.sendMessage(Messages.color(messages.get("modules-header")));
        for (String module : PluginConfig.KNOWN_MODULES) {
            boolean enabled = config.isModuleEnabled(module);
            String key = enabled ? "module-line-enabled" : "module-line-disabled";
            sender.sendMessage(Messages.color(messages.get(key,
                    Messages.Placeholder.of("module", module))));
        }
    }

    /**
     * Returns suggestions only; no permission or module checks apply to deeper arguments, just
     * whether each group exists.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // A fresh mutable list is built on each call because the constants from List.of cannot
            // be modified by the removals below.
            List<String> options = new ArrayList<>(BASE_SUBCOMMANDS);
            options.addAll(MODULE_ROOTS);
            // Hides reload and admin from non-admins; admin can still be typed and dispatched,
            // only its suggestion is removed.
            if (!sender.hasPermission("cyp.admin")) {
                options.remove("reload");
                options.remove("admin");
            }
            // copyPartialMatches keeps options that start with the typed text ignoring case, so
            // "pa" yields "patrol" and "payroll".
            return StringUtil.copyPartialMatches(args[0], options, new ArrayList<>());
        }
        if (args.length >= 2) {
            // The first branch whose group exists and whose root matches wins; the root is
            // lowercased the same way as in onCommand.
            String root = args[0].toLowerCase(Locale.ROOT);
            TerritoryCommands territory = plugin.getTerritoryCommands();
            // claim shares the territory completer, which receives the root to tell nation,
            // province and claim apart.
            if (territory != null && (root.equals("nation") || root.equals("province") || root.equals("claim"))) {
                return territory.tabComplete(sender, root, tail(args));
            }
            if (plugin.getPoliticsCommands() != null) {
                if (root.equals("politics")) return plugin.getPoliticsCommands().tabComplete(sender, tail(args));
                if (root.equals("revolution")) return plugin.getPoliticsCommands().revolutionTabComplete(tail(args));
            }
            if (plugin.getEconomyCommands() != null) {
                if (root.equals("bank")) return plugin.getEconomyCommands().bankTabComplete(tail(args));
                if (root.equals("economy")) return plugin.getEconomyCommands().economyTabComplete(tail(args));
            }
            // Only diplo completes here; treaty has its own branch further down even though it
            // dispatches under the diplomacy gate.
            if (plugin.getDiplomacyCommands() != null && root.equals("diplo")) {
                return plugin.getDiplomacyCommands().tabComplete(tail(args));
            }
            if (plugin.getRankCommands() != null && root.equals("rank"))
                return plugin.getRankCommands().tabComplete(tail(args));
            if (plugin.getOrgCommands() != null && root.equals("org"))
                return plugin.getOrgCommands().tabComplete(tail(args));
            if (plugin.getFlagCommands() != null && root.equals("flag"))
                return plugin.getFlagCommands().tabComplete(tail(args));
            if (plugin.getBookCommands() != null && root.equals("book"))
                return plugin.getBookCommands().tabComplete(tail(args));
            if (plugin.getTitleCommands() != null && root.equals("title"))
                return plugin.getTitleCommands().tabComplete(tail(args));
            if (plugin.getSurveyCommands() != null && root.equals("survey"))
                return plugin.getSurveyCommands().tabComplete(tail(args));
            if (plugin.getGuardCommands() != null && root.equals("guard"))
                return plugin.getGuardCommands().tabComplete(tail(args));
            // Division and treaty completers also take the sender, unlike most others.
            if (plugin.getDivisionCommands() != null && root.equals("division"))
                return plugin.getDivisionCommands().tabComplete(sender, tail(args));
            if (plugin.getPatrolCommands() != null && root.equals("patrol"))
                return plugin.getPatrolCommands().tabComplete(tail(args));
            if (plugin.getTreatyCommands() != null && root.equals("treaty"))
                return plugin.getTreatyCommands().tabComplete(sender, tail(args));
            if (plugin.getIdeologyCommands() != null && root.equals("ideology"))
                return plugin.getIdeologyCommands().tabComplete(tail(args));
            if (plugin.getFaithCommands() != null && root.equals("faith"))
                return plugin.getFaithCommands().tabComplete(tail(args));
            if (plugin.getInhabitantCommands() != null && root.equals("inhabitant"))
                return plugin.getInhabitantCommands().tabComplete(tail(args));
            // wallet completion goes to the economy group, matching how the command is dispatched.
            if (plugin.getEconomyCommands() != null && root.equals("wallet"))
                return plugin.getEconomyCommands().walletTabComplete(tail(args));
            if (plugin.getPayrollCommands() != null && root.equals("payroll"))
                return plugin.getPayrollCommands().tabComplete(tail(args));
            if (plugin.getAdminCommands() != null && root.equals("admin"))
                return plugin.getAdminCommands().tabComplete(tail(args));
            // Complete language codes.
            if (root.equals("lang") && args.length == 2) {
                return StringUtil.copyPartialMatches(args[1],
                        new ArrayList<>(Messages.KNOWN_LANGS), new ArrayList<>());
            }
        }
        // An empty list rather than null means Bukkit offers nothing, instead of falling back to
        // online player names.
        return Collections.emptyList();
    }

    /** Accepts common region aliases so {@code /cyp lang pt} resolves too. */
    private static boolean isLangAlias(String raw) {
        // Null is rejected up front; otherwise matching is a case-insensitive prefix test after
        // trimming, so "pt_BR", "ZH-tw" and "Hindi" are all accepted.
        if (raw == null) return false;
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("pt")
                || lower.startsWith("zh")
                || lower.startsWith("chinese")
                || lower.startsWith("cn")
                || lower.startsWith("hi")
                || lower.startsWith("hindi")
                || lower.startsWith("indian");
    }

    /**
     * True when {@code module} is enabled in the loaded config; otherwise tells
     * the sender the module is disabled.
     */
    public static boolean requireModule(CraftYourPapersPlugin plugin, CommandSender sender, String module) {
        // Public and static so other command classes can share the same gate; on failure the
        // sender has already been told, and callers simply return.
        if (plugin.getPluginConfig().isModuleEnabled(module)) return true;
        plugin.getMessages().send(sender, "module-disabled",
                Messages.Placeholder.of("module", module));
        return false;
    }

    /** Base subcommands plus the module-gated roots. */
    static List<String> subcommands() {
        // Package-private and built fresh each call; Arrays.asList gives a fixed-size list whose
        // elements can still be replaced, holding the same names as the two constants.
        return Arrays.asList("help", "version", "mode", "modules", "reload", "lang",
                "nation", "province", "claim", "unclaim", "map", "capital",
                "politics", "revolution", "bank", "economy", "diplo",
                "rank", "org", "flag", "book", "title", "survey", "guard",
                "division", "patrol", "treaty", "ideology", "faith",
                "inhabitant", "wallet", "payroll", "admin");
    }
}
