/*
 * Keeps each nation's law books in memory, keyed by nation UUID, and tracks with a dirty flag
 * whether anything has changed since the last save or load. create, remove and clearNation set the
 * flag, and markDirty lets callers flag edits made directly on a LawBook. snapshot deep-copies
 * every book for saving and clears the flag, while restore replaces all data with a loaded map and
 * also clears it.
 */
package com.taldator.craftyourpapers.books;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BookManager {
    /**
     * Per-nation lists are changed in place by create and remove, so they must stay mutable.
     */
    private final Map<UUID, List<LawBook>> books = new ConcurrentHashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public boolean isDirty() { return dirty.get(); }

    /** Marks a change made straight on a book, so the next save writes it. */
    public void markDirty() { dirty.set(true); }

    public List<LawBook> booksOf(UUID nationId) {
        if (nationId == null) return List.of();
        // Returns a read-only view of the live list, not a copy, so later changes show through it.
        return Collections.unmodifiableList(books.getOrDefault(nationId, List.of()));
    }

    public LawBook create(UUID nationId, LawBook.BookType type, String title, String author) {
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(title, "title");
        LawBook book = LawBook.create(type, title, author);
        books.computeIfAbsent(nationId, id -> new ArrayList<>()).add(book);
        dirty.set(true);
        return book;
    }

    // Finds a book by its full id or by an id prefix.
    public LawBook get(UUID nationId, String id) {
        if (nationId == null || id == null) return null;
        List<LawBook> list = books.get(nationId);
        if (list == null) return null;
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        // Ids are lowercase hex, so lowercasing the input lets a prefix such as "3F2A" match; when
        // a prefix fits several books, the one added first is returned.
        for (LawBook book : new ArrayList<>(list)) {
            if (book.getId().equalsIgnoreCase(normalized) || book.getId().startsWith(normalized)) return book;
        }
        return null;
    }

    public boolean remove(UUID nationId, String id) {
        LawBook book = get(nationId, id);
        if (book == null) return false;
        List<LawBook> list = books.get(nationId);
        // LawBook does not override equals, so this removes exactly the instance found by get.
        boolean removed = list != null && list.remove(book);
        if (removed) dirty.set(true);
        return removed;
    }

    public void clearNation(UUID nationId) {
        if (nationId == null) return;
        if (books.remove(nationId) != null) dirty.set(true);
    }

    public BookSnapshot snapshot() {
        Map<UUID, List<LawBook>> copy = new ConcurrentHashMap<>();
        for (Map.Entry<UUID, List<LawBook>> entry : books.entrySet()) {
            List<LawBook> list = new ArrayList<>();
            for (LawBook book : entry.getValue()) {
                // Rebuilds each book through the constructor and loadPage, so the copy keeps its
                // id and timestamp and bypasses the page limits of addPage.
                LawBook clone = new LawBook(book.getId(), book.getType(), book.getTitle(), book.getAuthor(), book.getUpdatedAt());
                for (String page : book.getPages()) clone.loadPage(page);
                list.add(clone);
            }
            copy.put(entry.getKey(), list);
        }
        // Any change made after this call sets the flag again for the next save.
        dirty.set(false);
        return new BookSnapshot(copy);
    }

    public void restore(Map<UUID, List<LawBook>> loaded) {
        books.clear();
        // The loaded lists are stored as given, so they must be mutable for later create and
        // remove calls.
        if (loaded != null) books.putAll(loaded);
        dirty.set(false);
    }

    public record BookSnapshot(Map<UUID, List<LawBook>> books) {}
}
