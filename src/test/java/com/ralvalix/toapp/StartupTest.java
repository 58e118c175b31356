package com.ralvalix.toapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start (TOApplication, ConfigActivity, MyFirebaseMessagingService). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @After
    public void restoreStartState() {
        TOApplication.minVersion = 0;
        TOApplication.firebaseInstanceId = null;
    }

    // The settings are fetched, Parse is set up with them and the start goes on to login.
    @Test
    public void startFetchesSettingsAndSetsUpParse() {
        StartScreens.loginFromStart();
        assertEquals("http://127.0.0.1:1337/parse/", TOApplication.server);
        assertEquals("toapp-local", TOApplication.applicationID);
        assertEquals("toapp-client-key", TOApplication.clientKey);
        assertEquals("http://127.0.0.1:1337/eventapi", TOApplication.eventApiUrl);
        assertEquals("toapp-event-api-key", TOApplication.k);
        // The game systems come from the Parse Server, so Parse was set up with these settings.
        assertEquals("Warhammer 40k", BCPGameSystem.ALL_GAME_SYSTEMS.get(1).name);
    }

    // A build below android_to_minRequiredVersion stops at the update dialog.
    @Test
    public void oldBuildStopsAtUpdateDialog() {
        TestSupport.appReady();
        TOApplication.minVersion = BuildConfig.VERSION_CODE + 1;
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(StartScreens.withText(dialog.getWindow().getDecorView(), "New version available"));
        assertNull("no login behind the update dialog", shadowOf(config).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = TestSupport.nextStarted(config);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.ralvalix.toapp"));
    }

    // Check: the build at the minimum version goes on; a failed fetch shows its status and stops.
    @Test
    public void configCheckLetsCurrentBuildOnAndStopsOnFailedFetch() {
        TestSupport.appReady();
        TOApplication.minVersion = BuildConfig.VERSION_CODE;
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

        TOApplication.configFetched = TOApplication.CONFIG_FETCHED_FAILURE;
        TOApplication.fetchStatus = "Connection to configuration failed.";
        try {
            config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
            TestSupport.settle(700);
            assertEquals("Connection to configuration failed.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(config).getNextStartedActivity());
        } finally {
            TOApplication.configFetched = TOApplication.CONFIG_FETCHED_SUCCESS;
        }
    }

    // A new push token is saved to the logged-in user's _User.pushToken.
    @Test
    public void pushTokenSavedForLoggedInUser() {
        User user = TestSupport.newUser("Push");
        String token = TestSupport.unique("token");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        TestSupport.waitUntil("push token saved",
                () -> token.equals(StartScreens.userRow(user).optString("pushToken")));
    }

    // Before login the token is held and saved when login launches the app.
    @Test
    public void tokenBeforeLoginIsSavedAtLaunch() {
        User user = TestSupport.newUser("Early");
        StartScreens.logOut();
        String token = TestSupport.unique("token");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        assertEquals(token, TOApplication.firebaseInstanceId);

        LoginActivity login = StartScreens.loginFromStart();
        StartScreens.logIn(login, user.email, TestSupport.PASSWORD);
        StartScreens.open(login, EventList.class);
        TestSupport.waitUntil("held token saved at launch",
                () -> token.equals(StartScreens.userRow(user).optString("pushToken")));
    }
}
