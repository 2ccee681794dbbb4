package com.taldator.craftyourpapers.politics;

/**
 * The politics tunables: voting thresholds, election and revolution cooldowns,
 * and the lengths of the voting procedures.
 *
 * @param defaultGovernment  default government for nations
 * @param referendumMinutes  how long a referendum stays open
 * @param electionMinutes    how long a leadership election stays open
 * @param revolutionMinutes  how long revolution support is collected
 * @param quorumPercent      share of the nation's members that must cast a vote (1–100)
 * @param revolutionPercent  share of the nation's members that must support a revolution (1–100)
 * @param revolutionMinMembers  minimum membership for a revolution (at least 2)
 * @param govChangeCooldownHours  cooldown in hours for government changes
 * @param electionCooldownHours   cooldown in hours for elections
 * @param revolutionCooldownHours cooldown in hours for revolutions
 * @param revolutionEnabled  whether revolutions are available at all
 */
public record PoliticsSettings(
        Government defaultGovernment,
        long referendumMinutes,
        long electionMinutes,
        long revolutionMinutes,
        int quorumPercent,
        int revolutionPercent,
        int revolutionMinMembers,
        long govChangeCooldownHours,
        long electionCooldownHours,
        long revolutionCooldownHours,
        boolean revolutionEnabled) {
    /**
     * Out-of-range settings are clamped instead of rejected, and a null government falls back to
     * ABSOLUTE, so a bad config still yields a usable record.
     */
    public PoliticsSettings {
        defaultGovernment = defaultGovernment == null ? Government.ABSOLUTE : defaultGovernment;
        referendumMinutes = Math.max(1, referendumMinutes);
        electionMinutes = Math.max(1, electionMinutes);
        revolutionMinutes = Math.max(1, revolutionMinutes);
        quorumPercent = Math.min(100, Math.max(1, quorumPercent));
        revolutionPercent = Math.min(100, Math.max(1, revolutionPercent));
        // A revolution always needs at least two members.
        revolutionMinMembers = Math.max(2, revolutionMinMembers);
        // Cooldowns may be zero, which means none; negative values become zero.
        govChangeCooldownHours = Math.max(0, govChangeCooldownHours);
        electionCooldownHours = Math.max(0, electionCooldownHours);
        revolutionCooldownHours = Math.max(0, revolutionCooldownHours);
    }

    /** Installation defaults. */
    public static PoliticsSettings defaults() {
        // 24 * 60 gives a 1440-minute revolution window. The government-change cooldown is 24 * 7
        // = 168 hours.
        return new PoliticsSettings(Government.ABSOLUTE, 30, 60, 24 * 60,
                50, 60, 3, 24 * 7, 24, 24, true);
    }

    /** Votes that must be cast for a referendum to be quorate, given the membership size. */
    public int quorumFor(int memberCount) {
        // For example, 7 members at 50% gives ceil(3.5) = 4 votes. The floor of 1 means even an
        // empty nation needs one vote.
        return Math.max(1, (int) Math.ceil(memberCount * quorumPercent / 100.0));
    }

    /** Supporters required for a revolution, given the membership size. */
    public int supportNeededFor(int memberCount) {
        // For example, 7 members at 60% gives ceil(4.2) = 5 supporters, and never fewer than 1.
        return Math.max(1, (int) Math.ceil(memberCount * revolutionPercent / 100.0));
    }
}
