package com.taldator.craftyourpapers.politics;

/**
 * The permissions a rank level can be granted inside a nation
 * (see {@link PoliticsService#can}).
 */
public enum NationPermission {
    // operational
    INVITE,
    CLAIM,
    UNCLAIM,
    PROVINCE_MANAGE,
    CAPITAL_MOVE,
    KICK_MEMBER,
    KICK_OFFICER,
    PROMOTE,
    TRANSFER,

    // constitution / body politic
    GOVERNMENT_CHANGE,
    /**
     * DISBAND and GOVERNMENT_CHANGE share names with PendingAction.Type constants, but the two are
     * separate enums.
     */
    DISBAND,
    CALL_ELECTION,
    PROPOSE,
    REVOLUTION_START,

    // administration
    BANK,
    SURVEY,
    DIPLOMAT,
    MANAGE_RANKS,
    MANAGE_BOOKS,
    MANAGE_FLAGS,
    COMMAND
}
