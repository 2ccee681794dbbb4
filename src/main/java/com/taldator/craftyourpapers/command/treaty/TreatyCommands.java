/*
 * Handles the /cyp treaty subcommands that draft, inspect, open, sign and cancel peace treaties
 * between nations, and carries out a treaty once its last needed signature arrives. handleTreaty
 * routes each subcommand to a private handler; the mutating handlers first pass requireLeader and,
 * for draft edits, ownDraft, then change state through TreatyManager and queue an asynchronous
 * treaty save. A treaty is built as a draft (parties and terms), moved to OPEN by open after
 * openBlockers finds nothing wrong, and then collects signatures in sign. When TreatyManager
 * reports READY, execute revalidates every term, takes and applies the terms, ends the war between
 * each victor–defeated pair, clears the fallen flag on the parties and saves territory, diplomacy,
 * economy and military data. Feedback goes out as message keys through the plugin's Messages, and
 * announcements go to every party nation.
 */
package com.taldator.craftyourpapers.command.treaty;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.diplomacy.DiplomacyManager;
import com.taldator.craftyourpapers.diplomacy.RelationType;
import com.taldator.craftyourpapers.economy.EconomyManager;
import com.taldator.craftyourpapers.military.MilitaryManager;
import com.taldator.craftyourpapers.military.Occupation;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.treaty.TreatyManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public final class TreatyCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final DiplomacyManager diplomacy;
    private final EconomyManager economy;
    private final MilitaryManager military;
    private final TreatyManager treaties;

    public TreatyCommands(CraftYourPapersPlugin plugin, TerritoryManager territory,
                          DiplomacyManager diplomacy, EconomyManager economy,
                          MilitaryManager military, TreatyManager treaties) {
        // plugin, territory, diplomacy and treaties are required and fail fast with the parameter
        // name as the exception message; economy and military are stored as given and may be null.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.diplomacy = Objects.requireNonNull(diplomacy, "diplomacy");
        // A null economy makes fundsReady report enough funds and makes REPARATIONS terms pay
        // nothing; a null military makes applyTerm skip lifting occupations for CEDE_PROVINCE and
        // LIBERATE terms.
        this.economy = economy;
        this.military = military;
        this.treaties = Objects.requireNonNull(treaties, "treaties");
    }

    /** Диспетчер {@code /cyp treaty ...}. */
    public boolean handleTreaty(CommandSender sender, String[] args) {
        // With no subcommand it only prints the usage lines; rmterm is still accepted by the
        // switch below even though it has no usage line here.
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp treaty create <name> [diktat]"));
            sender.sendMessage(Messages.color("&6/cyp treaty addvictor|adddefeated|rmparty <treaty> <nation>"));
            sender.sendMessage(Messages.color("&6/cyp treaty addterm <treaty> <cede|reparations|vassal|liberate> ..."));
            sender.sendMessage(Messages.color("&6/cyp treaty terms|info|list &8- &7read"));
            sender.sendMessage(Messages.color("&6/cyp treaty open|sign|cancel <treaty>"));
            return true;
        }
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, args);
            case "addvictor" -> party(sender, args, true);
            case "adddefeated" -> party(sender, args, false);
            case "rmparty" -> rmparty(sender, args);
            case "addterm" -> addterm(sender, args);
            case "rmterm" -> rmterm(sender, args);
            case "terms" -> terms(sender, args);
            case "info" -> info(sender, args);
            case "list" -> list(sender);
            case "open" -> open(sender, args);
            case "sign" -> sign(sender, args);
            case "cancel" -> cancel(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        // Returns true in every branch, including unknown subcommands, which get the
        // unknown-subcommand message instead.
        return true;
    }

    /** Игрок должен быть лидером своей нации (или админом). */
    private Player requireLeader(CommandSender sender) {
        // Returns the player only if the sender is a player, belongs to a nation, and is its
        // leader or holds cyp.admin; otherwise it sends the matching message and returns null, so
        // each caller simply returns on null.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "player-only");
            return null;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) {
            plugin.getMessages().send(sender, "nation-not-in");
            return null;
        }
        // The admin permission bypasses only the leadership check: an admin who is in no nation
        // has already been stopped by the membership check above.
        if (!nation.isLeader(player.getUniqueId()) && !player.hasPermission("cyp.admin")) {
            plugin.getMessages().send(sender, "nation-not-leader");
            return null;
        }
        return player;
    }

    // ---------------------------------------------------------------- draft

    private void create(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp treaty create <name> [diktat]"));
            return;
        }
        // requireLeader has already confirmed that this player has a nation, so nation is not null
        // here.
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // Only a third argument equal to diktat, in any case, makes a diktat; "create Peace x"
        // creates an ordinary treaty and ignores the extra word.
        boolean diktat = args.length >= 3 && args[2].equalsIgnoreCase("diktat");
        TreatyManager.Treaty treaty = treaties.create(nation.getId(), args[1], diktat);
        // Every null from create is reported as a bad name; which names TreatyManager refuses is
        // decided there.
        if (treaty == null) {
            messages.send(sender, "treaty-bad-name", Messages.Placeholder.of("name", args[1]));
            return;
        }
        // Автор сразу добавляется победителем.
        treaties.addParty(treaty.getId(), nation.getId(), true);
        // The save is queued only after the author has been added, so the saved draft already
        // lists the author among the victors.
        plugin.saveTreatiesAsync();
        messages.send(sender, "treaty-created", Messages.Placeholder.of("name", treaty.getName()));
    }

    /**
     * Adds the named nation as a victor when victor is true and as defeated otherwise; only the
     * author nation of a draft can do this, through ownDraft.
     */
    private void party(CommandSender sender, String[] args, boolean victor) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        // A missing nation argument ends the command without a usage message.
        if (args.length < 3) return;
        TreatyManager.Treaty treaty = ownDraft(player, args[1], messages, sender);
        if (treaty == null) return;
        Nation target = territory.getNationByName(args[2]);
        if (target == null) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[2]));
            return;
        }
        // Every false from addParty is shown to the sender as the duplicate-party message.
        if (treaties.addParty(treaty.getId(), target.getId(), victor)) {
            plugin.saveTreatiesAsync();
            messages.send(sender, "treaty-party-added",
                    Messages.Placeholder.of("nation", target.getName()),
                    Messages.Placeholder.of("treaty", treaty.getName()));
        } else {
            messages.send(sender, "treaty-party-dup", Messages.Placeholder.of("nation", target.getName()));
        }
    }

    private void rmparty(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        if (args.length < 3) return;
        TreatyManager.Treaty treaty = ownDraft(player, args[1], messages, sender);
        if (treaty == null) return;
        Nation target = territory.getNationByName(args[2]);
        // An unknown nation name and a real nation that is not a party both produce
        // nation-not-found.
        if (target == null || !treaties.removeParty(treaty.getId(), target.getId())) {
            messages.send(sender, "nation-not-found", Messages.Placeholder.of("name", args[2]));
            return;
        }
        plugin.saveTreatiesAsync();
        messages.send(sender, "treaty-party-removed",
                Messages.Placeholder.of("nation", target.getName()),
                Messages.Placeholder.of("treaty", treaty.getName()));
    }

    /** По имени договор, в черновике, и ты — его автор. Иначе сообщение и null. */
    private TreatyManager.Treaty ownDraft(Player player, String name, Messages messages, CommandSender sender) {
        // Treaties are looked up by name; the caller has passed requireLeader, so the player's
        // nation lookup below returns a nation.
        TreatyManager.Treaty treaty = treaties.getByName(name);
        if (treaty == null) {
            messages.send(sender, "treaty-not-found", Messages.Placeholder.of("name", name));
            return null;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // A treaty that is no longer a draft and a draft written by another nation both yield
        // treaty-not-draft; unlike cancel, there is no admin bypass here.
        if (treaty.getState() != TreatyManager.State.DRAFT || !treaty.getAuthor().equals(nation.getId())) {
            messages.send(sender, "treaty-not-draft", Messages.Placeholder.of("name", name));
            return null;
        }
        return treaty;
    }

    // ----------------------------------------------------------------- terms

    private void addterm(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        // Only the treaty and the term kind are required here; buildTerm checks the argument count
        // for each kind.
        if (args.length < 3) {
            sender.sendMessage(Messages.color("&cUsage: /cyp treaty addterm <treaty> <cede <province> <to>"
                    + "|reparations <from> <to> <amount>|vassal <v> <o>|liberate <holder> <owner>>"));
            return;
        }
        TreatyManager.Treaty treaty = ownDraft(player, args[1], messages, sender);
        if (treaty == null) return;

        // buildTerm sends its own message for invalid names, parties or amounts, but returns null
        // with no message when a kind lacks arguments.
        TreatyManager.Term term = buildTerm(treaty, args, messages, sender);
        if (term == null) return;
        if (!treaties.addTerm(treaty.getId(), term)) {
            // Договор больше не черновик.
            messages.send(sender, "treaty-not-draft", Messages.Placeholder.of("name", treaty.getName()));
            return;
        }
        // The save is queued only after TreatyManager has accepted the term, so a refused term is
        // never written.
        plugin.saveTreatiesAsync();
        messages.send(sender, "treaty-term-added",
                Messages.Placeholder.of("treaty", treaty.getName()),
                Messages.Placeholder.of("term", describeTerm(term)));
    }

    /**
     * Собрать терм из аргументов {@code addterm <name> <kind> ...}. Стороны
     * проверяются по участникам: cede — провинция проигравшего уходит победителю,
     * reparations/vassal — проигравший платит/кланяется победителю, liberate —
     * победитель освобождает владельца из-под своей оккупации. null — аргументов
     * не хватает или что-то невалидно.
     */
    private TreatyManager.Term buildTerm(TreatyManager.Treaty treaty, String[] args,
                                         Messages messages, CommandSender sender) {
        // addterm has already ensured args[2] exists; the kind matches in any case, so CEDE and
        // cede both work.
        switch (args[2].toLowerCase(java.util.Locale.ROOT)) {
            case "cede" -> {
                // cede needs a province name in args[3] and a victor nation name in args[4].
                if (args.length < 5) return null;
                // Searches the provinces of each defeated nation by name and takes the first
                // match, so when two defeated nations own provinces with the same name, the set's
                // iteration order decides which one is ceded.
                Province province = findProvinceIn(treaty.getDefeated(), args[3]);
                Nation to = nationIn(treaty.getVictors(), args[4]);
                if (province == null) {
                    messages.send(sender, "treaty-no-province", Messages.Placeholder.of("name", args[3]));
                    return null;
                }
                if (to == null) {
                    messages.send(sender, "treaty-no-victor", Messages.Placeholder.of("name", args[4]));
                    return null;
                }
                // Провинцию со столицей уступить нельзя.
                Nation from = territory.getNation(province.getNationId());
                // Scans the owner's claims for one that lies in this province and whose chunk is
                // the nation's capital; if the owner nation cannot be resolved, the capital check
                // is skipped.
                if (from != null) {
                    for (Claim claim : territory.getClaimsOfNation(from.getId())) {
                        if (province.getId().equals(claim.provinceId()) && claim.chunk().equals(from.getCapital())) {
                            messages.send(sender, "treaty-capital-province",
                                    Messages.Placeholder.of("name", province.getName()));
                            return null;
                        }
                    }
                }
                return TreatyManager.Term.cede(province.getId(), to.getId());
            }
            case "reparations" -> {
                // reparations needs the payer (defeated) in args[3], the payee (victor) in args[4]
                // and the amount in args[5].
                if (args.length < 6) return null;
                Nation from = nationIn(treaty.getDefeated(), args[3]);
                Nation to = nationIn(treaty.getVictors(), args[4]);
                if (from == null || to == null) {
                    messages.send(sender, "treaty-bad-parties");
                    return null;
                }
                long amount;
                try {
                    // Long.parseLong accepts only whole numbers within long range, so "100.5",
                    // "1e3" or a 20-digit number fail here.
                    amount = Long.parseLong(args[5]);
                } catch (NumberFormatException e) {
                    messages.send(sender, "bank-bad-amount");
                    return null;
                }
                // Zero and negative amounts get the same bank-bad-amount message as unparsable
                // input.
                if (amount <= 0) {
                    messages.send(sender, "bank-bad-amount");
                    return null;
                }
                return TreatyManager.Term.reparations(from.getId(), to.getId(), amount);
            }
            case "vassal" -> {
                // vassal takes the defeated nation that becomes the vassal first and the victor
                // that becomes the overlord second.
                if (args.length < 5) return null;
                Nation vassal = nationIn(treaty.getDefeated(), args[3]);
                Nation overlord = nationIn(treaty.getVictors(), args[4]);
                if (vassal == null || overlord == null) {
                    messages.send(sender, "treaty-bad-parties");
                    return null;
                }
                return TreatyManager.Term.vassalize(vassal.getId(), overlord.getId());
            }
            // liberate reverses the side order: args[3] is the victor holding the occupation and
            // args[4] the defeated owner; describeTerm, termValid and applyTerm all read the
            // holder as from() and the owner as to().
            case "liberate" -> {
                if (args.length < 5) return null;
                Nation holder = nationIn(treaty.getVictors(), args[3]);
                Nation owner = nationIn(treaty.getDefeated(), args[4]);
                if (holder == null || owner == null) {
                    messages.send(sender, "treaty-bad-parties");
                    return null;
                }
                return TreatyManager.Term.liberate(holder.getId(), owner.getId());
            }
            // Any other kind is rejected with treaty-bad-term.
            default -> {
                messages.send(sender, "treaty-bad-term");
                return null;
            }
        }
    }

    /**
     * Returns the first province with that name owned by any nation in parties, or null, including
     * when parties is empty.
     */
    private Province findProvinceIn(java.util.Set<UUID> parties, String name) {
        for (UUID nationId : parties) {
            Province province = territory.getProvinceOfNation(nationId, name);
            if (province != null) return province;
        }
        return null;
    }

    /**
     * Resolves the name among all nations first, then keeps it only if its id is in parties, so an
     * existing nation on the wrong side is treated like an unknown name.
     */
    private Nation nationIn(java.util.Set<UUID> parties, String name) {
        Nation nation = territory.getNationByName(name);
        return nation != null && parties.contains(nation.getId()) ? nation : null;
    }

    private void rmterm(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        if (args.length < 3) return;
        TreatyManager.Treaty treaty = ownDraft(player, args[1], messages, sender);
        if (treaty == null) return;
        int index;
        try {
            // The user's number is 1-based: "2" becomes index 1, and "0" becomes -1 and is passed
            // on as is; any false from removeTerm yields treaty-bad-term.
            index = Integer.parseInt(args[2]) - 1; // пользователь нумерует с 1
        } catch (NumberFormatException e) {
            messages.send(sender, "treaty-bad-term");
            return;
        }
        if (treaties.removeTerm(treaty.getId(), index)) {
            plugin.saveTreatiesAsync();
            messages.send(sender, "treaty-term-removed", Messages.Placeholder.of("treaty", treaty.getName()));
        } else {
            messages.send(sender, "treaty-bad-term");
        }
    }

    /**
     * Anyone may read the terms; there is no leader or party check.
     */
    private void terms(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp treaty terms <treaty>"));
            return;
        }
        TreatyManager.Treaty treaty = treaties.getByName(args[1]);
        if (treaty == null) {
            messages.send(sender, "treaty-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        if (treaty.getTerms().isEmpty()) {
            messages.send(sender, "treaty-no-terms", Messages.Placeholder.of("name", treaty.getName()));
            return;
        }
        sender.sendMessage(messages.prefixed("treaty-terms-header",
                Messages.Placeholder.of("name", treaty.getName())));
        // Numbering starts at 1 so that the shown numbers are the ones rmterm expects.
        int i = 1;
        for (TreatyManager.Term term : treaty.getTerms()) {
            sender.sendMessage(Messages.color(messages.get("treaty-terms-line",
                    Messages.Placeholder.of("n", String.valueOf(i++)),
                    Messages.Placeholder.of("term", describeTerm(term)))));
        }
    }

    /**
     * Anyone may read a treaty's summary; each side's list shows which nations have signed.
     */
    private void info(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        if (args.length < 2) {
            sender.sendMessage(Messages.color("&cUsage: /cyp treaty info <treaty>"));
            return;
        }
        TreatyManager.Treaty treaty = treaties.getByName(args[1]);
        if (treaty == null) {
            messages.send(sender, "treaty-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        sender.sendMessage(messages.prefixed("treaty-info-header",
                Messages.Placeholder.of("name", treaty.getName())));
        sender.sendMessage(Messages.color(messages.get("treaty-info-state",
                Messages.Placeholder.of("state", treaty.getState().name() + (treaty.isDiktat() ? " (DIKTAT)" : "")))));
        sender.sendMessage(Messages.color(messages.get("treaty-info-victors",
                Messages.Placeholder.of("list", namesOf(treaty.getVictors(), treaty.getSignatures())))));
        sender.sendMessage(Messages.color(messages.get("treaty-info-defeated",
                Messages.Placeholder.of("list", namesOf(treaty.getDefeated(), treaty.getSignatures())))));
        sender.sendMessage(Messages.color(messages.get("treaty-info-terms",
                Messages.Placeholder.of("count", String.valueOf(treaty.getTerms().size())))));
    }

    /** Имена наций со значком {@code ✓}/{@code ✗} — подписала или нет. */
    private String namesOf(java.util.Set<UUID> parties, java.util.Set<UUID> signatures) {
        // An empty side is shown as the configured none text instead of an empty string.
        if (parties.isEmpty()) return plugin.getMessages().get("none");
        List<String> names = new ArrayList<>();
        for (UUID id : parties) {
            Nation nation = territory.getNation(id);
            // A party whose nation no longer resolves is shown by the first eight characters of
            // its UUID string.
            String name = nation == null ? id.toString().substring(0, 8) : nation.getName();
            names.add(signatures.contains(id) ? name + " ✓" : name + " ✗");
        }
        return String.join(", ", names);
    }

    /** Терм человеческим языком — для списка условий и сообщений. */
    private String describeTerm(TreatyManager.Term term) {
        // Renders each term type as a short English phrase; a province or nation that no longer
        // resolves is shown as "?", e.g. a 500 reparations term from Aria to Bel reads "Aria pays
        // 500 to Bel".
        return switch (term.type()) {
            case CEDE_PROVINCE -> {
                Province province = territory.getProvince(term.provinceId());
                Nation to = territory.getNation(term.to());
                yield "Cede " + (province == null ? "?" : province.getName())
                        + " to " + (to == null ? "?" : to.getName());
            }
            case REPARATIONS -> {
                Nation from = territory.getNation(term.from());
                Nation to = territory.getNation(term.to());
                yield (from == null ? "?" : from.getName()) + " pays " + term.amount()
                        + " to " + (to == null ? "?" : to.getName());
            }
            case VASSALIZE -> {
                Nation vassal = territory.getNation(term.from());
                Nation overlord = territory.getNation(term.to());
                yield (vassal == null ? "?" : vassal.getName()) + " kneels to "
                        + (overlord == null ? "?" : overlord.getName());
            }
            case LIBERATE -> {
                Nation holder = territory.getNation(term.from());
                Nation owner = territory.getNation(term.to());
                yield (holder == null ? "?" : holder.getName()) + " frees "
                        + (owner == null ? "?" : owner.getName());
            }
        };
    }

    /**
     * Lists every treaty with its signature count against its total party count.
     */
    private void list(CommandSender sender) {
        Messages messages = plugin.getMessages();
        List<TreatyManager.Treaty> all = treaties.getAll();
        if (all.isEmpty()) {
            messages.send(sender, "treaty-list-empty");
            return;
        }
        sender.sendMessage(Messages.color(messages.get("treaty-list-header")));
        for (TreatyManager.Treaty treaty : all) {
            // parties is victors plus defeated, e.g. 2 victors and 1 defeated with one signature
            // gives signed 1 of parties 3; for a diktat the defeated still count here, though they
            // need not sign.
            sender.sendMessage(Messages.color(messages.get("treaty-list-line",
                    Messages.Placeholder.of("name", treaty.getName()),
                    Messages.Placeholder.of("state", treaty.getState().name()),
                    Messages.Placeholder.of("signed", String.valueOf(treaty.getSignatures().size())),
                    Messages.Placeholder.of("parties",
                            String.valueOf(treaty.getVictors().size() + treaty.getDefeated().size())))));
        }
    }

    // --------------------------------------------------------------- parties

    /** Черновик → OPEN. */
    private void open(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        if (args.length < 2) return;
        TreatyManager.Treaty treaty = ownDraft(player, args[1], messages, sender);
        if (treaty == null) return;
        // openBlockers returns a message key rather than a boolean, and that key is sent as is.
        String blockers = openBlockers(treaty);
        if (blockers != null) {
            messages.send(sender, blockers);
            return;
        }
        // Every false from TreatyManager.open is reported as a treaty with no terms.
        if (!treaties.open(treaty.getId())) {
            messages.send(sender, "treaty-no-terms", Messages.Placeholder.of("name", treaty.getName()));
            return;
        }
        plugin.saveTreatiesAsync();
        announceAll(treaty, "treaty-opened", Messages.Placeholder.of("name", treaty.getName()));
    }

    /** null — можно открывать; иначе ключ причины. */
    private String openBlockers(TreatyManager.Treaty treaty) {
        // A treaty with no victors, no defeated nations or no terms is reported as incomplete
        // before any war check.
        if (treaty.getVictors().isEmpty() || treaty.getDefeated().isEmpty() || treaty.getTerms().isEmpty()) {
            return "treaty-incomplete";
        }
        // Каждый проигравший должен существовать и либо воевать хотя бы с одним
        // победителем, либо быть разгромлен; диктат требует разгрома.
        for (UUID defeatedId : treaty.getDefeated()) {
            Nation defeated = territory.getNation(defeatedId);
            // A defeated id that no longer resolves to a nation blocks opening with treaty-no-war.
            if (defeated == null) {
                return "treaty-no-war";
            }
            // For a diktat, only the fallen flag matters; war relations are not checked.
            if (treaty.isDiktat()) {
                if (!defeated.isFallen()) {
                    return "treaty-needs-fallen";
                }
                continue;
            }
            boolean war = false;
            // An ordinary treaty passes for this defeated nation if at least one victor is at WAR
            // with it, e.g. victors A and B with the defeated D at war only with B passes; with no
            // diplomacy manager, no war is found and only a fallen nation passes.
            for (UUID victorId : treaty.getVictors()) {
                if (plugin.getDiplomacyManager() != null
                        && plugin.getDiplomacyManager().getRelation(victorId, defeatedId) == RelationType.WAR) {
                    war = true;
                    break;
                }
            }
            if (!war && !defeated.isFallen()) {
                return "treaty-no-war";
            }
        }
        return null;
    }

    /** Подпись; после последней — исполнение. Репарации проверяются здесь же — в долг договор не подписывают. */
    private void sign(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        if (args.length < 2) return;
        // Signing looks the treaty up directly instead of using ownDraft, since any party nation,
        // victor or defeated, may sign an OPEN treaty.
        TreatyManager.Treaty treaty = treaties.getByName(args[1]);
        if (treaty == null) {
            messages.send(sender, "treaty-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // A treaty that is not OPEN and a nation that is not a party both produce
        // treaty-not-party.
        if (treaty.getState() != TreatyManager.State.OPEN || !treaty.isParty(nation.getId())) {
            messages.send(sender, "treaty-not-party", Messages.Placeholder.of("name", treaty.getName()));
            return;
        }
        // Funds are checked only for the signature that would complete the treaty; earlier
        // signatures go through even while a payer cannot cover its reparations.
        if (wouldComplete(treaty, nation.getId()) && !fundsReady(treaty)) {
            messages.send(sender, "treaty-no-funds", Messages.Placeholder.of("name", treaty.getName()));
            return;
        }
        // The save is queued for every status, including ALREADY.
        TreatyManager.SignStatus status = treaties.sign(treaty.getId(), nation.getId());
        plugin.saveTreatiesAsync();
        // SIGNED tells all parties, READY runs execute, ALREADY tells only the signer, and any
        // other status is reported as not a party.
        switch (status) {
            case SIGNED -> announceAll(treaty, "treaty-signed",
                    Messages.Placeholder.of("nation", nation.getName()),
                    Messages.Placeholder.of("name", treaty.getName()));
            case READY -> execute(treaty);
            case ALREADY -> messages.send(sender, "treaty-already-signed");
            default -> messages.send(sender, "treaty-not-party", Messages.Placeholder.of("name", treaty.getName()));
        }
    }

    /** Подпишет ли {@code nationId} последней — такая подпись исполняет договор. */
    private boolean wouldComplete(TreatyManager.Treaty treaty, UUID nationId) {
        // Works on a copy of the signatures plus this nation, so the treaty itself is unchanged;
        // every victor must be in it, and, unless the treaty is a diktat, every defeated nation
        // too, e.g. a diktat with one victor A completes on A's signature alone.
        java.util.Set<UUID> signed = new java.util.HashSet<>(treaty.getSignatures());
        signed.add(nationId);
        if (!signed.containsAll(treaty.getVictors())) return false;
        return treaty.isDiktat() || signed.containsAll(treaty.getDefeated());
    }

    /** Хватает ли проигравшим денег на все их репарации (если экономика вообще включена). */
    private boolean fundsReady(TreatyManager.Treaty treaty) {
        // With no economy there is nothing to check, so funds always count as ready.
        if (economy == null) return true;
        // Each payer's terms are added up, so the balance must cover all of them together.
        java.util.Map<UUID, Long> owed = new java.util.HashMap<>();
        // merge returns the payer's running total, so each comparison is against all of that
        // payer's reparations so far: balance 1000 with terms of 600 and 500 gives 1000 < 1100 on
        // the second term, which fails; other term types are ignored.
        for (TreatyManager.Term term : treaty.getTerms()) {
            if (term.type() == TreatyManager.TermType.REPARATIONS
                    && economy.balanceOf(term.from()) < owed.merge(term.from(), term.amount(), Long::sum)) {
                return false;
            }
        }
        return true;
    }

    private void cancel(CommandSender sender, String[] args) {
        Messages messages = plugin.getMessages();
        Player player = requireLeader(sender);
        if (player == null) return;
        if (args.length < 2) return;
        TreatyManager.Treaty treaty = treaties.getByName(args[1]);
        if (treaty == null) {
            messages.send(sender, "treaty-not-found", Messages.Placeholder.of("name", args[1]));
            return;
        }
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        // The author nation's leader or any admin may cancel; an admin still needs a nation to
        // pass requireLeader.
        if (!treaty.getAuthor().equals(nation.getId()) && !player.hasPermission("cyp.admin")) {
            messages.send(sender, "nation-not-leader");
            return;
        }
        // When TreatyManager refuses the cancel, the command ends with no message and no save.
        if (treaties.cancel(treaty.getId())) {
            plugin.saveTreatiesAsync();
            messages.send(sender, "treaty-cancelled", Messages.Placeholder.of("name", treaty.getName()));
        }
    }

    // -------------------------------------------------------------- execution

    /**
     * Исполнение: проверка всех термов, их применение, конец войн между
     * сторонами, снятие разгрома и сохранение.
     */
    private void execute(TreatyManager.Treaty treaty) {
        plugin.getMessages();
        // Сначала проверка всех термов, потом мутация.
        for (TreatyManager.Term term : treaty.getTerms()) {
            // A single stale term aborts the whole execution with a treaty-stale announcement
            // before anything is changed.
            if (!termValid(treaty, term)) {
                announceAll(treaty, "treaty-stale", Messages.Placeholder.of("name", treaty.getName()));
                return;
            }
        }
        // A null from takeForExecution ends execution silently; the terms applied are those
        // returned here, not the treaty's own list.
        List<TreatyManager.Term> terms = treaties.takeForExecution(treaty.getId());
        if (terms == null) return;
        // Terms are applied in list order, and each applyTerm skips its change and announcement
        // when its own step fails, without stopping the others.
        for (TreatyManager.Term term : terms) {
            applyTerm(treaty, term);
        }
        // Мир между каждой парой победитель–проигравший.
        for (UUID victor : treaty.getVictors()) {
            for (UUID defeated : treaty.getDefeated()) {
                // Each victor–defeated pair is handled, e.g. 2 victors and 3 defeated give 6 calls
                // each to endWar and liberateWarPair.
                plugin.getDiplomacyManager().endWar(victor, defeated);
                plugin.liberateWarPair(victor, defeated);
            }
        }
        // Разгромленные стороны больше не считаются павшими.
        for (UUID party : partiesOf(treaty)) {
            Nation nation = territory.getNation(party);
            if (nation != null && nation.isFallen()) {
                nation.setFallen(false);
            }
        }
        // Territory is marked dirty and all four stores are saved, since the applied terms and
        // peace steps may have touched any of them.
        territory.markDirty();
        plugin.saveTerritoryAsync();
        plugin.saveDiplomacyAsync();
        plugin.saveEconomyAsync();
        plugin.saveMilitaryAsync();
        announceAll(treaty, "treaty-executed", Messages.Placeholder.of("name", treaty.getName()));
    }

    /**
     * Victors come first, then defeated; an id present in both sets appears twice, and announceAll
     * then messages that nation twice.
     */
    private static List<UUID> partiesOf(TreatyManager.Treaty treaty) {
        List<UUID> parties = new ArrayList<>(treaty.getVictors());
        parties.addAll(treaty.getDefeated());
        return parties;
    }

    /** Терм всё ещё исполним: стороны на своих местах, провинция у проигравшего, денег хватает. */
    private boolean termValid(TreatyManager.Treaty treaty, TreatyManager.Term term) {
        // Rechecked at execution because ownership, parties and balances can change between
        // addterm and the last signature, e.g. a province that has since left the defeated side
        // fails its CEDE_PROVINCE check.
        return switch (term.type()) {
            case CEDE_PROVINCE -> {
                Province province = territory.getProvince(term.provinceId());
                yield province != null && treaty.getDefeated().contains(province.getNationId())
                        && treaty.getVictors().contains(term.to());
            }
            // fundsReady checks every reparations term of the treaty together, not only this one,
            // so one payer's shortfall fails each REPARATIONS term.
            case REPARATIONS -> treaty.getDefeated().contains(term.from())
                    && treaty.getVictors().contains(term.to())
                    && fundsReady(treaty);
            case VASSALIZE -> treaty.getDefeated().contains(term.from())
                    && treaty.getVictors().contains(term.to());
            case LIBERATE -> treaty.getVictors().contains(term.from())
                    && treaty.getDefeated().contains(term.to());
        };
    }

    private void applyTerm(TreatyManager.Treaty treaty, TreatyManager.Term term) {
        switch (term.type()) {
            case CEDE_PROVINCE -> {
                Province province = territory.getProvince(term.provinceId());
                // The previous owner is read before transferProvince changes it, so both the old
                // and the new owner can be passed to markWebmapDirty.
                UUID fromId = province == null ? null : province.getNationId();
                if (province != null && territory.transferProvince(province.getId(), term.to())) {
                    // Снять оккупацию с чанков переданной провинции.
                    for (Claim claim : territory.getClaimsOfNation(term.to())) {
                        if (term.provinceId().equals(claim.provinceId()) && military != null) {
                            military.liberate(claim.chunk());
                        }
                    }
                    plugin.markWebmapDirty(term.to(), fromId);
                    Nation to = territory.getNation(term.to());
                    announceAll(treaty, "treaty-ceded",
                            Messages.Placeholder.of("province", province.getName()),
                            Messages.Placeholder.of("nation", to == null ? "?" : to.getName()));
                }
            }
            case REPARATIONS -> {
                // The payee is credited only when charging the payer succeeds; a failed charge
                // moves no money and announces nothing.
                if (economy != null && economy.charge(term.from(), term.amount())) {
                    economy.refund(term.to(), term.amount());
                    Nation from = territory.getNation(term.from());
                    Nation to = territory.getNation(term.to());
                    announceAll(treaty, "treaty-paid",
                            Messages.Placeholder.of("amount", String.valueOf(term.amount())),
                            Messages.Placeholder.of("from", from == null ? "?" : from.getName()),
                            Messages.Placeholder.of("to", to == null ? "?" : to.getName()));
                }
            }
            case VASSALIZE -> {
                // forceVassal receives the current time in milliseconds; diplomacy is saved at
                // once on success and again at the end of execute.
                if (plugin.getDiplomacyManager().forceVassal(term.from(), term.to(), System.currentTimeMillis())) {
                    plugin.saveDiplomacyAsync();
                    Nation vassal = territory.getNation(term.from());
                    Nation overlord = territory.getNation(term.to());
                    announceAll(treaty, "treaty-kneeled",
                            Messages.Placeholder.of("vassal", vassal == null ? "?" : vassal.getName()),
                            Messages.Placeholder.of("overlord", overlord == null ? "?" : overlord.getName()));
                }
            }
            case LIBERATE -> {
                // This return leaves only applyTerm, so execute goes on with the next term.
                if (military == null) return;
                int freed = 0;
                // Перебор по копии: liberate меняет набор оккупаций.
                for (Occupation occupation : new ArrayList<>(military.allOccupations())) {
                    // Frees only chunks that the victor in from() occupies and the defeated owner
                    // in to() owns, and counts only those for which liberate returns true.
                    if (occupation.getOwnerNation().equals(term.to())
                            && occupation.getOccupierNation().equals(term.from())
                            && military.liberate(occupation.getChunk())) {
                        freed++;
                    }
                }
                // The announcement and military save happen only when at least one chunk was
                // freed.
                if (freed > 0) {
                    plugin.saveMilitaryAsync();
                    Nation owner = territory.getNation(term.to());
                    announceAll(treaty, "treaty-freed",
                            Messages.Placeholder.of("count", String.valueOf(freed)),
                            Messages.Placeholder.of("nation", owner == null ? "?" : owner.getName()));
                }
            }
        }
    }

    /**
     * Sends the same key and placeholders to every party nation through broadcastNation, in
     * partiesOf order.
     */
    private void announceAll(TreatyManager.Treaty treaty, String key, Messages.Placeholder... placeholders) {
        for (UUID party : partiesOf(treaty)) {
            plugin.broadcastNation(party, key, placeholders);
        }
    }

    /**
     * Suggests subcommands for the first argument, treaty names for the second, and term kinds for
     * the third argument of addterm; every other position gets an empty list.
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            // copyPartialMatches keeps the candidates that start with what was typed, ignoring
            // case, and adds them to out.
            return StringUtil.copyPartialMatches(args[0], List.of("create", "addvictor", "adddefeated", "rmparty",
                    "addterm", "rmterm", "terms", "info", "list", "open", "sign", "cancel"), out);
        }
        // create takes a new name and list takes none, so no existing treaty names are offered for
        // them.
        if (args.length == 2 && !args[0].equalsIgnoreCase("create") && !args[0].equalsIgnoreCase("list")) {
            List<String> names = new ArrayList<>();
            for (TreatyManager.Treaty treaty : treaties.getAll()) {
                names.add(treaty.getName());
            }
            return StringUtil.copyPartialMatches(args[1], names, out);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("addterm")) {
            return StringUtil.copyPartialMatches(args[2], List.of("cede", "reparations", "vassal", "liberate"), out);
        }
        return out;
    }
}
