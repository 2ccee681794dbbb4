/*
 * Reads and writes law books grouped by nation id in books.yml, inside a "data" subfolder of the
 * folder it is given. load walks books.<nationId>.<bookId> sections and rebuilds each LawBook,
 * filling in defaults for missing fields and replaying its pages through loadPage. A bad nation
 * key or book entry is logged and skipped, so the rest still loads. save builds a fresh
 * configuration from the whole map, copies the current file to books.yml.bak, and then overwrites
 * it. Save errors are logged, not thrown.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.books.LawBook;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists law books to {@code data/books.yml}, copying the previous
 * file to a {@code .bak} backup on every write.
 */
public final class YamlBookStore {

    private final File file;
    private final Logger logger;

    public YamlBookStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dataDir = new File(dataFolder, "data");
        // A failure here is only logged, so the constructor never throws for a missing data
        // directory.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            logger.warning("Could not create data folder: " + dataDir);
        }
        this.file = new File(dataDir, "books.yml");
    }

    /**
     * Loads all books grouped by owning nation.
     *
     * @return nation id to its books (never null; an empty map if
     *         nothing was saved)
     */
    public Map<UUID, List<LawBook>> load() {
        Map<UUID, List<LawBook>> result = new LinkedHashMap<>();
        // On a first run there is no file, and the result is an empty mutable map rather than
        // null.
        if (!file.exists()) return result;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection booksSection = yaml.getConfigurationSection("books");
        // A file that has no top-level books section also yields an empty map.
        if (booksSection == null) return result;

        for (String nationKey : booksSection.getKeys(false)) {
            try {
                // A key that is not a UUID makes fromString throw IllegalArgumentException, and
                // the outer catch skips that whole nation.
                UUID nationId = UUID.fromString(nationKey);
                ConfigurationSection nationSection =
                        Objects.requireNonNull(booksSection.getConfigurationSection(nationKey));
                List<LawBook> list = new ArrayList<>();
                for (String bookId : nationSection.getKeys(false)) {
                    try {
                        ConfigurationSection bookSection =
                                Objects.requireNonNull(nationSection.getConfigurationSection(bookId));
                        LawBook.BookType type =
                                LawBook.BookType.parse(bookSection.getString("type", "LAW"));
                        if (type == null) type = LawBook.BookType.LAW;
                        // Book ids stay as the raw key strings. A missing title becomes
                        // "Untitled", a missing author becomes "?", and a missing updated-at
                        // becomes the time of loading.
                        LawBook book = new LawBook(
                                bookId,
                                type,
                                Objects.requireNonNull(bookSection.getString("title", "Untitled")),
                                bookSection.getString("author", "?"),
                                bookSection.getLong("updated-at", System.currentTimeMillis())
                        );
                        // Pages are replayed in stored order. When the pages list is absent,
                        // getStringList gives an empty list and the book has no pages.
                        for (String page : bookSection.getStringList("pages")) {
                            book.loadPage(page);
                        }
                        list.add(book);
                    } catch (IllegalArgumentException | NullPointerException ex) {
                        // This catch drops only the one book. Its nation and the nation's other
                        // books are still kept.
                        logger.log(java.util.logging.Level.WARNING, "Skipping corrupt book: " + bookId, ex);
                    }
                }
                // The nation is added even when every one of its books failed, so it maps to an
                // empty list.
                result.put(nationId, list);
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(java.util.logging.Level.WARNING, "Skipping corrupt book nation: " + nationKey, ex);
            }
        }
        return result;
    }

    /**
     * Saves all books, keeping a single backup of the previous file.
     *
     * @param books nation id to its books; must not be null
     */
    public void save(Map<UUID, List<LawBook>> books) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, List<LawBook>> entry : books.entrySet()) {
            String nationKey = "books." + entry.getKey();
            for (LawBook book : entry.getValue()) {
                // The book id becomes a YAML path segment, so ids are expected to contain no '.'
                // separator.
                String base = nationKey + "." + book.getId();
                yaml.set(base + ".type", book.getType().name());
                yaml.set(base + ".title", book.getTitle());
                yaml.set(base + ".author", book.getAuthor());
                yaml.set(base + ".updated-at", book.getUpdatedAt());
                // The pages are copied into a new list, so the configuration holds a snapshot of
                // the pages taken at save time.
                yaml.set(base + ".pages", new ArrayList<>(book.getPages()));
            }
        }
        try {
            if (file.exists()) {
                // Only one backup is kept. Each save replaces the previous .bak with the file as
                // it was before this write.
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            // The caller is not told about the failure. The new state exists only in memory until
            // a later save succeeds.
            logger.log(java.util.logging.Level.SEVERE, "Could not save books.yml", ex);
        }
    }
}
