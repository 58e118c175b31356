/*
 * Exercises the league-token screens under Robolectric against the backend: rows of BCPLeague and
 * BCPLeagueToken are seeded or read through the fixtures' master-key helpers, then the drawer's
 * token list, the event picker and the placings submit screen are driven by tapping rows found by
 * their visible text. The stored rows are then read back to confirm what the UI wrote. setUp
 * clears sticky EventBus events and the static TokenContent.selectedToken and makes a new user, so
 * no state from an earlier test steers the next.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/** Leagues and my league tokens and submitting an event's results to a league. */
@RunWith(RobolectricTestRunner.class)
public class LeagueJobsTest {

    /**
     * This league is never created here. leagueId looks it up by name, so a BCPLeague row with
     * exactly this name must already exist, and the tests expect it to be shown in the drawer's
     * list.
     */
    private static final String LEAGUE = "Local 40k League";
    /**
     * The user made in setUp. issuedToken and myTokens use its objectId, and issuedToken also uses
     * its e-mail.
     */
    private User user;

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        // selectedToken is static, so a token picked in one test would otherwise still be set in
        // the next.
        TokenContent.selectedToken = null;
        user = TestSupport.newUser("Leaguer");
    }

    private static String leagueId(String name) {
        // Takes the first league with the name. An empty result makes optJSONObject(0) return
        // null, so an unknown name fails here with a NullPointerException.
        return where("BCPLeague", "name", name).optJSONObject(0).optString("objectId");
    }

    /** A token the league issued to me (status pending until the league activates it). */
    private String issuedToken(String leagueId, String code, FullEvent event, String status) {
        // json takes alternating keys and values, so the row gets league and user pointers, the
        // code, the given status, valid=true and the user's e-mail.
        JSONObject fields = json("league", pointer("BCPLeague", leagueId), "user", pointer("_User", user.parseSelf.getObjectId()),
                "code", code, "status", status, "valid", true, "email", user.email);
        // With a null event the token stays unattached, which attachUnusedTokenToEvent needs.
        if (event != null) {
            try {
                fields.put("event", pointer("Event", event.parseSelf.getObjectId()));
            } catch (Exception e) {
                // JSONObject.put declares a checked JSONException, so it is rethrown unchecked and
                // fails the test.
                throw new AssertionError(e);
            }
        }
        // create returns the objectId of the new row.
        return create("BCPLeagueToken", fields);
    }

    private static JSONArray myTokens(User user) {
        return where("BCPLeagueToken", "user", pointer("_User", user.parseSelf.getObjectId()));
    }

    private static RecyclerView tokenList(EventList home) {
        // Picks the tokens item in the drawer, then waits until TokenFragment fills the content
        // area.
        drawer(home, R.id.nav_tokens);
        return content(home, TokenFragment.class).getView().findViewById(R.id.tokenList);
    }

    /** The "new token" row right under the league's header. */
    private static View newRowOf(RecyclerView list, String league) {
        // Waits for the league's header row, then takes the next adapter position, so the "new"
        // row must come directly after its header.
        TestSupport.waitUntil("league " + league, () -> rowWith(list, league) >= 0);
        return row(list, rowWith(list, league) + 1);
    }

    // The drawer's league tokens list the active public leagues with my tokens under them.
    @Test
    public void leaguesAndMyTokensListed() {
        // Game code 1 is the code these tests give to events of the league's system; events of
        // code 2 are the ones that must not match.
        FullEvent event = TestSupport.newEvent(TestSupport.unique("League Night "), 1, 3, null);
        // The code is the first six characters of the unique value, upper-cased, so unique must
        // return at least six characters.
        String code = TestSupport.unique("T").substring(0, 6).toUpperCase();
        issuedToken(leagueId(LEAGUE), code, event, "active");
        RecyclerView list = tokenList(eventList());
        String header = texts(rowShowing(list, LEAGUE));
        assertTrue(header, header.contains("Warhammer 40k"));
        String token = texts(rowShowing(list, code));
        assertTrue(token, token.contains(event.eventName) && token.contains("active"));
        // The token's row index must be greater than the header's, which means tokens are listed
        // under their league.
        assertTrue(rowWith(list, code) > rowWith(list, LEAGUE));
    }

    // A league's "new" row, then one of my events of its game system, makes a pending token
    // for that event.
    @Test
    public void newTokenForMyEvent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Token Cup "), 1, 3, null);
        // This event of code 2 is a decoy: only the code 1 event may be offered, so the picker
        // must end up with exactly one row.
        TestSupport.newEvent(TestSupport.unique("Other System "), 2, 3, null);
        EventList home = eventList();
        RecyclerView list = tokenList(home);
        newRowOf(list, LEAGUE).performClick();
        LeagueEventFragment picker = tagged(home, "Event Selection Fragment", LeagueEventFragment.class);
        RecyclerView events = picker.getView().findViewById(R.id.leagueEventList);
        // rows waits until at least one row is present; the next line then checks that there is no
        // second row.
        rows(events, 1);
        assertEquals(1, events.getAdapter().getItemCount());
        rowShowing(events, event.eventName).performClick();
        // The token is written asynchronously, so the test polls the backend until the user owns
        // exactly one token.
        TestSupport.waitUntil("token made", () -> myTokens(user).length() == 1);
        JSONObject token = myTokens(user).optJSONObject(0);
        assertEquals("pending", token.optString("status"));
        assertEquals(6, token.optString("code").length());
        assertEquals(event.parseSelf.getObjectId(), token.optJSONObject("event").optString("objectId"));
        // The token list that is still open must pick up the new token and show its event.
        assertTrue(texts(rowShowing(list, token.optString("code"))).contains(event.eventName));
    }

    // Rule: without an event of the league's game system there is nothing to pick.
    @Test
    public void noEventOfLeagueSystem() {
        TestSupport.newEvent(TestSupport.unique("Wrong System "), 2, 3, null);
        EventList home = eventList();
        newRowOf(tokenList(home), LEAGUE).performClick();
        // The positive button dismisses the "no events" alert; the picker fragment must then go
        // away by itself.
        press(dialog("No events found for that game system."), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("picker closed", () -> home.getSupportFragmentManager().findFragmentByTag("Event Selection Fragment") == null);
        assertEquals(0, myTokens(user).length());
    }

    // An unused token of mine is attached to one of my events.
    @Test
    public void attachUnusedTokenToEvent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Attach Open "), 1, 3, null);
        String code = TestSupport.unique("U").substring(0, 6).toUpperCase();
        // A pending token with no event, so it counts as unused.
        String tokenId = issuedToken(leagueId(LEAGUE), code, null, "pending");
        EventList home = eventList();
        RecyclerView list = tokenList(home);
        // Tapping an existing token's row opens the same event picker that the "new" row opens.
        rowShowing(list, code).performClick();
        LeagueEventFragment picker = tagged(home, "Event Selection Fragment", LeagueEventFragment.class);
        rowShowing(picker.getView().findViewById(R.id.leagueEventList), event.eventName).performClick();
        // Polls the token row until the picker's choice has been saved as its event pointer.
        TestSupport.waitUntil("attached", () -> row("BCPLeagueToken", tokenId).has("event"));
        assertEquals(event.parseSelf.getObjectId(), row("BCPLeagueToken", tokenId).optJSONObject("event").optString("objectId"));
        TestSupport.waitUntil("event shown", () -> texts(rowShowing(list, code)).contains(event.eventName));
    }

    /**
     * Waits for the placings list to hold two rows (playedEvent's two players), calls
     * onOptionsItemSelected directly with the submitPlacings item built by menuItem, then waits
     * for the dialog fragment tagged "League Selection".
     */
    private static LeagueSubmitFragment submitScreen(EventActivity screen) {
        PlacingsFragment placings = placings(screen);
        rows(placings.getView().findViewById(R.id.list), 2);
        placings.onOptionsItemSelected(menuItem(placings, R.id.submitPlacings));
        return tagged(screen, "League Selection", LeagueSubmitFragment.class);
    }

    // After the event ended, my active token for it is submitted to its league.
    @Test
    public void resultsSubmittedToLeague() {
        // One round in which Alice beats Bruno 20-5; the event is then ended, because end is true.
        FullEvent event = playedEvent(TestSupport.unique("League Final "), 1, true, null, "Alice", "Bruno");
        TestSupport.Box<String> made = new TestSupport.Box<>();
        // The token is made through the app's own call, so it starts as the app creates it; its id
        // is read back from the backend below.
        BCPLeagueToken.createNewTokenWithLeagueId(leagueId(LEAGUE), event.parseSelf.getObjectId(), made::set);
        made.get("token");
        // The user is new in setUp, so the first of their tokens is the one just made.
        String tokenId = myTokens(user).optJSONObject(0).optString("objectId");
        // The league activates the token (its own service; test code only).
        update("BCPLeagueToken", tokenId, json("status", "active"));

        LeagueSubmitFragment submit = submitScreen(eventScreen(event.eventId));
        RecyclerView tokens = submit.getView().findViewById(R.id.list);
        rowShowing(tokens, LEAGUE).performClick();
        press(dialog("Submit to " + LEAGUE + "?"), DialogInterface.BUTTON_POSITIVE);
        toast("Token submitted successfully.");
        // After the toast, the token is marked used and exactly one BCPLeagueSubmission points at
        // it.
        assertEquals("used", row("BCPLeagueToken", tokenId).optString("status"));
        assertEquals(1, where("BCPLeagueSubmission", "token", pointer("BCPLeagueToken", tokenId)).length());
    }

    /** Types a code into "Enter your Token:" and submits it. */
    private static void enterToken(LeagueSubmitFragment submit, String code) {
        // Opens the code dialog, fills its first EditText and presses the positive button. Callers
        // then wait for the toast that names the outcome.
        submit.getView().findViewById(R.id.btnEnterToken).performClick();
        Dialog ask = dialog("Enter your Token:");
        field(ask).setText(code);
        press(ask, DialogInterface.BUTTON_POSITIVE);
    }

    // Rules: results go to a league only after the event ended, with a code that
    // exists, of a token that is active and of the event's game system.
    @Test
    public void leagueSubmissionRules() {
        // With end false, playedEvent only updates the placings, so the event is still running.
        FullEvent running = playedEvent(TestSupport.unique("Still Running "), 1, false, null, "Alice", "Bruno");
        EventActivity runningScreen = eventScreen(running.eventId);
        drawer(runningScreen, R.id.nav_Placings);
        PlacingsFragment placings = placings(runningScreen);
        placings.onOptionsItemSelected(menuItem(placings, R.id.submitPlacings));
        toast("You must end this event before you can submit the results.");

        FullEvent event = playedEvent(TestSupport.unique("Ended Cup "), 1, true, null, "Alice", "Bruno");
        String pendingCode = TestSupport.unique("P").substring(0, 6).toUpperCase();
        String pendingId = issuedToken(leagueId(LEAGUE), pendingCode, event, "pending");
        // A second league, active but not public, whose game system is the entry at index 2 of
        // ALL_GAME_SYSTEMS. The test expects it not to match the event.
        String otherLeague = create("BCPLeague", json("name", TestSupport.unique("Iron League "), "active", true, "public", false,
                "gameSystem", pointer("BCPGameSystem", BCPGameSystem.ALL_GAME_SYSTEMS.get(2).parseSelf.getObjectId())));
        String otherCode = TestSupport.unique("O").substring(0, 6).toUpperCase();
        String otherId = issuedToken(otherLeague, otherCode, null, "active");

        LeagueSubmitFragment submit = submitScreen(eventScreen(event.eventId));
        // An empty list cannot be waited for with rows(), so the test gives the list a fixed time
        // to load before checking that nothing is offered.
        TestSupport.settle(500);
        // A pending token is not offered.
        assertEquals(0, ((RecyclerView) submit.getView().findViewById(R.id.list)).getAdapter().getItemCount());
        // The codes are tried in turn on the same screen: blank, unknown, pending, then the other
        // league's code. Each must be refused with its own toast.
        enterToken(submit, "");
        toast("You must enter a token code.");
        enterToken(submit, "NOSUCH");
        toast("No tokens found.");
        enterToken(submit, pendingCode);
        toast("This token is not active.");
        assertEquals("pending", row("BCPLeagueToken", pendingId).optString("status"));
        enterToken(submit, otherCode);
        toast("Game System of token does not match event");
        // Once refused, the other league's token is still unattached, and the event has no
        // submission at all.
        assertFalse(row("BCPLeagueToken", otherId).has("event"));
        assertEquals(0, where("BCPLeagueSubmission", "event", pointer("Event", event.parseSelf.getObjectId())).length());
    }
}
