package com.taldator.craftyourpapers.politics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * An open revolution: members pledge support until the threshold is reached or time runs out.
 * The initiator counts as the first supporter.
 */
public final class Revolution {

    private final UUID nationId;
    private final UUID initiator;
    private final Set<UUID> supporters = new LinkedHashSet<>();
    private final long startedAt;
    private final long expiresAt;

    public Revolution(UUID nationId, UUID initiator, long startedAt, long expiresAt) {
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.initiator = Objects.requireNonNull(initiator, "initiator");
        this.startedAt = startedAt;
        this.expiresAt = expiresAt;
        // The initiator is pledged at construction, so supportCount() starts at 1.
        supporters.add(initiator);
    }

    public UUID getNationId() { return nationId; }
    public UUID getInitiator() { return initiator; }
    public Set<UUID> getSupporters() { return Collections.unmodifiableSet(supporters); }
    public long getStartedAt() { return startedAt; }
    public long getExpiresAt() { return expiresAt; }

    /** @return true if this member had not pledged yet */
    public boolean addSupporter(UUID supporter) {
        // The set ignores repeats: pledging twice, including by the initiator, returns false and
        // leaves the count unchanged.
        return supporters.add(Objects.requireNonNull(supporter, "supporter"));
    }

    public int supportCount() {
        return supporters.size();
    }

    public boolean isExpired(long now) {
        // The revolution expires at expiresAt itself, matching Referendum.
        return now >= expiresAt;
    }

    /** @return true once enough members support it */
    public boolean hasWon(int memberCount, int needed) {
        // A nation with no members never produces a win, and needed below 1 counts as 1.
        // Supporters are not checked against membership here.
        return memberCount > 0 && supporters.size() >= Math.max(1, needed);
    }
}
