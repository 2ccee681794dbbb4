/*
 * Holds one book: a fixed id, type and title, a replaceable author, and a page list with the time
 * of the last page added. create makes new books with a short random id and the current time. The
 * constructor and loadPage rebuild saved books without changing their timestamp or applying page
 * limits. BookType.parse maps user text to a type.
 */
package com.taldator.craftyourpapers.books;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class LawBook {
    public enum BookType {
        LAW, POLITICAL, LABOR;

        /**
         * Trims and ignores case, accepts aliases such as "laws", "politics", "labour" or "work",
         * and returns null for anything else, including null.
         */
        public static BookType parse(String raw) {
            if (raw == null) return null;
            String normalized = raw.trim().toUpperCase(Locale.ROOT);
            if (normalized.equals("LAW") || normalized.equals("LAWS")) return LAW;
            if (normalized.equals("POLITICAL") || normalized.equals("POLITICS")) return POLITICAL;
            if (normalized.equals("LABOR") || normalized.equals("LABOUR") || normalized.equals("WORK")) return LABOR;
            return null;
        }
    }

    private final String id;
    private final BookType type;
    private final String title;
    private String author;
    private final List<String> pages = new ArrayList<>();
    private long updatedAt;

    public LawBook(String id, BookType type, String title, String author, long updatedAt) {
        this.id = Objects.requireNonNull(id, "id");
        this.type = Objects.requireNonNull(type, "type");
        this.title = Objects.requireNonNull(title, "title");
        // A null author is stored as "?", and setAuthor applies the same rule.
        this.author = author == null ? "?" : author;
        this.updatedAt = updatedAt;
    }

    public static LawBook create(BookType type, String title, String author) {
        // The id is the first 8 hex characters of a random UUID, such as "3f2a9c1e", short enough
        // for BookManager to match by prefix.
        return new LawBook(UUID.randomUUID().toString().substring(0, 8), type, title, author, System.currentTimeMillis());
    }

    public String getId() { return id; }
    public BookType getType() { return type; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author == null ? "?" : author; }
    public List<String> getPages() { return Collections.unmodifiableList(pages); }
    public long getUpdatedAt() { return updatedAt; }

    public boolean addPage(String text) {
        Objects.requireNonNull(text, "text");
        // Returns false without change at 50 pages or for blank text, and text over 1000
        // characters is cut to its first 1000.
        if (pages.size() >= 50) return false;
        if (text.isBlank()) return false;
        pages.add(text.length() > 1000 ? text.substring(0, 1000) : text);
        updatedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Adds text as is, with no limit, blank check or timestamp update, for rebuilding stored
     * pages.
     */
    public void loadPage(String text) { pages.add(text); }
}
