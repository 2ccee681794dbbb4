/*
 * Runs the diplomacy subcommands for nations. Each handler finds the sender's nation and the named
 * target, then checks leadership, self-targeting, envoy proximity and ideology. It hands the state
 * change to DiplomacyManager or the recognition manager, saves through the plugin's async save
 * methods, and broadcasts the result to both nations. Pacts and vassalage go out as offers that
 * the other leader accepts or declines, or as a binding vote when the government requires one. War
 * is either declared by repeating the order or, for a much larger nation, sent as a request the
 * target must accept. The per-player war confirmations are the only mutable state held here.
 */
package com.taldator.craftyourpapers.command.diplo;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.politics.PendingAction;
import com.taldator.craftyourpapers.recognition.RecognitionManager;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Implements the {@code /cyp diplo} command group for relations between nations. Formed pacts are
 * broadcast to both nations, and pending offers expire on their own.
 */
public final class DiplomacyCommands {

    /**
     * Subcommand names that tabComplete suggests for the first argument. Keep this list in step
     * with the switch in handleDiplo: a name missing here still runs, but it is never suggested.
     */
    private static final List<String> SUBS = List.of(
            "info", "propose", "offer", "accept", "decline", "offers",
            "war", "peace", "surrender", "break", "ack", "recognize");

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final DiplomacyManager diplomacy;

    /** Window in which a war declaration must be repeated to take effect. */
    private static final long WAR_CONFIRM_MILLIS = 30_000L;

    /** A war order awaiting confirmation. */
    private record WarConfirm(UUID target, long askedAt) {}

    /**
     * Pending war orders keyed by the ordering player's UUID, at most one per player. A new order
     * for another target, or one given after the window, replaces the old entry. A confirmed order
     * removes it.
     */
    private final Map<UUID, WarConfirm> warConfirms = new ConcurrentHashMap<>();

    /**
     * All three collaborators are required. A null fails here with a NullPointerException naming
     * the argument, not later inside a handler.
     */
    public DiplomacyCommands(CraftYourPapersPlugin plugin, TerritoryManager territory, DiplomacyManager diplomacy) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.diplomacy = Objects.requireNonNull(diplomacy, "diplomacy");
    }

    /**
     * Lower-cases the first argument with the root locale, so matching does not depend on the
     * server's default locale. Returns true in every case: an empty argument list prints help, and
     * an unknown name sends unknown-subcommand.
     */
    public boolean handleDiplo(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> info(sender, args);
            case "propose" -> propose(sender, args);
            case "offer" -> offerVassal(sender, args);
            case "accept" -> accept(sender, args);
            case "decline" -> decline(sender, args);
            case "offers" -> offers(sender);
            case "war" -> war(sender, args);
            case "peace" -> peace(sender, args);
            case "surrender" -> surrender(sender, args);
            case "break" -> breakPact(sender, args);
            case "ack" -> ack(sender, args);
            case "recognize" -> recognize(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Messages.color("&6/cyp diplo info [nation] &8- &7Relations and chains."));
        sender.sendMessage(Messages.color("&6/cyp diplo propose <ally|nap|trade> <nation> &8- &7Offer a pact."));
        sender.sendMessage(Messages.color("&6/cyp diplo offer vassal <nation> &8- &7Swear fealty."));
        sender.sendMessage(Messages.color("&6/cyp diplo accept|decline <nation> &8- &7Answer an offer."));
        sender.sendMessage(Messages.color("&6/cyp diplo offers &8- &7Pending offers."));
        sender.sendMessage(Messages.color("&6/cyp diplo war|peace|surrender|break <nation> &8- &7War and peace."));
        sender.sendMessage(Messages.color("&6/cyp diplo ack <nation> &8- &7Let them recognize you."));
        sender.sendMessage(Messages.color("&6/cyp diplo recognize <nation> &8- &7Know a nation."));
    }

    /**
     * Shows the named nation, or the sender's own nation when no name is given; a console sender
     * must give a name. Output order is fixed: header, fallen notice, military summary, the four
     * relation rows, the vassal or overlord chain, then the offer counts.
     */
    private void info(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Nation nation;
        if (args.length >= 2) {
            nation = territory.getNationByName(args[1]);
            if (nation == null) {
                messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
                return;
            }
        } else if (sender instanceof Player player) {
            nation = territory.getPlayerNation(player.getUniqueId());
            if (nation == null) {
                messages.send(sender, "nation-not-in");
                return;
            }
        } else {
            sender.sendMessage(Messages.color("&cUsage: /cyp diplo info <nation>"));
            return;
        }
        sender.sendMessage(messages.prefixed("diplo-info-header", Messages.Placeholder.of("nation", nation.getName())));
        if (nation.isFallen()) {
            sender.sendMessage(Messages.color(messages.get("diplo-info-fallen")));
        }
        // The military summary is skipped entirely when getMilitary is null. occupying counts
        // every occupation this nation holds. occupied counts only entries on its own land whose
        // isOccupied is true: three records with one occupied give occupied 1.
        if (plugin.getMilitary() != null) {
            int might = plugin.getMilitary().might(nation.getId());
            int occupying = plugin.getMilitary().occupationsBy(nation.getId()).size();
            int occupied = 0;
            for (Occupation occupation : plugin.getMilitary().occupationsOf(nation.getId())) {
                if (occupation.isOccupied()) {
                    occupied++;
                }
            }
            sender.sendMessage(Messages.color(messages.get("diplo-info-might",
                    Messages.Placeholder.of("might", String.valueOf(might)),
                    Messages.Placeholder.of("occupying", String.valueOf(occupying)),
                    Messages.Placeholder.of("occupied", String.valueOf(occupied)))));
        }
        sender.sendMessage(Messages.color(messages.get("diplo-info-row",
                Messages.Placeholder.of("label", "Allies"),
                Messages.Placeholder.of("list", namesOf(diplomacy.getRelated(nation.getId(), RelationType.ALLIANCE))))));
        sender.sendMessage(Messages.color(messages.get("diplo-info-row",
                Messages.Placeholder.of("label", "NAP"),
                Messages.Placeholder.of("list", namesOf(diplomacy.getRelated(nation.getId(), RelationType.NON_AGGRESSION))))));
        sender.sendMessage(Messages.color(messages.get("diplo-info-row",
                Messages.Placeholder.of("label", "Trade"),
                Messages.Placeholder.of("list", namesOf(diplomacy.getRelated(nation.getId(), RelationType.TRADE))))));
        sender.sendMessage(Messages.color(messages.get("diplo-info-row",
                Messages.Placeholder.of("label", "At war"),
                Messages.Placeholder.of("list", namesOf(diplomacy.getRelated(nation.getId(), RelationType.WAR))))));

        // A nation with an overlord is shown as a vassal, and its own vassals are then not listed.
        // Only a nation without an overlord gets the overlord line, and only when it has at least
        // one vassal. An overlord id with no nation prints ?.
        DiplomacyManager.Vassalage chain = diplomacy.getVassalage(nation.getId());
        if (chain != null) {
            Nation overlord = territory.getNation(chain.overlord());
            sender.sendMessage(Messages.color(messages.get("diplo-info-vassal",
                    Messages.Placeholder.of("overlord", overlord == null ? "?" : overlord.getName()),
                    Messages.Placeholder.of("missed", String.valueOf(chain.missed())))));
        } else {
            List<UUID> vassals = diplomacy.getVassalsOf(nation.getId());
            if (!vassals.isEmpty()) {
                sender.sendMessage(Messages.color(messages.get("diplo-info-overlord",
                        Messages.Placeholder.of("list", namesOf(vassals)))));
            }
        }
        // Both queries use the same timestamp, so incoming and outgoing counts are judged at one
        // instant. The line is omitted when both counts are zero.
        long now = System.currentTimeMillis();
        List<DiplomacyManager.Offer> incoming = diplomacy.incomingOffers(nation.getId(), now);
        List<DiplomacyManager.Offer> outgoing = diplomacy.outgoingOffers(nation.getId(), now);
        if (!incoming.isEmpty() || !outgoing.isEmpty()) {
            sender.sendMessage(Messages.color(messages.get("diplo-info-offers",
                    Messages.Placeholder.of("in", String.valueOf(incoming.size())),
                    Messages.Placeholder.of("out", String.valueOf(outgoing.size())))));
        }
    }

    /**
     * Joins display names with a comma and a space, or returns the none message for an empty list.
     * An id with no matching nation falls back to the first eight characters of its UUID string,
     * which is the first hex group before the hyphen.
     */
    private String namesOf(List<UUID> nations) {
        if (nations.isEmpty()) {
            return plugin.getMessages().get("none");
        }
        List<String> names = new ArrayList<>();
        for (UUID id : nations) {
            Nation nation = territory.getNation(id);
            names.add(nation == null ? id.toString().substring(0, 8) : nation.getName());
        }
        return String.join(", ", names);
    }

    /**
     * requireLeader already guarantees the sender belongs to a nation, so nation is not
     * null-checked below. Usage is printed only when requireLeader passed, because on failure it
     * has already sent its own message.
     */
    private void propose(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 3) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo propose <ally|nap|trade> <nation>"));
            }
            return;
        }
        RelationType pact = RelationType.parsePact(args[1]);
        if (pact == null) {
            messages.send(sender, "diplo-unknown-pact");
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[2]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[2]));
            return;
        }
        if (target.getId().equals(nation.getId())) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        // The envoy check runs before any vote is opened, so a vote can only start while a leader
        // or diplomat of the target is nearby. envoyNear sends its own refusal message.
        if (!envoyNear(player, target)) {
            return;
        }
        // Maps the parsed pact to an offer type. Any value other than ALLIANCE or NON_AGGRESSION
        // becomes TRADE.
        DiplomacyManager.OfferType type = switch (pact) {
            case ALLIANCE -> DiplomacyManager.OfferType.ALLIANCE;
            case NON_AGGRESSION -> DiplomacyManager.OfferType.NON_AGGRESSION;
            default -> DiplomacyManager.OfferType.TRADE;
        };
        // A government that requires votes opens a binding vote instead of sending the offer, but
        // only when the politics commands exist and that module is enabled; otherwise the offer
        // goes out at once. The treaty payload is the offer type name, a colon and the target
        // UUID, for example NON_AGGRESSION:<uuid>.
        if (nation.getGovernment().requiresVoteForMajorActs()
                && plugin.getPoliticsCommands() != null
                && plugin.getPluginConfig().isModuleEnabled("politics")) {
            plugin.getPoliticsCommands().openBindingVote(player, nation,
                    "Offer " + pact.name() + " to " + target.getName(),
                    PendingAction.treaty(type.name()
                            + ":" + target.getId()),
                    "diplo-vote-opened");
            return;
        }
        sendOffer(player, nation, target, type);
    }

    /** {@code /cyp diplo offer vassal <nation>}. */
    private void offerVassal(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        // Only the word vassal is accepted as the offer kind, compared without regard to case. Any
        // other kind prints usage.
        if (player == null || args.length < 3 || !args[1].equalsIgnoreCase("vassal")) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo offer vassal <nation>"));
            }
            return;
        }
        // The module is checked before any nation lookup, so a disabled vassalage module refuses
        // even a misspelt target name.
        if (!plugin.getPluginConfig().isModuleEnabled("vassalage")) {
            messages.send(sender, "module-disabled", Messages.Placeholder.of("module", "vassalage"));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[2]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[2]));
            return;
        }
        if (target.getId().equals(nation.getId())) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        if (!envoyNear(player, target)) {
            return;
        }
        // Uses the same vote rule as propose, with a VASSAL payload built the same way: type name,
        // colon, target UUID.
        if (nation.getGovernment().requiresVoteForMajorActs()
                && plugin.getPoliticsCommands() != null
                && plugin.getPluginConfig().isModuleEnabled("politics")) {
            plugin.getPoliticsCommands().openBindingVote(player, nation,
                    "Swear fealty to " + target.getName(),
                    PendingAction.treaty(
                            DiplomacyManager.OfferType.VASSAL.name() + ":" + target.getId()),
                    "diplo-vote-opened");
            return;
        }
        sendOffer(player, nation, target, DiplomacyManager.OfferType.VASSAL);
    }

    /**
     * Registers a new offer from {@code from} to {@code to} and notifies the target's online members.
     */
    public void sendOffer(Player actor, Nation from, Nation to, DiplomacyManager.OfferType type) {
        Messages messages = plugin.getMessages();
        // Ideology is compared by enum constant name. If either side is ISOLATIONIST the offer is
        // refused before anything is stored. Both propose and offerVassal reach this check when no
        // vote is needed.
        if (from.getIdeology().name().equals("ISOLATIONIST") || to.getIdeology().name().equals("ISOLATIONIST")) {
            messages.send(actor, "diplo-isolationist");
            return;
        }
        // Expiry is now plus the configured minutes, floored at one minute. A setting of 0 or less
        // gives 60,000 ms; a setting of 10 gives 600,000 ms.
        long expiry = System.currentTimeMillis()
                + Math.max(1L, plugin.getPluginConfig().getOfferExpireMinutes()) * 60_000L;
        // Only OK persists and notifies. Every other status sends one message to the actor and
        // stores nothing. Statuses not named here fall through to the unknown-pact message.
        switch (diplomacy.makeOffer(from.getId(), to.getId(), type, expiry)) {
            case OK -> {
                plugin.saveDiplomacyAsync();
                messages.send(actor, "diplo-offer-sent",
                        Messages.Placeholder.of("type", describe(type)),
                        Messages.Placeholder.of("nation", to.getName()));
                plugin.broadcastNation(to.getId(), "diplo-offer-received",
                        Messages.Placeholder.of("type", describe(type)),
                        Messages.Placeholder.of("nation", from.getName()));
            }
            case SAME_NATION -> messages.send(actor, "cannot-target-self");
            case CONFLICT -> messages.send(actor, "diplo-conflict");
            case EXISTS -> messages.send(actor, "diplo-offer-exists");
            default -> messages.send(actor, "diplo-unknown-pact");
        }
    }

    /**
     * This switch expression has no default, so adding an OfferType constant will not compile
     * until it gets a word here. The formed-message switch in accept has the same rule.
     */
    private static String describe(DiplomacyManager.OfferType type) {
        return switch (type) {
            case ALLIANCE -> "alliance";
            case NON_AGGRESSION -> "non-aggression";
            case TRADE -> "trade";
            case PEACE -> "peace";
            case WAR_REQUEST -> "war";
            case VASSAL -> "vassalage";
        };
    }

    /**
     * The sender's nation receives the offer and the named nation made it. Lookups pass the
     * offerer first and the receiver second.
     */
    private void accept(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo accept <nation>"));
            }
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation from = territory.getNationByName(args[1]);
        if (from == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Check the offer and the module before consuming it, so a refused
        // accept leaves the offer pending.
        DiplomacyManager.Offer offer = diplomacy.findOffer(from.getId(), nation.getId(),
                System.currentTimeMillis());
        if (offer == null) {
            messages.send(sender, "diplo-no-offer", Messages.Placeholder.of("nation", from.getName()));
            return;
        }
        if (offer.type() == DiplomacyManager.OfferType.VASSAL
                && !plugin.getPluginConfig().isModuleEnabled("vassalage")) {
            messages.send(sender, "module-disabled", Messages.Placeholder.of("module", "vassalage"));
            return;
        }
        // An isolationist cannot be party to new pacts, but peace brings no chains.
        if (offer.type() != DiplomacyManager.OfferType.PEACE
                && (nation.getIdeology().name().equals("ISOLATIONIST")
                    || from.getIdeology().name().equals("ISOLATIONIST"))) {
            messages.send(sender, "diplo-isolationist");
            return;
        }
        // Proximity is checked only after the cheaper validation. A refusal here still leaves the
        // offer pending, because nothing has been consumed yet.
        if (!envoyNear(player, from)) {
            return;
        }
        DiplomacyManager.AcceptStatus status = diplomacy.acceptOffer(from.getId(), nation.getId(),
                System.currentTimeMillis());
        // Any status other than OK is reported as no offer. That includes an offer that expired
        // between findOffer and this call.
        if (status != DiplomacyManager.AcceptStatus.OK) {
            messages.send(sender, "diplo-no-offer", Messages.Placeholder.of("nation", from.getName()));
            return;
        }
        plugin.saveDiplomacyAsync();
        // An accepted offer makes both nations recognize each other.
        if (plugin.getRecognition() != null) {
            plugin.getRecognition().recognizeMutual(nation.getId(), from.getId());
            plugin.saveRecognitionAsync();
        }
        // An accepted war request returns before the generic broadcast. The accepting nation gets
        // diplo-war-declared and the requester gets diplo-war-received, so the accepter is treated
        // as the declaring side.
        if (offer.type() == DiplomacyManager.OfferType.WAR_REQUEST) {
            plugin.broadcastNation(nation.getId(), "diplo-war-declared",
                    Messages.Placeholder.of("nation", from.getName()));
            plugin.broadcastNation(from.getId(), "diplo-war-received",
                    Messages.Placeholder.of("nation", nation.getName()));
            return;
        }
        // Peace by accord liberates provinces occupied between the two nations.
        if (offer.type() == DiplomacyManager.OfferType.PEACE) {
            plugin.liberateWarPair(nation.getId(), from.getId());
        }
        // Both nations receive the same key, each with the other's name. The WAR_REQUEST arm is
        // never reached because of the early return above, but it keeps the switch exhaustive.
        String formedKey = switch (offer.type()) {
            case ALLIANCE -> "diplo-formed-ally";
            case NON_AGGRESSION -> "diplo-formed-nap";
            case TRADE -> "diplo-formed-trade";
            case PEACE -> "diplo-peace-made";
            case WAR_REQUEST -> "diplo-war-declared";
            case VASSAL -> "diplo-vassal-formed";
        };
        plugin.broadcastNation(nation.getId(), formedKey,
                Messages.Placeholder.of("nation", from.getName()));
        plugin.broadcastNation(from.getId(), formedKey,
                Messages.Placeholder.of("nation", nation.getName()));
    }

    /**
     * Declining needs no envoy nearby. declineOffer returns false when no live offer exists. Only
     * a true result saves and notifies the offering nation.
     */
    private void decline(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo decline <nation>"));
            }
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation from = territory.getNationByName(args[1]);
        if (from == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        if (diplomacy.declineOffer(from.getId(), nation.getId(), System.currentTimeMillis())) {
            plugin.saveDiplomacyAsync();
            messages.send(sender, "diplo-declined", Messages.Placeholder.of("nation", from.getName()));
            plugin.broadcastNation(from.getId(), "diplo-declined-notify",
                    Messages.Placeholder.of("nation", nation.getName()));
        } else {
            messages.send(sender, "diplo-no-offer", Messages.Placeholder.of("nation", from.getName()));
        }
    }

    /**
     * Any member may list offers, not only the leader, because only requirePlayer is used here. An
     * offer whose other nation no longer resolves shows ? as its name.
     */
    private void offers(CommandSender sender) {
        Messages messages = plugin.getMessages();
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            messages.send(sender, "nation-not-in");
            return;
        }
        long now = System.currentTimeMillis();
        List<DiplomacyManager.Offer> incoming = diplomacy.incomingOffers(nation.getId(), now);
        List<DiplomacyManager.Offer> outgoing = diplomacy.outgoingOffers(nation.getId(), now);
        if (incoming.isEmpty() && outgoing.isEmpty()) {
            messages.send(sender, "diplo-offers-empty");
            return;
        }
        sender.sendMessage(messages.prefixed("diplo-offers-header"));
        for (DiplomacyManager.Offer offer : incoming) {
            Nation from = territory.getNation(offer.from());
            sender.sendMessage(Messages.color(messages.get("diplo-offers-in",
                    Messages.Placeholder.of("type", describe(offer.type())),
                    Messages.Placeholder.of("nation", from == null ? "?" : from.getName()))));
        }
        for (DiplomacyManager.Offer offer : outgoing) {
            Nation to = territory.getNation(offer.to());
            sender.sendMessage(Messages.color(messages.get("diplo-offers-out",
                    Messages.Placeholder.of("type", describe(offer.type())),
                    Messages.Placeholder.of("nation", to == null ? "?" : to.getName()))));
        }
    }

    /**
     * {@code /cyp diplo war <nation>}: if the player's nation is too much larger than the target (and
     * the player is no admin), sends a war request that the target must accept; otherwise declares
     * war directly after a two-step confirmation.
     */
    private void war(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo war <nation>"));
            }
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        if (target.getId().equals(nation.getId())) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        // Being already at war is rejected before the size check, so neither a request nor a
        // confirmation is created.
        if (diplomacy.getRelation(nation.getId(), target.getId()) == RelationType.WAR) {
            messages.send(sender, "diplo-already-war", Messages.Placeholder.of("nation", target.getName()));
            return;
        }
        // bully is true only for a non-admin, with the config option on, when member count exceeds
        // the target's count times the fair ratio. With ratio 2, 10 against 4 gives 10 > 8, so a
        // request is sent. 8 against 4 is not greater, so it goes to direct war.
        boolean bully = !player.hasPermission("cyp.admin")
                && plugin.getPluginConfig().isWarPermissionWhenStronger()
                && nation.memberCount() > target.memberCount() * plugin.getPluginConfig().getWarFairRatio();
        if (bully) {
            long expiry = System.currentTimeMillis()
                    + Math.max(1L, plugin.getPluginConfig().getOfferExpireMinutes()) * 60_000L;
            // Every status except OK and EXISTS, including SAME_NATION, reports diplo-conflict on
            // this path.
            switch (diplomacy.makeOffer(nation.getId(), target.getId(),
                    DiplomacyManager.OfferType.WAR_REQUEST, expiry)) {
                case OK -> {
                    plugin.saveDiplomacyAsync();
                    messages.send(sender, "diplo-war-request-sent",
                            Messages.Placeholder.of("nation", target.getName()),
                            Messages.Placeholder.of("us", String.valueOf(nation.memberCount())),
                            Messages.Placeholder.of("them", String.valueOf(target.memberCount())));
                    plugin.broadcastNation(target.getId(), "diplo-war-request-received",
                            Messages.Placeholder.of("nation", nation.getName()));
                }
                case EXISTS -> messages.send(sender, "diplo-offer-exists");
                default -> messages.send(sender, "diplo-conflict");
            }
            return;
        }
        // Two-step confirmation: repeating the same order within the window takes effect.
        long now = System.currentTimeMillis();
        // A stored order confirms only for the same target within the 30-second window. Asked at
        // t=0 and repeated at t=20 s, 20,000 ≤ 30,000, so war is declared. Repeated at t=31 s, the
        // check fails and the order is re-armed with a new timestamp.
        WarConfirm pending = warConfirms.get(player.getUniqueId());
        if (pending != null && pending.target().equals(target.getId())
                && now - pending.askedAt() <= WAR_CONFIRM_MILLIS) {
            // The entry is removed before declaring, so a third repeat starts a fresh confirmation
            // instead of declaring again.
            warConfirms.remove(player.getUniqueId());
            // declareWar reports whether the war is new. State is saved either way, but
            // recognition and broadcasts happen only for a fresh war.
            boolean fresh = diplomacy.declareWar(nation.getId(), target.getId());
            plugin.saveDiplomacyAsync();
            if (fresh) {
                // Nations at war know each other.
                if (plugin.getRecognition() != null) {
                    plugin.getRecognition().recognizeMutual(nation.getId(), target.getId());
                    plugin.saveRecognitionAsync();
                }
                // A theocracy opposing a nation of another faith proclaims a holy war.
                if (nation.getIdeology().name().equals("THEOCRATIC") && nation.getFaithId() != null
                        && target.getFaithId() != null
                        && !nation.getFaithId().equals(target.getFaithId())) {
                    plugin.broadcastNation(nation.getId(), "diplo-holy-war",
                            Messages.Placeholder.of("nation", target.getName()));
                    plugin.broadcastNation(target.getId(), "diplo-holy-war-received",
                            Messages.Placeholder.of("nation", nation.getName()));
                }
                plugin.broadcastNation(nation.getId(), "diplo-war-declared",
                        Messages.Placeholder.of("nation", target.getName()));
                plugin.broadcastNation(target.getId(), "diplo-war-received",
                        Messages.Placeholder.of("nation", nation.getName()));
            }
            return;
        }
        // Reached when there is no order, the order is stale, or it names another target. Stores
        // or replaces the entry and asks for the repeat.
        warConfirms.put(player.getUniqueId(), new WarConfirm(target.getId(), now));
        messages.send(sender, "diplo-war-confirm", Messages.Placeholder.of("nation", target.getName()));
    }

    /** {@code /cyp diplo peace <nation>}: formal offer of peace from a state of war. */
    private void peace(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo peace <nation>"));
            }
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Peace can only be offered while at war. The offer then calls makeOffer directly with the
        // usual expiry rule, so it skips the ideology check and the vote rule of sendOffer. accept
        // also exempts PEACE from the isolationist check.
        if (diplomacy.getRelation(nation.getId(), target.getId()) != RelationType.WAR) {
            messages.send(sender, "diplo-not-war", Messages.Placeholder.of("nation", target.getName()));
            return;
        }
        if (!envoyNear(player, target)) {
            return;
        }
        long expiry = System.currentTimeMillis()
                + Math.max(1L, plugin.getPluginConfig().getOfferExpireMinutes()) * 60_000L;
        // As in the war request, any status other than OK and EXISTS is reported as
        // diplo-conflict.
        switch (diplomacy.makeOffer(nation.getId(), target.getId(),
                DiplomacyManager.OfferType.PEACE, expiry)) {
            case OK -> {
                plugin.saveDiplomacyAsync();
                messages.send(sender, "diplo-offer-sent",
                        Messages.Placeholder.of("type", "peace"),
                        Messages.Placeholder.of("nation", target.getName()));
                plugin.broadcastNation(target.getId(), "diplo-offer-received",
                        Messages.Placeholder.of("type", "peace"),
                        Messages.Placeholder.of("nation", nation.getName()));
            }
            case EXISTS -> messages.send(sender, "diplo-offer-exists");
            default -> messages.send(sender, "diplo-conflict");
        }
    }

    /** {@code /cyp diplo surrender <nation>}: immediate peace making no request. */
    private void surrender(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo surrender <nation>"));
            }
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // endWar returning false is reported as not at war. Surrender needs no envoy and no answer
        // from the other nation: peace takes effect in this call.
        if (!diplomacy.endWar(nation.getId(), target.getId())) {
            messages.send(sender, "diplo-not-war", Messages.Placeholder.of("nation", target.getName()));
            return;
        }
        plugin.saveDiplomacyAsync();
        // Ending the war releases provinces occupied between the two nations.
        plugin.liberateWarPair(nation.getId(), target.getId());
        plugin.broadcastNation(nation.getId(), "diplo-surrendered",
                Messages.Placeholder.of("nation", target.getName()));
        plugin.broadcastNation(target.getId(), "diplo-enemy-surrendered",
                Messages.Placeholder.of("nation", nation.getName()));
    }

    private void breakPact(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo break <nation>"));
            }
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // War cannot be broken off here; it must end through peace or surrender.
        RelationType current = diplomacy.getRelation(nation.getId(), target.getId());
        if (current == RelationType.WAR) {
            messages.send(sender, "diplo-war-needs-peace");
            return;
        }
        // Pacts are tried first. If the two nations share both a pact and a vassal chain, only the
        // pact is dropped by this call, and a second break is needed for the chain.
        if (diplomacy.breakPact(nation.getId(), target.getId())) {
            plugin.saveDiplomacyAsync();
            plugin.broadcastNation(nation.getId(), "diplo-broken",
                    Messages.Placeholder.of("nation", target.getName()));
            plugin.broadcastNation(target.getId(), "diplo-broken-notify",
                    Messages.Placeholder.of("nation", nation.getName()));
            return;
        }
        // Without a pact in common, try breaking vassalage (either side may do so).
        DiplomacyManager.Vassalage chain = diplomacy.getVassalage(nation.getId());
        boolean ownChain = chain != null && chain.overlord().equals(target.getId());
        boolean theirChain = diplomacy.getVassalsOf(nation.getId()).contains(target.getId());
        // ownChain means the sender's nation is the target's vassal; theirChain means the target
        // is its vassal. breakVassalage takes the vassal's id, so when A is vassal of B, the
        // leaders of A and of B both pass A.
        if ((ownChain || theirChain) && diplomacy.breakVassalage(ownChain ? nation.getId() : target.getId())) {
            plugin.saveDiplomacyAsync();
            plugin.broadcastNation(nation.getId(), "diplo-vassal-broken",
                    Messages.Placeholder.of("nation", target.getName()));
            plugin.broadcastNation(target.getId(), "diplo-vassal-broken",
                    Messages.Placeholder.of("nation", nation.getName()));
            return;
        }
        // Reached when no pact exists, no vassal chain links the two nations, or breakVassalage
        // refused.
        messages.send(sender, "diplo-no-pact", Messages.Placeholder.of("nation", target.getName()));
    }

    /** {@code /cyp diplo ack <nation>}: lets the target nation recognize us for a limited time. */
    private void ack(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo ack <nation>"));
            }
            return;
        }
        // The recognition check comes before argument lookups, so with the module off no nation
        // lookup is done.
        if (!requireRecognition(sender)) {
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        if (target.getId().equals(nation.getId())) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        // The ack lifetime is the configured hours times 3,600,000 ms, with no floor, unlike offer
        // expiry. 24 hours gives 86,400,000 ms.
        long expiry = System.currentTimeMillis()
                + plugin.getPluginConfig().getAckHours() * 3_600_000L;
        // Stored from the sender's nation to the target. recognize later looks it up with the
        // target as first argument, so A acking B lets B's leader recognize A, not the reverse.
        plugin.getRecognition().ack(nation.getId(), target.getId(), expiry);
        plugin.saveRecognitionAsync();
        messages.send(sender, "diplo-ack-sent", Messages.Placeholder.of("nation", target.getName()));
        plugin.broadcastNation(target.getId(), "diplo-ack-received",
                Messages.Placeholder.of("nation", nation.getName()));
    }

    /** {@code /cyp diplo recognize <nation>}: mutual recognition, given a relation or an ack from the target. */
    private void recognize(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null || args.length < 2) {
            if (player != null) {
                sender.sendMessage(Messages.color("&cUsage: /cyp diplo recognize <nation>"));
            }
            return;
        }
        if (!requireRecognition(sender)) {
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        Nation target = territory.getNationByName(args[1]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        if (target.getId().equals(nation.getId())) {
            messages.send(sender, "cannot-target-self");
            return;
        }
        RecognitionManager recognition = plugin.getRecognition();
        // Returns early when already recognized, so the save and notifications run only for a new
        // recognition.
        if (recognition.isRecognized(nation.getId(), target.getId())) {
            messages.send(sender, "diplo-already-known", Messages.Placeholder.of("nation", target.getName()));
            return;
        }
        // Any relation other than NEUTRAL qualifies, WAR included. Otherwise there must be an ack
        // issued by the target toward the sender's nation that is still live at the current time.
        boolean pact = diplomacy.getRelation(nation.getId(), target.getId()) != RelationType.NEUTRAL;
        boolean acked = recognition.getAck(target.getId(), nation.getId(),
                System.currentTimeMillis()) != null;
        if (!pact && !acked) {
            messages.send(sender, "diplo-recognize-denied",
                    Messages.Placeholder.of("nation", target.getName()));
            return;
        }
        recognition.recognizeMutual(nation.getId(), target.getId());
        plugin.saveRecognitionAsync();
        messages.send(sender, "diplo-recognized", Messages.Placeholder.of("nation", target.getName()));
        plugin.broadcastNation(target.getId(), "diplo-recognized-notify",
                Messages.Placeholder.of("nation", nation.getName()));
    }

    /** Whether recognition verbs are available (enabled module). */
    private boolean requireRecognition(CommandSender sender) {
        // Two conditions are required: the manager must exist and the config must mark recognition
        // active. Otherwise the module-disabled message is sent and the caller stops.
        if (plugin.getRecognition() == null || !plugin.getPluginConfig().isRecognitionActive()) {
            plugin.getMessages().send(sender, "module-disabled",
                    Messages.Placeholder.of("module", "espionage"));
            return false;
        }
        return true;
    }

    /**
     * Whether a leader or diplomat of {@code other} is within pact range of the player.
     * Always true when recognition is inactive or the range is not positive. Message {@code diplo-need-envoy}.
     */
    private boolean envoyNear(Player actor, Nation other) {
        if (!plugin.getPluginConfig().isRecognitionActive()) {
            return true;
        }
        long range = plugin.getPluginConfig().getPactRange();
        if (range <= 0L) {
            return true;
        }
        // Squared distances are compared to avoid a square root. A range of 100 gives a limit of
        // 10,000.
        long maxSquared = range * range;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players in another world are skipped first, because Bukkit's
            // Location.distanceSquared throws IllegalArgumentException for locations in different
            // worlds.
            if (!online.getWorld().equals(actor.getWorld())) {
                continue;
            }
            if (online.getLocation().distanceSquared(actor.getLocation()) > maxSquared) {
                continue;
            }
            UUID id = online.getUniqueId();
            // One nearby leader or DIPLOMAT holder of the other nation is enough; the first match
            // ends the scan.
            if (other.isLeader(id) || other.hasPermission(id, "DIPLOMAT")) {
                return true;
            }
        }
        // Reached only after every online player has been checked without a match.
        plugin.getMessages().send(actor, "diplo-need-envoy",
                Messages.Placeholder.of("range", String.valueOf(range)));
        return false;
    }

    /**
     * Suggestions are case-insensitive prefix matches added to out, which is returned even when
     * empty.
     */
    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            return StringUtil.copyPartialMatches(args[0], SUBS, out);
        }
        // For the second argument, info and offers get no suggestions. propose and offer both
        // suggest the pact and vassal kinds. Every other subcommand takes a nation name here.
        if (args.length == 2 && !args[0].equalsIgnoreCase("info") && !args[0].equalsIgnoreCase("offers")) {
            if (args[0].equalsIgnoreCase("propose") || args[0].equalsIgnoreCase("offer")) {
                return StringUtil.copyPartialMatches(args[1],
                        List.of("ally", "nap", "trade", "vassal"), out);
            }
            return nationNames(args[1], out);
        }
        // Only propose and offer take a nation name as the third argument.
        if (args.length == 3 && (args[0].equalsIgnoreCase("propose") || args[0].equalsIgnoreCase("offer"))) {
            return nationNames(args[2], out);
        }
        return out;
    }

    /**
     * Rebuilds the full name list from every nation on each call, then keeps the names that start
     * with the prefix.
     */
    private List<String> nationNames(String prefix, List<String> out) {
        List<String> names = new ArrayList<>();
        for (Nation nation : territory.getAllNations()) {
            names.add(nation.getName());
        }
        return StringUtil.copyPartialMatches(prefix, names, out);
    }

    /**
     * A console or other non-player sender gets player-only and a null result.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /**
     * Returns the player only when they belong to a nation and either lead it or hold cyp.admin.
     * Each failure sends its own message and returns null, so callers print usage only for a
     * non-null result.
     */
    private Player requireLeader(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return null;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        // The nation check comes first, so even a cyp.admin holder must belong to a nation before
        // leadership is waived.
        if (!nation.getLeader().equals(player.getUniqueId()) && !player.hasPermission("cyp.admin")) {
            plugin.getMessages().send(sender, "nation-not-leader");
            return null;
        }
        return player;
    }
}
