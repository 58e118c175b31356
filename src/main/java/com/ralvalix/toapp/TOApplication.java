/*
 * Sets up the app process: Firebase analytics and remote config, then the Parse backend, Places
 * and the game-system data. Every setting and the load outcome are published through static
 * fields. Parse starts early only when the connection settings are already non-empty, and the
 * remote config fetch then sets it up again with the fetched values. Other code can poll
 * configFetched until a callback sets success or failure, and can read fetchStatus for the failure
 * reason. configFetched starts at CONFIG_FETCHED_INCOMPLETE because an int field defaults to zero.
 */
package com.ralvalix.toapp;

import android.app.Application;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.parse.Parse;

public class TOApplication extends Application {

    /**
     * Set first in onCreate so the Parse builders below can use it as their context.
     */
    public static TOApplication instance;

    public static String applicationID;
    public static String clientKey;
    public static String server;
    public static String firebaseInstanceId;
    public static String stripePublicKey;

    public static String places_key = "";

    public static String fetchStatus = "";
    /**
     * Holds one of the CONFIG_FETCHED_ constants below.
     */
    public static int configFetched;

    /**
     * Minimum required app version from remote config, or 0 when the value is absent or not a
     * number.
     */
    public static double minVersion;

    public static final int CONFIG_FETCHED_FAILURE = -1;
    public static final int CONFIG_FETCHED_INCOMPLETE = 0;
    public static final int CONFIG_FETCHED_SUCCESS = 1;

    public static String k = "YOUR_KEY_HERE";
    public static String eventApiUrl;

    public static boolean devVersion;

    public static FirebaseAnalytics mFirebaseAnalytics;

    public static FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Values from the bundled XML serve as defaults, so getString below returns them for keys
        // the remote side lacks.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Initialize Parse right away when the connection settings are already known
        if (server != null && server != "" && clientKey != null && clientKey != "" && applicationID != null && applicationID != "") {
            Parse.Configuration.Builder parseConfigBuilder = new Parse.Configuration.Builder(instance);
            parseConfigBuilder.applicationId(applicationID);
            parseConfigBuilder.clientKey(clientKey);
            parseConfigBuilder.server(server);

            Parse.Configuration configuration = parseConfigBuilder.build();

            try {
                Parse.initialize(configuration);
                // Success is recorded when the game-system load calls back.
                loadData(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        configFetched = CONFIG_FETCHED_SUCCESS;
                    }
                });
            } catch (Exception e) {
                // An initialization exception marks failure and stores its message in fetchStatus.
                configFetched = CONFIG_FETCHED_FAILURE;
                fetchStatus = e.getMessage();
            }
        }

        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // A successful fetch replaces every connection setting and key with the
                    // activated values before Places and Parse are set up with them.
                    server = mFirebaseRemoteConfig.getString("parse_server");
                    clientKey = mFirebaseRemoteConfig.getString("parse_clientKey");
                    applicationID = mFirebaseRemoteConfig.getString("parse_applicationID");
                    stripePublicKey = mFirebaseRemoteConfig.getString("stripePublicKey");
                    places_key = mFirebaseRemoteConfig.getString("android_places_api_key");
                    eventApiUrl = mFirebaseRemoteConfig.getString("event_api_url");
                    k = mFirebaseRemoteConfig.getString("event_api_key");

                    Places.initialize(getApplicationContext(), places_key);

                    // Create a new Places client instance.
                    Places.createClient(getApplicationContext());


                    Parse.Configuration.Builder parseConfigBuilder = new Parse.Configuration.Builder(instance);
                    parseConfigBuilder.applicationId(applicationID);
                    parseConfigBuilder.clientKey(clientKey);
                    parseConfigBuilder.server(server);

                    Parse.Configuration configuration = parseConfigBuilder.build();

                    try {
                        // An exception from initializing Parse here is caught and recorded as
                        // failure, the same way as in the early branch.
                        Parse.initialize(configuration);
                        loadData(new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {
                                configFetched = CONFIG_FETCHED_SUCCESS;
                            }
                        });
                    } catch (Exception e) {
                        configFetched = CONFIG_FETCHED_FAILURE;
                        fetchStatus = e.getMessage();
                    }

                    try {
                        String minVersionString = mFirebaseRemoteConfig.getString("android_to_minRequiredVersion");
                        // For example "2.5" gives 2.5, while an empty or non-numeric string throws
                        // and leaves minVersion at 0.
                        minVersion = Double.valueOf(minVersionString);
                    } catch (Exception e) {
                        minVersion = 0;
                    }
                } else {
                    // A failed fetch leaves the settings unchanged and records a fixed failure
                    // message.
                    configFetched = CONFIG_FETCHED_FAILURE;
                    fetchStatus = "Connection to configuration failed.";
                }
            }
        });
    }

    /**
     * Forwards the game-system load result unchanged to the caller's callback.
     */
    public void loadData(BCPStringCallback<String> callback) {
        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                callback.done(s, e);
            }
        });
    }
}
