// Stand-in for the Paper/Bukkit API: the meta of a written book.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BookMeta extends ItemMeta {

    private String title;
    private String author;
    private ArrayList<String> pages = new ArrayList<>();

    public String getTitle() { return title; }

    /**
     * Always returns true here, with no length check, unlike Bukkit, which refuses a title that is
     * too long.
     */
    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    public String getAuthor() { return author; }

    public void setAuthor(String author) { this.author = author; }

    public List<String> getPages() { return new ArrayList<>(pages); }

    public void setPages(List<String> pages) { this.pages = new ArrayList<>(pages); }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BookMeta b && Objects.equals(b.title, title)
                && Objects.equals(b.author, author) && b.pages.equals(pages);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), title, pages); }
}
