package com.galvera.Galvera.config;

/**
 * The game's OAuth client, as given to Galvera.configureGalvera. The client id also goes on
 * requests made while no account is signed in.
 */
public final class ClientConfig {
    public static String clientId = null;
    public static String clientSecret = null;
    public static String redirectUri = null;

    private ClientConfig() {
    }

    /**
     * True once the game has given all three values that the sign-in screen sends.
     */
    public static boolean isConfigured() {
        return clientId != null && clientSecret != null && redirectUri != null;
    }
}
