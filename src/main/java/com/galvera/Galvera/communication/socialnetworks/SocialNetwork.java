/*
 * Lists the supported social networks and parses their names case-insensitively.
 */
package com.galvera.Galvera.communication.socialnetworks;

public enum SocialNetwork {
    FACEBOOK, TWITTER, GOOGLE;
    /**
     * For example, "facebook" gives FACEBOOK; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public static SocialNetwork fromString(String snsName) {
        return SocialNetwork.valueOf(snsName.toUpperCase());
    }
}
