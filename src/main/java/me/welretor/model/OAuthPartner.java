package me.welretor.model;

/**
 * The social networks whose tokens the app hands to its server.
 */
public enum OAuthPartner {
    /**
     * ordinal() and name() follow declaration order and spelling, so reordering or renaming
     * changes them.
     */
    FACEBOOK, TWITTER, LINKEDIN
}
