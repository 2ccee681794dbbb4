/*
 * Handles the /cyp book subcommands, which let members of a nation create, list, read, append to,
 * copy out and delete that nation's books. handleBook lowercases the first argument and dispatches
 * to one private handler per subcommand. Each handler first resolves the sender's nation, so every
 * BookManager call is keyed by that nation's id. The editing handlers (create, write, remove) also
 * need the MANAGE_BOOKS nation permission through canEdit, and after a change they call
 * saveBooksAsync on the plugin. give builds a written book item from the stored pages, and
 * tabComplete suggests subcommand names and book types.
 */
package com.taldator.craftyourpapers.command.book;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.books.BookManager;
import com.taldator.craftyourpapers.books.LawBook;
import com.taldator.craftyourpapers.command.org.OrgCommands;
import com.taldator.craftyourpapers.politics.NationPermission;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.util.StringUtil;

/**
 * /cyp book …. writable books for nation lore/law.
 *  create <law|political|labor> <title…>   (manage_books)
 *  list
 *  read <id> [page]
 *  write <id> <text…>                      (manage_books) — appends a page
 *  give <id>                               — a signed Written Book
 *  remove <id>                             (manage_books)
 */
public final class BookCommands {

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final BookManager books;

    /**
     * All three collaborators are required; a null argument fails here with a NullPointerException
     * naming the parameter, instead of failing later inside a handler.
     */
    public BookCommands(CraftYourPapersPlugin plugin, TerritoryManager territory, BookManager books) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.books = Objects.requireNonNull(books, "books");
    }

    /**
     * Returns true on every path, including the help listing for no arguments and the
     * unknown-subcommand message. Matching ignores case, so "LIST" and "list" reach the same
     * handler.
     */
    public boolean handleBook(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Messages.color("&6/cyp book create <law|political|labor> <title>"));
            sender.sendMessage(Messages.color("&6/cyp book list &8- &7/cyp book read <id> [page]"));
            sender.sendMessage(Messages.color("&6/cyp book write <id> <text...> &8- &7append a page"));
            sender.sendMessage(Messages.color("&6/cyp book give <id> &8- &7item copy"));
            sender.sendMessage(Messages.color("&6/cyp book remove <id>"));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, args);
            case "list" -> list(sender);
            case "read" -> read(sender, args);
            case "write" -> write(sender, args);
            case "give" -> give(sender, args);
            case "remove" -> remove(sender, args);
            default -> plugin.getMessages().send(sender, "unknown-subcommand");
        }
        return true;
    }

    /**
     * Returns null after messaging the sender in both failure cases: player-only when the sender
     * is not a player, and nation-not-in when the player has no nation. Callers therefore only
     * test for null and send nothing further.
     */
    private Nation ownNation(CommandSender sender) {
        if (sender instanceof Player p) {
            Nation n = territory.getPlayerNation(p.getUniqueId());
            if (n == null) {
                plugin.getMessages().send(sender, "nation-not-in");
                return null;
            }
            return n;
        }
        plugin.getMessages().send(sender, "player-only");
        return null;
    }

    /**
     * Checks MANAGE_BOOKS for the sender within the given nation and sends nation-no-permission on
     * failure. The non-player branch sends player-only, though ownNation has already turned
     * non-players away before any handler reaches here.
     */
    private boolean canEdit(CommandSender sender, Nation n) {
        if (sender instanceof Player p) {
            if (n.hasPermission(p.getUniqueId(), NationPermission.MANAGE_BOOKS)) return true;
            plugin.getMessages().send(sender, "nation-no-permission");
            return false;
        }
        plugin.getMessages().send(sender, "player-only");
        return false;
    }

    // ---- create ----

    private void create(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        Nation n = ownNation(sender);
        // Short-circuit order matters here. ownNation has already messaged when n is null, and
        // canEdit runs only when there are enough arguments, so a short command shows usage
        // instead of a permission error.
        if (n == null || args.length < 3 || !canEdit(sender, n)) {
            if (n != null && args.length < 3) sender.sendMessage(Messages.color("&cUsage: /cyp book create <law|political|labor> <title>"));
            return;
        }
        // args[1] is the type word and args[2] onward form the title. A null parse result rejects
        // the command before anything is stored.
        LawBook.BookType type = LawBook.BookType.parse(args[1]);
        if (type == null) {
            m.send(sender, "book-bad-type");
            return;
        }
        // Example: the arguments create, law, Tax, Code give the type from "law" and the title
        // "Tax Code". A title longer than 48 characters keeps only its first 48.
        String title = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if (title.isBlank()) {
            m.send(sender, "book-bad-type");
            return;
        }
        if (title.length() > 48) title = title.substring(0, 48);
        String author = sender.getName();
        // The sender's name is stored as the author. The id shown in the confirmation comes from
        // the created book, not from the input.
        LawBook book = books.create(n.getId(), type, title, author);
        plugin.saveBooksAsync();
        m.send(sender, "book-created", Messages.Placeholder.of("id", book.getId()), Messages.Placeholder.of("title", book.getTitle()));
    }

    // ---- list ----

    private void list(CommandSender sender) {
        Messages m = plugin.getMessages();
        Nation n = ownNation(sender);
        if (n == null) return;
        List<LawBook> list = books.booksOf(n.getId());
        if (list.isEmpty()) {
            m.send(sender, "book-list-empty");
            return;
        }
        sender.sendMessage(m.prefixed("book-list-header", Messages.Placeholder.of("nation", n.getName())));
        for (LawBook b : list) {
            sender.sendMessage(Messages.color(m.get("book-list-line", Messages.Placeholder.of("id", b.getId()),
                    Messages.Placeholder.of("type", b.getType().name()),
                    Messages.Placeholder.of("title", b.getTitle()),
                    Messages.Placeholder.of("pages", String.valueOf(b.getPages().size())))));
        }
    }

    // ---- read ----

    private void read(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        Nation n = ownNation(sender);
        if (n == null || args.length < 2) {
            if (n != null) sender.sendMessage(Messages.color("&cUsage: /cyp book read <id> [page]"));
            return;
        }
        // The lookup is keyed by the caller's nation id together with the given id. The empty-book
        // check runs before page parsing, so the range test below never sees zero pages.
        LawBook book = books.get(n.getId(), args[1]);
        if (book == null) {
            m.send(sender, "book-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        if (book.getPages().isEmpty()) {
            m.send(sender, "book-empty", Messages.Placeholder.of("title", book.getTitle()));
            return;
        }
        // Pages are numbered from 1 for the user. With 3 pages, "read id 4", "read id 0" and "read
        // id x" all give book-bad-page, while page 2 shows list index 1.
        int page = 1;
        if (args.length >= 3) {
            try {
                page = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                m.send(sender, "book-bad-page");
                return;
            }
        }
        if (page < 1 || page > book.getPages().size()) {
            m.send(sender, "book-bad-page");
            return;
        }
        sender.sendMessage(m.prefixed("book-read-header", Messages.Placeholder.of("title", book.getTitle()),
                Messages.Placeholder.of("page", String.valueOf(page)),
                Messages.Placeholder.of("pages", String.valueOf(book.getPages().size()))));
        sender.sendMessage(Messages.color("&f" + book.getPages().get(page - 1)));
    }

    // ---- write (append page) ----

    private void write(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        Nation n = ownNation(sender);
        if (n == null || args.length < 3 || !canEdit(sender, n)) {
            if (n != null && args.length < 3) sender.sendMessage(Messages.color("&cUsage: /cyp book write <id> <text...>"));
            return;
        }
        LawBook book = books.get(n.getId(), args[1]);
        if (book == null) {
            m.send(sender, "book-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // Every word after the id becomes one page, rejoined with single spaces. When addPage
        // returns false, the command reports the book as full and saves nothing.
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if (!book.addPage(text)) {
            m.send(sender, "book-full", Messages.Placeholder.of("title", book.getTitle()));
            return;
        }
        // The author is replaced by whoever appended last. The book object is changed in place,
        // and markDirty is called before the async save.
        book.setAuthor(sender.getName());
        books.markDirty();
        plugin.saveBooksAsync();
        m.send(sender, "book-written", Messages.Placeholder.of("page", String.valueOf(book.getPages().size())),
                Messages.Placeholder.of("title", book.getTitle()));
    }

    // ---- give (item copy) ----

    private void give(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        // Checks for a Player directly instead of using ownNation, because the Player is needed to
        // hand over the item. A missing nation gives nation-not-in, and a missing id gives usage.
        if (!(sender instanceof Player p)) {
            m.send(sender, "player-only");
            return;
        }
        Nation n = territory.getPlayerNation(p.getUniqueId());
        if (n == null || args.length < 2) {
            if (n != null) sender.sendMessage(Messages.color("&cUsage: /cyp book give <id>"));
            else m.send(sender, "nation-not-in");
            return;
        }
        LawBook book = books.get(n.getId(), args[1]);
        if (book == null) {
            m.send(sender, "book-not-found", Messages.Placeholder.of("id", args[1]));
            return;
        }
        // If the item has no BookMeta, the command ends with no message.
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        if (meta == null) return;
        // The item title is capped at 32 characters. The item's author is the nation's name, not
        // the book's stored author.
        meta.setTitle(book.getTitle().length() > 32 ? book.getTitle().substring(0, 32) : book.getTitle());
        meta.setAuthor(n.getName());
        List<String> itemPages = new ArrayList<>();
        // An empty book still yields one item page reading (empty).
        if (book.getPages().isEmpty()) itemPages.add("(empty)");
        for (String pg : book.getPages()) {
            // Break long pages into 250-char item pages, at most 100 in total.
            for (int i = 0; i < pg.length(); i += 250) {
                // Example: a 600-character page becomes item pages of 250, 250 and 100 characters.
                // An empty page string adds nothing because this loop body never runs.
                itemPages.add(pg.substring(i, Math.min(pg.length(), i + 250)));
                if (itemPages.size() >= 100) break;
            }
            // This second check is needed because the inner break leaves only the inner loop.
            // Without it, later pages would keep adding past 100.
            if (itemPages.size() >= 100) break;
        }
        meta.setPages(itemPages);
        item.setItemMeta(meta);
        OrgCommands.giveOrDrop(p, item);
        m.send(sender, "book-given", Messages.Placeholder.of("title", book.getTitle()));
    }

    // ---- remove ----

    private void remove(CommandSender sender, String[] args) {
        Messages m = plugin.getMessages();
        Nation n = ownNation(sender);
        // Follows the same guard order as create: the nation first, then the argument count, and
        // only then the permission check.
        if (n == null || args.length < 2 || !canEdit(sender, n)) {
            if (n != null && args.length < 2) sender.sendMessage(Messages.color("&cUsage: /cyp book remove <id>"));
            return;
        }
        // A save is triggered only when removal succeeds. A false result is reported as
        // book-not-found.
        if (books.remove(n.getId(), args[1])) {
            plugin.saveBooksAsync();
            m.send(sender, "book-removed", Messages.Placeholder.of("id", args[1]));
        } else {
            m.send(sender, "book-not-found", Messages.Placeholder.of("id", args[1]));
        }
    }

    // ---- tab completion ----

    public List<String> tabComplete(String[] args) {
        List<String> out = new ArrayList<>();
        // Completion covers only the subcommand name and, for create, the book type. Matches are
        // case-insensitive prefixes collected into out, so "wr" suggests write.
        if (args.length == 1) return StringUtil.copyPartialMatches(args[0], List.of("create", "list", "read", "write", "give", "remove"), out);
        if (args.length == 2 && args[0].equalsIgnoreCase("create")) return StringUtil.copyPartialMatches(args[1], List.of("law", "political", "labor"), out);
        return out;
    }
}
