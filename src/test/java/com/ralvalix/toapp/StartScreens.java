package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Drives the app's first screens for the start, login and event list tests: ConfigActivity to
 * LoginActivity, the login form, and EventList opened with the intent the previous screen started.
 */
final class StartScreens {

    private StartScreens() {
    }

    /** Launches ConfigActivity as the launcher does and opens the LoginActivity it starts. */
    static LoginActivity loginFromStart() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, launcher).setup().get();
        Intent next = nextStarted(config);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Opens the activity the given screen started, checking which one it is. */
    static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        if (screen instanceof EventList) {
            eventsLoaded((EventList) screen);
        }
        return screen;
    }

    /** Waits until the list's events, where it shows them, have loaded and their dialog is gone. */
    static void eventsLoaded(EventList list) {
        waitUntil("events loaded", () -> {
            androidx.fragment.app.Fragment f = list.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return !(f instanceof EventFragment) || ((EventFragment) f).progress != null && !((EventFragment) f).progress.isShowing();
        });
    }

    /** From the start, with the logged-in user's cached session, to the event list. */
    static EventList eventListFromStart() {
        return open(loginFromStart(), EventList.class);
    }

    /** Logs out of Parse and the app, so the next start shows the login form. */
    static void logOut() {
        ParseUser.logOut();
        User.setCurrentUser(null);
    }

    /** Switches the form to log-in mode, fills it in and taps the button. */
    static void logIn(LoginActivity login, String email, String password) {
        login.findViewById(R.id.txtSignUp).performClick();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The first view under root showing text that starts with prefix. */
    static TextView withText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The _User row of the user, read with the master key. */
    static JSONObject userRow(User user) {
        JSONObject row = TestSupport.master("GET", "users/" + user.parseSelf.getObjectId(), null);
        assertNotNull(row);
        return row;
    }
}
