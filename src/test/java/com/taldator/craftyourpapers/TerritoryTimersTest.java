/*
 * Sets invitations to expire after one minute, sends one, waits 61 seconds of real time, and
 * expects the accept to find no invitation.
 */
package com.taldator.craftyourpapers;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A nation invite that expires after a minute of real time. */
class TerritoryTimersTest {

    @Test
    void anInviteExpiresAfterItsMinutes(@TempDir Path dir) throws Exception {
        try (Host host = new Host(dir, "territory:\n  invite-expire-minutes: 1\n")) {
            host.run("join Alice", "join Bob", "Alice: /cyp nation create Avalon", "Alice: /cyp nation invite Bob");
            Thread.sleep(61_000);
            host.expect("You have no pending invitation.", "Bob: /cyp nation accept");
        }
    }
}
