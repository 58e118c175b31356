package com.ralvalix.toapp;

/**
 * Tells a listener when this build is older than the minimum version from remote config.
 */
public class ForceUpdateChecker {

    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    /**
     * Uses TOApplication.minVersion, the parsed android_to_minRequiredVersion, as ConfigActivity
     * does.
     */
    public static void check(OnUpdateNeededListener listener) {
        if (TOApplication.minVersion > BuildConfig.VERSION_CODE) {
            listener.onUpdateNeeded(STORE_URL);
        }
    }
}
