/*
 * Exercises an event's placings screen, its export menu items and the soft score entry screen,
 * asserting on the rows shown, toasts, mails and backend rows. Placings state lives in static
 * fields of PlacingsContent, so setUp clears it, together with sticky bus events, before each test
 * creates a new organiser. Most tests build a played event through the fixtures, open its event
 * screen and wait for the expected number of placings rows before acting. The soft score tests
 * instead create an unstarted event with one configured score and two players. They then read
 * player rows and the placings tree to see what was stored.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** An event's placings: list and search, recalculation, e-mail and WER exports, player profile, soft scores. */
@RunWith(RobolectricTestRunner.class)
public class PlacingsJobsTest {

    private User user;

    @Before
    public void setUp() {
        // Sticky events outlive a test, so one left by the previous test could reach the new
        // screen.
        EventBus.getDefault().removeAllStickyEvents();
        // The last test's placings screen is never closed, so its rows would stand for this event's.
        PlacingsContent.clearData();
        // The filter and view flags are static as well; resetting them gives each test an
        // unfiltered view with viewingTeams true and viewingOverall false.
        PlacingsContent.filterString = null;
        PlacingsContent.viewingTeams = true;
        PlacingsContent.viewingOverall = false;
        user = TestSupport.newUser("Placer");
    }

    private static RecyclerView list(PlacingsFragment f) {
        return f.getView().findViewById(R.id.list);
    }

    // An ended event opens on its placings, winners first, searchable by name.
    @Test
    public void placingsShownAndSearched() {
        // Code 1, ended (true), no extra event fields, and four players.
        FullEvent event = playedEvent(TestSupport.unique("Placings "), 1, true, null, "Alice", "Bruno", "Carla", "Dmitri");
        PlacingsFragment f = placings(eventScreen(event.eventId));
        RecyclerView rv = rows(list(f), 4);
        // Row 0 carries the winner's W mark and row 3 the loser's L mark, so winners are listed
        // first.
        assertTrue(texts(row(rv, 0)).contains("|W|"));
        assertTrue(texts(row(rv, 3)).contains("|L|"));
        EditText search = f.getView().findViewById(R.id.placingsSearch);
        search.setText("carla");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The lowercase search still finds Carla; the count is polled because filtering may finish
        // after the editor action returns.
        TestSupport.waitUntil("one row", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(rv, 0)).contains("Carla Player"));
        f.getView().findViewById(R.id.cancelFilterButton).performClick();
        TestSupport.waitUntil("all rows", () -> rv.getAdapter().getItemCount() == 4);
    }

    // Rules: hidden placings come from the organiser's Cloud Code list; a team event shows
    // team placings and toggles to the players'.
    @Test
    public void hiddenAndTeamPlacings() {
        // The callback sets hidePlacings on the event, and the rows must still list both players.
        FullEvent hidden = playedEvent(TestSupport.unique("Hidden "), 1, true, d -> d.put("hidePlacings", true), "Alice", "Bruno");
        RecyclerView rv = rows(list(placings(eventScreen(hidden.eventId))), 2);
        assertTrue(texts(row(rv, 0)).contains("Alice Player"));

        FullEvent teams = playedEvent(TestSupport.unique("Teams "), 1, true, d -> d.put("teamEvent", true), "Ravens", "Wolves");
        PlacingsFragment f = placings(eventScreen(teams.eventId));
        RecyclerView teamRows = rows(list(f), 2);
        // Waits for a team name to appear before checking the first row.
        TestSupport.waitUntil("team rows", () -> texts(teamRows).contains("Ravens"));
        assertTrue(texts(row(teamRows, 0)).contains("Ravens"));
        Button toggle = f.getView().findViewById(R.id.swapToPodsButton);
        assertEquals("Hide Teams", toggle.getText().toString());
        toggle.performClick();
        // In player view this team event shows only the empty message, and the button text
        // switches to "Show Teams".
        TestSupport.waitUntil("player view", () -> texts(teamRows).contains("No results found."));
        assertEquals("Show Teams", toggle.getText().toString());
    }

    // "Refresh Placings" recalculates them from the games.
    @Test
    public void placingsRecalculated() {
        FullEvent event = playedEvent(TestSupport.unique("Recalc "), 1, true, null, "Alice", "Bruno");
        PlacingsFragment f = placings(eventScreen(event.eventId));
        RecyclerView rv = rows(list(f), 2);
        // Before the recalculation, the first row shows 20 points.
        TestSupport.waitUntil("20 points", () -> texts(row(rv, 0)).contains("20.0"));
        JSONObject pairing = where("Pairing", "event", pointer("Event", event.parseSelf.getObjectId())).optJSONObject(0);
        // The pairing stores one game for each side; which one is Alice's depends on who was
        // placed as player1, and isPlayer1 works that out.
        String aliceGame = pairing.optJSONObject(isPlayer1(pairing, "Alice") ? "player1Game" : "player2Game").optString("objectId");
        // The game is edited directly in the backend, and the test then expects the refresh item
        // to bring 33.0 into the first row.
        update("Game", aliceGame, json("gamePoints", 33));
        f.onOptionsItemSelected(menuItem(f, R.id.refreshPlacings));
        TestSupport.waitUntil("recalculated", () -> texts(row(rv, 0)).contains("33.0"));
    }

    private static boolean isPlayer1(JSONObject pairing, String firstName) {
        // Follows player1 to its Player row, then to its user row, and compares first names.
        JSONObject player = row("Player", pairing.optJSONObject("player1").optString("objectId"));
        return row("_User", player.optJSONObject("user").optString("objectId")).optString("firstName").equals(firstName);
    }

    // "Email Placings to Me" mails the results to the organiser.
    @Test
    public void placingsEmailed() {
        FullEvent event = playedEvent(TestSupport.unique("Mailed "), 1, true, null, "Alice", "Bruno");
        PlacingsFragment f = placings(eventScreen(event.eventId));
        rows(list(f), 2);
        f.onOptionsItemSelected(menuItem(f, R.id.exportPlacings));
        toast("Placings email sent.");
        // Polls the organiser's mailbox for the results subject.
        TestSupport.waitUntil("results mail", () -> subjects(user.email).contains("Results of " + event.eventName));
    }

    /** The WER mails of the event to the address: [file mails, link mails]. */
    private static int[] werMails(String address, String eventName) {
        // Counts matching mails by kind: index 0 for mails with attachments (the file) and index 1
        // for those without (the link).
        int[] n = new int[2];
        for (JSONObject mail : TestSupport.mailTo(address)) {
            if (mail.optString("subject").equals("WER file for " + eventName)) {
                n[mail.has("attachments") ? 0 : 1]++;
            }
        }
        return n;
    }

    // A code-5 event exports its WER file and sends the WER upload link to a typed address.
    @Test
    public void werFileAndLinkSent() {
        FullEvent event = playedEvent(TestSupport.unique("Magic "), 5, true, null, "Alice", "Bruno");
        // A WER header on the event makes the link menu item available; werRules shows the item
        // missing without one.
        update("Event", event.parseSelf.getObjectId(), json("wer_header", "store-7"));
        PlacingsFragment f = placings(eventScreen(event.eventId));
        rows(list(f), 2);
        f.onOptionsItemSelected(menuItem(f, R.id.exportWERFile));
        Dialog ask = dialog("Enter your Email:");
        // The address prompt comes filled in with the organiser's e-mail.
        assertEquals(user.email, field(ask).getText().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        toast("Email sent.");
        TestSupport.waitUntil("WER file", () -> werMails(user.email, event.eventName)[0] == 1);

        String other = TestSupport.unique("wer") + "@example.com";
        f.onOptionsItemSelected(menuItem(f, R.id.sendWERLink));
        ask = dialog("Enter your Email:");
        field(ask).setText(other);
        // Resetting the toasts stops the earlier "Email sent." toast from satisfying the check
        // made after the link is sent.
        org.robolectric.shadows.ShadowToast.reset();
        press(ask, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("WER link", () -> werMails(other, event.eventName)[1] == 1);
        toast("Email sent.");
    }

    // Rules: no WER export before the event ends, an empty address sends nothing, and
    // without a WER header there is no link item.
    @Test
    public void werRules() {
        // Code 5, not ended (false), and no WER header yet.
        FullEvent event = playedEvent(TestSupport.unique("Unended "), 5, false, null, "Alice", "Bruno");
        EventActivity screen = eventScreen(event.eventId);
        drawer(screen, R.id.nav_Placings);
        PlacingsFragment f = placings(screen);
        rows(list(f), 2);
        // Building a fresh options menu shows that the link item is absent while the event has no
        // header.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(f.getContext());
        f.onCreateOptionsMenu(menu, new android.view.MenuInflater(f.getContext()));
        assertNull(menu.findItem(R.id.sendWERLink));
        f.onOptionsItemSelected(menuItem(f, R.id.exportWERFile));
        toast("You must end the event before you can export your results.");

        // After the header is added, opening placings again through the drawer gives a new
        // fragment that sees it.
        update("Event", event.parseSelf.getObjectId(), json("wer_header", "store-7"));
        drawer(screen, R.id.nav_Placings);
        // Waits for the fragment instance to change, so the next menu call reaches the reloaded
        // screen.
        TestSupport.waitUntil("placings reloaded", () -> placings(screen) != f);
        PlacingsFragment f2 = placings(screen);
        f2.onOptionsItemSelected(menuItem(f2, R.id.sendWERLink));
        Dialog ask = dialog("Enter your Email:");
        field(ask).setText("");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // With no mail expected there is nothing to poll for, so the test waits a fixed time and
        // then expects zero link mails.
        TestSupport.settle(800);
        assertEquals(0, werMails(user.email, event.eventName)[1]);
    }

    // Tapping a placings row opens that player's profile with their pairings.
    @Test
    public void playerProfileFromPlacingsRow() {
        FullEvent event = playedEvent(TestSupport.unique("Profiles "), 1, true, null, "Alice", "Bruno");
        EventActivity screen = eventScreen(event.eventId);
        RecyclerView rv = rows(list(placings(screen)), 2);
        rowShowing(rv, "Bruno Player").performClick();
        // The profile fragment is looked up by its tag, "tag".
        PlayerProfile profile = tagged(screen, "tag", PlayerProfile.class);
        RecyclerView pairings = profile.getView().findViewById(R.id.pairingsList);
        String shown = texts(rowShowing(pairings, "Bruno Player"));
        assertTrue(shown, shown.contains("Alice Player"));
        // Exactly one pairing is listed, Bruno against Alice.
        assertEquals(1, pairings.getAdapter().getItemCount());
    }

    /** A not yet started event with the soft score "Painting" (x2, max 10, counts overall). */
    private FullEvent softScoreEvent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Soft "), 1, 3, d -> {
            ArrayList<BCPSoftScoreCreationModel> scores = new ArrayList<>();
            // Following the description above, 2 is the multiplier and 10 the maximum.
            scores.add(new BCPSoftScoreCreationModel(2, "Painting", TestSupport.unique("score-"), true, 10, false));
            d.put("softScores", scores);
        });
        TestSupport.newPlayer(event, "Alice", true);
        TestSupport.newPlayer(event, "Bruno", true);
        return event;
    }

    private static RecyclerView softScores(EventActivity screen) {
        drawer(screen, R.id.nav_SoftScores);
        // Waits for both players' rows on the entry screen.
        return rows(content(screen, SoftScoreEntryFragment.class).getView().findViewById(R.id.list), 2);
    }

    private static JSONArray storedScores(String playerObjectId) {
        return row("Player", playerObjectId).optJSONArray("softScores");
    }

    // A soft score typed for a player is saved and counted into the placings.
    @Test
    public void softScoresEntered() {
        FullEvent event = softScoreEvent();
        EventActivity screen = eventScreen(event.eventId);
        RecyclerView rv = softScores(screen);
        View alice = rowShowing(rv, "Alice Player");
        ((EditText) alice.findViewById(R.id.scoreValue)).setText("7");
        String aliceId = playerId(event, "Alice");
        // Typing the value alone is enough to save it; the test polls the player's first stored
        // soft score until it reads 7.
        TestSupport.waitUntil("score saved", () -> storedScores(aliceId) != null && storedScores(aliceId).optJSONObject(0).optInt("value") == 7);
        TestSupport.waitUntil("counted", () -> {
            // Alice's node in the placings tree holds the weighted total: 7 x 2 = 14.
            Object node = tree("BCPPlacings/" + event.eventId + "/" + aliceId);
            return node != null && ((JSONObject) node).optInt("softScores") == 14;
        });
    }

    // Rules: a score above the maximum is stored as the maximum, "+" stops there, and an
    // event without soft scores has no entry screen.
    @Test
    public void softScoreLimits() {
        FullEvent event = softScoreEvent();
        EventActivity screen = eventScreen(event.eventId);
        RecyclerView rv = softScores(screen);
        View bruno = rowShowing(rv, "Bruno Player");
        ((EditText) bruno.findViewById(R.id.scoreValue)).setText("12");
        // 12 is above the maximum of 10, so the screen warns and stores 10.
        toast("The score can't be higher than the maximum.");
        String brunoId = playerId(event, "Bruno");
        TestSupport.waitUntil("max saved", () -> storedScores(brunoId) != null && storedScores(brunoId).optJSONObject(0).optInt("value") == 10);
        ((EditText) bruno.findViewById(R.id.scoreValue)).setText("10");
        // With the value already at 10, plus is refused instead of going to 11.
        bruno.findViewById(R.id.plusButton).performClick();
        toast("Sorry, that score is already at its maximum.");

        FullEvent plain = TestSupport.newEvent(TestSupport.unique("Plain "), 1, 3, null);
        EventActivity other = eventScreen(plain.eventId);
        RosterFixtures.roster(other);
        drawer(other, R.id.nav_SoftScores);
        toast("You do not have soft scores set up for this event.");
        // After the refusal, the content frame holds no entry screen.
        assertFalse(other.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SoftScoreEntryFragment);
    }

    private static String playerId(FullEvent event, String firstName) {
        // Player rows are fetched by event only, so each one is matched through its user's first
        // name.
        JSONArray players = where("Player", "event", pointer("Event", event.parseSelf.getObjectId()));
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            String first = row("_User", p.optJSONObject("user").optString("objectId")).optString("firstName");
            seen.add(first);
            if (first.equals(firstName)) {
                return p.optString("objectId");
            }
        }
        // The failure message lists the first names seen, showing which players the event does
        // have.
        throw new AssertionError(firstName + " not in " + seen);
    }
}
