package com.taldator.craftyourpapers.politics;

import com.taldator.craftyourpapers.ranks.RankSet;

import java.util.Objects;

/**
 * Pure rules engine for government power; callers only execute the verdict.
 *
 * <p>Two questions are answered:
 * <ul>
 *   <li>{@link #can} — structural: is this member <em>allowed to attempt</em> this act at all?</li>
 *   <li>{@link #decide} — procedural: does the act take effect directly, need a referendum,
 *       or get refused?</li>
 * </ul>
 */
public final class PoliticsService {

    private PoliticsService() {}

    /** Whether a rank level counts as senior. */
    public static boolean senior(int rankLevel) {
        // The boundary is inclusive, so level 50 is senior. The default Officer and Manager ranks
        // (60) are senior; Member (10) is not.
        return rankLevel >= RankSet.SENIOR_LEVEL;
    }

    /**
     * Structural authority by government.
     *
     * @param government the nation's government
     * @param isLeader   the member is the head of the nation
     * @param senior     the member holds a senior rank
     */
    public static boolean can(Government government, boolean isLeader, boolean senior, NationPermission permission) {
        Objects.requireNonNull(government, "government");
        Objects.requireNonNull(permission, "permission");
        // The inner switches over Government have no default, so adding a Government constant
        // stops this from compiling until each case is filled in.
        return switch (permission) {
            case CALL_ELECTION -> switch (government) {
                case DEMOCRACY -> true;
                case COUNCIL -> isLeader || senior;
                case ABSOLUTE -> isLeader;
            };
            case PROPOSE -> switch (government) {
                case DEMOCRACY -> true;
                case COUNCIL -> isLeader || senior;
                case ABSOLUTE -> isLeader;
            };
            // Expelling members is the leader's business, except under absolutism, where
            // senior ranks may expel as well.
            case KICK_MEMBER -> isLeader || (senior && government == Government.ABSOLUTE);
            // Everything else is left to the leader.
            default -> isLeader;
        };
    }

    /** The procedural verdict — immediate act, people's referendum, or outright refusal. */
    public enum Decision { DIRECT, REFERENDUM, DENIED }

    /**
     * @param isLeader the member is the head of the nation
     * @return the verdict for the attempted act
     */
    public static Decision decide(Government government, boolean isLeader, NationPermission permission) {
        Objects.requireNonNull(government, "government");
        // Non-leaders are refused before anything else, so an act that can() allows for seniors or
        // for every democrat still comes out DENIED here.
        if (!isLeader) return Decision.DENIED;
        if (government.requiresVoteForMajorActs()
                && (permission == NationPermission.DISBAND || permission == NationPermission.GOVERNMENT_CHANGE)) {
            return Decision.REFERENDUM;
        }
        // In a democracy the leader cannot transfer the nation.
        if (government == Government.DEMOCRACY && permission == NationPermission.TRANSFER) {
            return Decision.DENIED;
        }
        return Decision.DIRECT;
    }
}
