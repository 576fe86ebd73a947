package com.ellatra.app;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ellatra.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.2.8";
    // Espace en ligne : aucun serveur fixe, l'URL se règle dans les Réglages.
    public static final String BACKEND_URL = "";
}
