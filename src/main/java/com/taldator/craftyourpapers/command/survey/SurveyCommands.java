/*
 * Routes the survey subcommands to four handlers: one gives a blank survey map, one copies a held
 * map for one blank paper, one records a held foreign map against the sender's nation, and one
 * lists recognized nations with their chart counts. Each handler first resolves the sender to a
 * player and that player's nation. Kit, copy and register then check the nation's SURVEY
 * permission, while info needs only membership. A map's identity is the observer and subject pair
 * that SurveyMaps reads off the held item, and RecognitionManager holds the per-nation chart
 * counts that copy checks, register records into and info reads.
 */
package com.taldator.craftyourpapers.command.survey;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.recognition.RecognitionManager;
import com.taldator.craftyourpapers.survey.SurveyMaps;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.StringUtil;

/**
 * {@code /cyp survey} — blank survey maps, copies of held maps, and registering
 * a foreign copy with the sender's nation.
 *
 * <p>Every subcommand except {@code info} requires the nation's {@code SURVEY}
 * permission.
 */
public final class SurveyCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final RecognitionManager recognition;

    /**
     * Each dependency is null-checked here, so the handlers can call them without checks; a null
     * argument throws NullPointerException naming the parameter.
     */
    public SurveyCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                          RecognitionManager recognition) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.recognition = Objects.requireNonNull(recognition, "recognition");
    }

    /** Root: {@code /cyp survey <kit|copy|register|info>}. */
    public boolean handleSurvey(CommandSender sender, String[] args) {
        // Returns true here and on every other path, including an unknown subcommand, so every
        // failure is reported to the sender only through messages.
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp survey kit &8- &7Blank survey map."));
            sender.sendMessage(Messages.color("&6/cyp survey copy &8- &7Duplicate the held map (1 paper)."));
            sender.sendMessage(Messages.color("&6/cyp survey register &8- &7Share the held copy with your nation."));
            sender.sendMessage(Messages.color("&6/cyp survey info &8- &7Known nations and charts."));
            return true;
        }
        // Lowercasing with Locale.ROOT lets "KIT" or "Kit" select kit whatever the server's
        // default locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "kit" -> kit(sender);
            case "copy" -> copy(sender);
            case "register" -> register(sender);
            case "info" -> info(sender);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    // ---------------------------------------------------------------- helpers

    /** The sender's nation, sending an error if they aren't a player in a nation. */
    private Nation ownNation(CommandSender sender) {
        // Only info uses this helper; the other handlers repeat these two checks inline because
        // they also need the Player for the permission check.
        if (!(sender instanceof Player p)) {
            plugin.getMessages().send(sender, "player-only");
            return null;
        }
        Nation n = territory.getPlayerNation(p.getUniqueId());
        if (n == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        return n;
    }

    private boolean canSurvey(Player player, Nation nation) {
        // The permission is checked for this player within the nation; on refusal the player is
        // already messaged here, so callers simply return on false.
        if (nation.hasPermission(player.getUniqueId(), "SURVEY")) return true;
        plugin.getMessages().send(player, "survey-no-permission");
        return false;
    }

    // --------------------------------------------------------------- verbs

    /** Give the sender one blank survey map. */
    private void kit(CommandSender sender) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) { messages.send(sender, "nation-not-in"); return; }
        if (!canSurvey(player, nation)) return;

        ItemStack kit = SurveyMaps.blank(plugin);
        // addItem returns the stacks that did not fit, keyed by index, and each one is dropped at
        // the player's location so a full inventory does not lose the map; an empty result means
        // everything fit.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(kit);
        leftover.values().forEach(it -> player.getWorld().dropItemNaturally(player.getLocation(), it));
        messages.send(sender, "survey-kit");
    }

    /**
     * Consume one blank paper and clone the held map. Items that don't fit in the
     * inventory are dropped at the player's feet.
     */
    private void copy(CommandSender sender) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) { messages.send(sender, "nation-not-in"); return; }
        if (!canSurvey(player, nation)) return;

        ItemStack held = player.getInventory().getItemInMainHand();
        // linkOf gives null for an item that carries no survey link, which is reported with the
        // same message as a blank map.
        SurveyMaps.Link source = SurveyMaps.linkOf(plugin, held);
        if (source == null) { messages.send(sender, "survey-copy-blank"); return; }
        // Copying a foreign map requires having surveyed its subject. Copying your own chart is always allowed.
        if (!source.observer().equals(nation.getId())
                && recognition.surveyedCount(nation.getId(), source.subject()) == 0) {
            messages.send(sender, "survey-foreign-map");
            return;
        }
        // The paper is taken only after every other check passes, so a refused copy costs nothing:
        // a player of nation A holding nation B's map of C, with zero charts of C, is refused
        // before any paper is removed.
        if (!takeBlankPaper(player)) { messages.send(sender, "survey-need-paper"); return; }

        // A direct clone preserves the map link.
        ItemStack clone = held.clone();
        // The held stack may hold several maps, so the clone is cut to 1 and one paper yields
        // exactly one copy; holding 3 identical maps adds a new stack of 1, and the held stack is
        // left as it was.
        clone.setAmount(1);
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(clone);
        leftover.values().forEach(it -> player.getWorld().dropItemNaturally(player.getLocation(), it));
        messages.send(sender, "survey-copied");
    }

    /** Remove one blank paper from the player's inventory, if present. */
    private boolean takeBlankPaper(Player player) {
        // Scans the slots in inventory order and lowers the first blank-paper stack it finds by
        // one; returns false only when no slot holds blank paper.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (!SurveyMaps.isBlankPaper(plugin, stack)) continue;
            stack.setAmount(stack.getAmount() - 1);
            return true;
        }
        return false;
    }

    /**
     * Register the held copy of another nation's map with the sender's nation and
     * restamp its chart count.
     */
    private void register(CommandSender sender) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return; }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) { messages.send(sender, "nation-not-in"); return; }
        if (!canSurvey(player, nation)) return;

        ItemStack held = player.getInventory().getItemInMainHand();
        SurveyMaps.Link link = SurveyMaps.linkOf(plugin, held);
        if (link == null) { messages.send(sender, "survey-copy-blank"); return; }
        // A map whose observer is the sender's own nation cannot be registered; only copies
        // charted by another nation are accepted.
        if (link.observer().equals(nation.getId())) {
            messages.send(sender, "survey-own-map");
            return;
        }

        // Register before restamping so the chart count includes this copy.
        Nation subject = territory.getNation(link.subject());
        // The subject nation was looked up before this call, but a null result does not stop
        // registration. The registration call's return value is used only as the count placeholder
        // in the reply.
        int learned = recognition.registerCopy(nation.getId(), link.observer(), link.subject());

        // If the subject nation is not found, the chart is stamped with "?" as its name, and the
        // same "?" appears in the reply.
        SurveyMaps.updateCharts(plugin, held,
            subject == null ? "?" : subject.getName(),
            recognition.surveyedCount(nation.getId(), link.subject()));

        // The save comes after the registration so that the new recognition state is persisted.
        plugin.saveRecognitionAsync();
        messages.send(sender, "survey-registered",
            Messages.Placeholder.of("count", String.valueOf(learned)),
            Messages.Placeholder.of("nation", subject == null ? "?" : subject.getName()));
    }

    /**
     * Lists every other nation that the sender's nation recognizes, each followed by its chart
     * count, such as "Northreach (2)"; the sender's own nation is skipped.
     */
    private void info(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Nation nation = ownNation(sender);
        if (nation == null) return;

        // The lines are collected before anything is sent, so an empty result gets a single
        // message instead of a header with nothing under it.
        List<String> lines = new ArrayList<>();
        for (Nation subject : territory.getAllNations()) {
            if (subject.getId().equals(nation.getId())) continue;
            if (!recognition.isRecognized(nation.getId(), subject.getId())) continue;
            int charts = recognition.surveyedCount(nation.getId(), subject.getId());
            lines.add(subject.getName() + " (" + charts + ")");
        }
        if (lines.isEmpty()) {
            messages.send(sender, "survey-info-empty");
            return;
        }
        sender.sendMessage(messages.prefixed("survey-info-header",
            Messages.Placeholder.of("nation", nation.getName())));
        for (String line : lines) {
            sender.sendMessage(Messages.color("&7- &e" + line));
        }
    }

    /** Tab completion for the {@code /cyp survey} subcommands. */
    public List<String> tabComplete(String[] args) {
        // Only the first argument is completed: copyPartialMatches keeps the options that start
        // with the typed text, ignoring case, so "co" gives copy; later arguments get an empty
        // list.
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], List.of("kit", "copy", "register", "info"), out);
        }
        return out;
    }
}
