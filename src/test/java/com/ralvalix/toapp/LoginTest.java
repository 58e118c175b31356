/*
 * Drives LoginActivity under Robolectric against the Parse backend. Accounts, a game store and
 * bank-account rows are seeded with TestSupport.master calls, and the screen is opened and filled
 * in through StartScreens. Every test starts from appReady and a logged-out state, so each outcome
 * shows either as EventList being opened, or as a toast or dialog read through ShadowToast and
 * ShadowDialog. Assertions then compare the app's User.getCurrentUser with
 * ParseUser.getCurrentUser and with the stored _User rows, so both the screen and the backend are
 * checked.
 */
package com.ralvalix.toapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity (cached session, log in, sign up, reset password). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void loggedOut() {
        TestSupport.appReady();
        // The app is ready but has no session, so the login form is what LoginActivity shows.
        StartScreens.logOut();
    }

    // A cached session goes straight on to the event list, with the user's game stores loaded.
    @Test
    public void cachedSessionGoesStraightOn() throws Exception {
        User user = TestSupport.newUser("Cached");
        // The store is owned by the user and lists them as an organiser, so loading the user must
        // find it.
        JSONObject store = TestSupport.master("POST", "classes/BCPGameStore", new JSONObject()
                .put("name", user.email + " Games").put("owner", TestSupport.pointer("_User", user.parseSelf.getObjectId()))
                .put("tournamentOrganizers", new JSONArray().put(TestSupport.pointer("_User", user.parseSelf.getObjectId()))));
        // Only the app's current User is cleared, so the login screen has to rebuild it, game
        // stores included, from the cached session.
        User.setCurrentUser(null);

        LoginActivity login = StartScreens.loginFromStart();
        StartScreens.open(login, EventList.class);
        assertEquals(user.email, User.getCurrentUser().email);
        assertEquals(1, User.getCurrentUser().gameStores.size());
        // Exactly one store is loaded, and it is the one made above.
        assertEquals(store.getString("objectId"), User.getCurrentUser().gameStores.get(0).parseSelf.getObjectId());
    }

    // Log in with e-mail (any case) and password; an account without payment details goes on.
    @Test
    public void logInWithEmailAndPassword() {
        User user = TestSupport.newUser("Login");
        // newUser leaves the user logged in; logging out brings back the form.
        StartScreens.logOut();
        LoginActivity login = StartScreens.loginFromStart();
        // Before any input, the login screen must not have started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        // The upper-cased e-mail shows that the address is matched regardless of case.
        StartScreens.logIn(login, user.email.toUpperCase(), TestSupport.PASSWORD);
        StartScreens.open(login, EventList.class);
        assertEquals(user.parseSelf.getObjectId(), User.getCurrentUser().parseSelf.getObjectId());
        // The app's User and Parse's current user must be the same account.
        assertEquals(user.parseSelf.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    // Checks: a wrong password shows the server's message; an inactive account is told so and
    // keeps no session.
    @Test
    public void logInRefusesWrongPasswordAndInactiveAccount() throws Exception {
        User user = TestSupport.newUser("Wrong");
        StartScreens.logOut();
        LoginActivity login = StartScreens.loginFromStart();
        StartScreens.logIn(login, user.email, "not-" + TestSupport.PASSWORD);
        TestSupport.waitUntil("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast repeats the server's error text, so only its known part is checked.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid username/password"));
        assertNull(shadowOf(login).getNextStartedActivity());

        String inactive = TestSupport.unique("inactive") + "@example.com";
        // Created straight through the users endpoint with active false, so the account exists but
        // may not log in.
        TestSupport.master("POST", "users", new JSONObject().put("username", inactive).put("email", inactive)
                .put("password", TestSupport.PASSWORD).put("active", false));
        login = StartScreens.loginFromStart();
        StartScreens.logIn(login, inactive, TestSupport.PASSWORD);
        TestSupport.waitUntil("inactive toast", () -> "This account is not active.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused inactive login leaves no session in either the app or Parse.
        assertNull(User.getCurrentUser());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // With a payment account that needs information: the notice shows, OK goes on.
    @Test
    public void logInNoticesPaymentAccountInformationDue() throws Exception {
        User user = TestSupport.newUser("Stripe");
        // A BankAccount row owned by the user; its presence is what makes the payment notice
        // appear at login.
        TestSupport.master("POST", "classes/BankAccount", new JSONObject()
                .put("owner", TestSupport.pointer("_User", user.parseSelf.getObjectId()))
                .put("token", TestSupport.unique("acct_")).put("email", user.email));
        StartScreens.logOut();
        LoginActivity login = StartScreens.loginFromStart();
        StartScreens.logIn(login, user.email, TestSupport.PASSWORD);
        TestSupport.waitUntil("Stripe notice", () -> ShadowDialog.getLatestDialog() != null
                && StartScreens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Stripe Info Needed") != null);
        // While the notice is open, the login screen has not gone on.
        assertNull(shadowOf(login).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only after OK is pressed does EventList open.
        StartScreens.open(login, EventList.class);
    }

    // Sign up after the privacy notice's "I Agree" (Cancel creates nothing).
    @Test
    public void signUpAfterPrivacyNotice() throws Exception {
        LoginActivity login = StartScreens.loginFromStart();
        String email = TestSupport.unique("signup") + "@example.com";
        StartScreens.type(login, R.id.firstName, "Sue");
        StartScreens.type(login, R.id.lastName, "Signup");
        StartScreens.type(login, R.id.email, email);
        StartScreens.type(login, R.id.password, TestSupport.PASSWORD);
        StartScreens.type(login, R.id.passwordVerify, TestSupport.PASSWORD);

        // With the name and verify fields filled, the button first shows the privacy notice.
        login.findViewById(R.id.btnLogin).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(StartScreens.withText(notice.getWindow().getDecorView(), "Privacy Notice"));
        // Cancel is the negative button; after a short settle, no _User row may exist for the
        // address.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle(300);
        assertEquals(0, TestSupport.rows("_User", new JSONObject().put("username", email)).length());

        // A second tap shows the notice again, and its positive button ("I Agree") goes ahead with
        // the sign-up.
        login.findViewById(R.id.btnLogin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartScreens.open(login, EventList.class);
        JSONObject row = TestSupport.rows("_User", new JSONObject().put("username", email)).getJSONObject(0);
        // The new account is stored as active, with the names typed in.
        assertTrue(row.getBoolean("active"));
        assertEquals("Sue", row.getString("firstName"));
        assertEquals("Signup", row.getString("lastName"));
    }

    // Cases: a taken address is refused; an inactive placeholder (a registered player) is
    // taken over with the new names and password.
    @Test
    public void signUpRefusesTakenAddressAndActivatesPlaceholder() throws Exception {
        User taken = TestSupport.newUser("Taken");
        StartScreens.logOut();
        LoginActivity login = StartScreens.loginFromStart();
        // The address belongs to an account made by newUser, so sign-up must be refused.
        signUp(login, taken.email, "Other", "Person");
        TestSupport.waitUntil("refusal", () -> "User already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        String email = TestSupport.unique("placeholder") + "@example.com";
        TestSupport.Box<User> placeholder = new TestSupport.Box<>();
        // The inactive placeholder account is made through the app's own call, and its objectId is
        // kept to compare against later.
        User.createInactiveUserWithEmail(email, "Pat", "Placeholder", (u, e) -> placeholder.set(u, e));
        String id = placeholder.get("placeholder").parseSelf.getObjectId();
        login = StartScreens.loginFromStart();
        signUp(login, email, "Pat", "Player");
        StartScreens.open(login, EventList.class);
        // The session belongs to the placeholder's objectId, so its row was taken over rather than
        // a new one made.
        assertEquals(id, User.getCurrentUser().parseSelf.getObjectId());
        JSONObject row = TestSupport.master("GET", "users/" + id, null);
        assertTrue(row.getBoolean("active"));
        assertEquals("Player", row.getString("lastName"));
        StartScreens.logOut();
        // A fresh Parse login with the shared password proves the sign-up set the placeholder's
        // password.
        assertEquals(id, ParseUser.logIn(email, TestSupport.PASSWORD).getObjectId());
    }

    // Reset the password by e-mail; the mail lands in the backend's outbox.
    @Test
    public void resetPasswordByEmail() {
        User user = TestSupport.newUser("Forgot");
        StartScreens.logOut();
        LoginActivity login = StartScreens.loginFromStart();
        StartScreens.type(login, R.id.email, user.email);
        forgotLink(login).performClick();
        // The toast confirms the request; the mail itself arrives asynchronously and is polled for
        // below.
        TestSupport.waitUntil("reset toast", () -> "Password reset email sent.".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil("reset mail", () -> !TestSupport.mailTo(user.email).isEmpty());
        // The reset mail's text carries a link to the backend's Parse server.
        assertTrue(TestSupport.mailTo(user.email).get(0).optString("text").contains("http://127.0.0.1:1337/parse/"));
    }

    // Checks: a blank address sends nothing; an unknown address is named as such.
    @Test
    public void resetPasswordNeedsAKnownAddress() {
        LoginActivity login = StartScreens.loginFromStart();
        // An address of spaces only counts as blank.
        StartScreens.type(login, R.id.email, "   ");
        forgotLink(login).performClick();
        // The blank check is made before any request, so the toast is read without waiting.
        assertEquals("Please enter an email address.", ShadowToast.getTextOfLatestToast());

        StartScreens.type(login, R.id.email, TestSupport.unique("nobody") + "@example.com");
        forgotLink(login).performClick();
        TestSupport.waitUntil("unknown address", () -> "Email address doesn't exist.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills all five sign-up fields with the shared test password, taps the button and agrees to
     * the privacy notice. Callers then wait for either a refusal toast or EventList.
     */
    private static void signUp(LoginActivity login, String email, String firstName, String lastName) {
        StartScreens.type(login, R.id.firstName, firstName);
        StartScreens.type(login, R.id.lastName, lastName);
        StartScreens.type(login, R.id.email, email);
        StartScreens.type(login, R.id.password, TestSupport.PASSWORD);
        StartScreens.type(login, R.id.passwordVerify, TestSupport.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View forgotLink(LoginActivity login) {
        // The link is found by its visible text in the window's view tree.
        return StartScreens.withText(login.getWindow().getDecorView(), "Forgot your password?");
    }
}
