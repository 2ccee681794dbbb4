package com.taldator.craftyourpapers.politics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A question put before the membership. <b>Votes are per member, not per rank</b>: every
 * member's vote counts the same. Ties and quorum failures fail.
 */
public final class Referendum {

    /** Outcome of the vote. */
    public enum State { OPEN, PASSED, FAILED }

    private final int id;
    private final UUID nationId;
    private final UUID creator;
    private final String question;
    private final PendingAction action;
    private final long expiresAt;

    // Insertion-ordered so listings stay stable; one vote per member, changeable.
    private final Map<UUID, Boolean> votes = new LinkedHashMap<>();

    private State state = State.OPEN;

    public Referendum(int id, UUID nationId, UUID creator, String question,
                      PendingAction action, long expiresAt) {
        this.id = id;
        this.nationId = Objects.requireNonNull(nationId, "nationId");
        this.creator = Objects.requireNonNull(creator, "creator");
        this.question = Objects.requireNonNull(question, "question");
        // The action may be null, which makes this an advisory, non-binding question.
        this.action = action;
        this.expiresAt = expiresAt;
    }

    public int getId() { return id; }
    public UUID getNationId() { return nationId; }
    public UUID getCreator() { return creator; }
    public String getQuestion() { return question; }
    /** The act tied to this referendum, or null. */
    public PendingAction getAction() { return action; }
    public long getExpiresAt() { return expiresAt; }
    public State getState() { return state; }

    /**
     * This is a read-only view, not a copy, so it shows votes cast after it was obtained.
     */
    public Map<UUID, Boolean> getVotes() { return Collections.unmodifiableMap(votes); }

    /** A referendum is binding when it carries an action. */
    public boolean isBinding() { return action != null; }

    /** Record or change a vote. */
    public void castVote(UUID voter, boolean yes) {
        // put replaces an earlier vote, so a changed vote is never counted twice. A vote cast
        // after resolve() is stored but cannot alter the settled state.
        votes.put(Objects.requireNonNull(voter, "voter"), yes);
    }

    public int yesCount() {
        int yes = 0;
        for (boolean vote : votes.values()) if (vote) yes++;
        return yes;
    }

    public int noCount() {
        // Every stored vote is either yes or no, so no = total minus yes.
        return votes.size() - yesCount();
    }

    public boolean isExpired(long now) {
        // The referendum is expired at expiresAt itself, not only after it.
        return now >= expiresAt;
    }

    /**
     * Close the vote. Passes only when at least the quorum voted and yes outweighs no
     * (a tie fails). Once resolved, the state no longer changes.
     *
     * @return the resolved state
     */
    public State resolve(int memberCount, int quorum) {
        // Resolution happens once; later calls return the first verdict whatever the votes or
        // quorum are then.
        if (state != State.OPEN) return state;
        // A quorum below 1 is treated as 1, so an empty vote never passes.
        boolean quorate = votes.size() >= Math.max(1, quorum);
        // 2 yes and 2 no fails on the tie. 4 yes and 0 no against a quorum of 5 fails as well.
        state = quorate && yesCount() > noCount() ? State.PASSED : State.FAILED;
        return state;
    }
}
