package com.taldator.craftyourpapers.territory;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory pending nation invitations with expiry, keyed by invitee.
 *
 * <p>Invitations are not persisted: a server restart clears all pending invites.</p>
 */
public final class InviteService {

    /** A pending nation invitation. */
    public record Invite(UUID nationId, UUID inviter, long expiresAtMillis) {

        /** True once the invitation has passed its expiry moment. */
        public boolean isExpired(long nowMillis) {
            // Expiry is inclusive: at exactly expiresAtMillis the invite is already expired.
            return nowMillis >= expiresAtMillis;
        }
    }

    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();

    /** Records a fresh invitation, overwriting any prior pending one for the invitee. */
    public void invite(UUID invitee, UUID nationId, UUID inviter, long expireMinutes) {
        Objects.requireNonNull(invitee, "invitee");
        Objects.requireNonNull(nationId, "nationId");
        Objects.requireNonNull(inviter, "inviter");
        // A TTL below one minute is raised to one minute. For example, 0 or -3 gives 60,000 ms,
        // and 5 gives 300,000 ms.
        long ttlMillis = Math.max(1L, expireMinutes) * 60_000L;
        // Each invitee holds at most one invite, and a newer one replaces the old.
        invites.put(invitee, new Invite(nationId, inviter, System.currentTimeMillis() + ttlMillis));
    }

    /** Returns the live invitation for this invitee, or null (expired/absent). */
    public Invite get(UUID invitee) {
        Invite invite = invites.get(invitee);
        if (invite == null) {
            return null;
        }
        if (invite.isExpired(System.currentTimeMillis())) {
            // The two-argument remove only drops this exact invite. An invite put concurrently for
            // the same invitee survives.
            invites.remove(invitee, invite);
            return null;
        }
        return invite;
    }

    /**
     * Removes and returns this invitee's invitation.
     * Expired invitations are purged and treated as absent.
     */
    public Invite consume(UUID invitee) {
        Invite invite = get(invitee);
        if (invite != null) {
            // Conditional remove again, so a replacement invite arriving between get and remove is
            // kept.
            invites.remove(invitee, invite);
            return invite;
        }
        return null;
    }

    /**
     * Forgets any pending invitation; true when one actually was there.
     */
    public boolean deny(UUID invitee) {
        return consume(invitee) != null;
    }

    /** Purges expired invitations; returns how many were removed. */
    public int purgeExpired() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Map.Entry<UUID, Invite> e : invites.entrySet()) {
            // Iteration is weakly consistent. Counting only successful conditional removals avoids
            // double-counting entries removed elsewhere.
            if (e.getValue().isExpired(now) && invites.remove(e.getKey(), e.getValue())) {
                removed++;
            }
        }
        return removed;
    }

    /** Forgets every pending invitation offered by a nation. */
    public void clearNation(UUID nationId) {
        invites.entrySet().removeIf(e -> nationId.equals(e.getValue().nationId()));
    }
}
