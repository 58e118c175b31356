/*
 * Drives the standard pairing screen under Robolectric. It covers starting an event, failed
 * starts, search and filters, next rounds, ending, notifications, printing, the round timer, top
 * cut and per-pairing actions such as results, swaps and table changes. Each test builds an event
 * with the RoundFixtures helpers and often starts it and scores pairings directly. It then opens
 * EventActivity and works PairingFragment through clicks, menu items and `pick`, answering prompts
 * in the order the screen raises them. Results are checked on screen through the shared static
 * PairingsContent lists and in stored data through `eventRow`, `treePairings`, `tree` and
 * `roundPairings`, and asynchronous work is awaited with `waitUntil`.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RoundFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** Jobs of running rounds on the standard pairing screen (PairingFragment). */
@RunWith(RobolectricTestRunner.class)
public class RoundsTest {

    /**
     * Runs before each test. Sticky EventBus events outlive a test in the same process, so they
     * are dropped here to keep one test's posted state from reaching the next screen. A fresh
     * organizer user is then created.
     */
    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Organizer");
    }

    // Round 0 "Start Tournament" pairs the checked-in players and offers notify and timer.
    @Test
    public void startTournamentPairsCheckedInPlayers() {
        FullEvent event = eventWithPlayers("Start", 1, 3, 4);
        // Added with false, unlike the fixture's players; the loop at the end checks that this
        // player is in no round-1 pairing.
        Player late = TestSupport.newPlayer(event, TestSupport.unique("Late"), false);
        EventActivity activity = open(event);
        PairingFragment screen = pairings(activity, PairingFragment.class);
        // Rule: no timer for round 0
        screen.getView().findViewById(R.id.editTimerButton).performClick();
        // The refusal is only a toast, and the Start Tournament button is still offered for round
        // 0.
        assertEquals("You can't set up a timer for round 0.", ShadowToast.getTextOfLatestToast());
        Button next = screen.getView().findViewById(R.id.btnNextRound);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Start Tournament", next.getText().toString());

        // The three prompts come in this order. Answering 1 to the timer prompt opens no
        // TimerOptionsFragment, unlike answering 0 in nextRoundOnlyAfterAllScored.
        next.performClick();
        pick("Start this Event?", 0);
        pick("Would you like to notify the players that this round is live?", 1);
        pick("Would you like to set a timer for this round?", 1);

        // The list fills asynchronously, so its size is awaited before the round label and the
        // stored event row are read.
        TestSupport.waitUntil("round 1 listed", () -> PairingsContent.PAIRINGS.size() == 2);
        assertEquals("Round #1", ((TextView) screen.getView().findViewById(R.id.roundNumber)).getText().toString());
        JSONObject row = eventRow(event);
        assertTrue(row.optBoolean("started"));
        assertEquals(1, row.optInt("currentRound"));
        List<JSONObject> round1 = treePairings(event, 1);
        assertEquals(2, round1.size());
        // Compares first names only, so it relies on the unique first name given to the late
        // player.
        for (JSONObject p : round1) {
            assertFalse(p.optString("player1FirstName").equals(late.firstName) || p.optString("player2FirstName").equals(late.firstName));
        }
    }

    // A failed first-round pairing call closes the progress dialog and leaves the event unstarted.
    @Test
    public void startWithTooFewCheckedInPlayersLeavesEventUnstarted() {
        // With only one player there is nothing to pair, so the first-round pairing call fails.
        FullEvent event = eventWithPlayers("Few", 1, 3, 1);
        EventActivity activity = open(event);
        PairingFragment screen = pairings(activity, PairingFragment.class);
        screen.getView().findViewById(R.id.btnNextRound).performClick();
        pick("Start this Event?", 0);
        // The progress dialog closing is the signal that the failed call has returned. After it,
        // `started` must still be false and round 1 must have no pairings.
        TestSupport.waitUntil("progress closed", () -> !screen.progress.isShowing());
        assertFalse(eventRow(event).optBoolean("started"));
        assertTrue(treePairings(event, 1).isEmpty());
    }

    // The current round's pairings, searched by name and with finished ones hidden.
    @Test
    public void pairingsByRoundSearchAndHideFinished() {
        FullEvent event = eventWithPlayers("List", 1, 3, 4);
        start(event);
        List<Pairing> round1 = roundPairings(event, 1);
        // Only the first pairing is scored, so the unfinished-only filter below must leave exactly
        // the second one.
        score(round1.get(0));
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        TestSupport.waitUntil("two pairings", () -> PairingsContent.PAIRINGS.size() == 2);

        String name = round1.get(1).player2.firstName;
        TextView search = screen.getView().findViewById(R.id.pairingsSearch);
        // Upper-casing the name shows that the match ignores case. The search is fired through the
        // editor's search action.
        search.setText(name.toUpperCase());
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, PairingsContent.PAIRINGS.size());
        assertTrue(((TextView) row(screen, 0).findViewById(R.id.player2)).getText().toString().startsWith(name));
        // Cancelling the filter brings back both pairings.
        screen.getView().findViewById(R.id.cancelFilterButton).performClick();
        assertEquals(2, PairingsContent.PAIRINGS.size());

        // Menu handlers are called directly with items looked up from the activity's menu.
        screen.onOptionsItemSelected(menuItem(activity, R.id.showUnfinishedOnly));
        assertEquals(1, PairingsContent.PAIRINGS.size());
        assertFalse(PairingsContent.PAIRINGS.get(0).isDone);
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.gameIncomplete).getVisibility());
        screen.onOptionsItemSelected(menuItem(activity, R.id.showAllPairings));
        assertEquals(2, PairingsContent.PAIRINGS.size());

        // Round 2 has not been paired, so this button only shows a toast.
        screen.getView().findViewById(R.id.nextRoundPairingsButton).performClick();
        assertEquals("Next round is not ready yet.", ShadowToast.getTextOfLatestToast());

        // The round is reset from elsewhere: its pairings leave the open list.
        TestSupport.Box<String> reset = new TestSupport.Box<>();
        AmazonUtil.resetLambdaRound(event, 0, activity, new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                reset.set(s, e);
            }
        });
        // Waits for the callback's result before watching the lists. Both the full and the
        // filtered list must empty, showing the screen reacts to a reset it did not start.
        reset.get("round reset");
        TestSupport.waitUntil("pairings gone", () -> PairingsContent.ALL_PAIRINGS.isEmpty() && PairingsContent.PAIRINGS.isEmpty());
    }

    // "Next Round" appears only once every pairing is scored and pairs round 2.
    @Test
    public void nextRoundOnlyAfterAllScored() {
        FullEvent event = eventWithPlayers("Next", 1, 3, 4);
        start(event);
        List<Pairing> round1 = roundPairings(event, 1);
        score(round1.get(0));
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        Button next = screen.getView().findViewById(R.id.btnNextRound);
        // With one of the two pairings scored, the button stays hidden.
        assertEquals(View.GONE, next.getVisibility());

        score(round1.get(1));
        // The last pairing is scored outside the screen, and the button must appear without
        // reopening it.
        TestSupport.waitUntil("Next Round offered", () -> next.getVisibility() == View.VISIBLE);
        assertEquals("Next Round", next.getText().toString());
        next.performClick();
        pick("Move to the next round?", 0);
        pick("Would you like to notify the players that this round is live?", 1);
        pick("Would you like to set a timer for this round?", 0);
        // Answering 0 to the timer prompt opens TimerOptionsFragment, which this waits for before
        // the round label is read.
        dialog(activity, TimerOptionsFragment.class);

        assertEquals("Round #2", ((TextView) screen.getView().findViewById(R.id.roundNumber)).getText().toString());
        // The wait also requires the first entry to belong to round 2, so leftover round-1 entries
        // cannot satisfy the size check.
        TestSupport.waitUntil("round 2 listed", () -> PairingsContent.PAIRINGS.size() == 2
                && PairingsContent.PAIRINGS.get(0).roundNumber == 2);
        assertEquals(2, eventRow(event).optInt("currentRound"));
    }

    // In the last round, "End Tournament" ends the event once all is scored and shows placings.
    @Test
    public void endTournamentShowsPlacings() {
        FullEvent event = eventWithPlayers("End", 1, 1, 2);
        start(event);
        scoreRound(event, 1);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        Button end = screen.getView().findViewById(R.id.btnNextRound);
        // Round 1 is the event's last round here, so once it is scored the button reads End
        // Tournament rather than Next Round.
        TestSupport.waitUntil("End Tournament offered", () -> end.getVisibility() == View.VISIBLE);
        assertEquals("End Tournament", end.getText().toString());
        end.performClick();
        pick("End this Event?", 0);
        // Confirming navigates to PlacingsFragment, and the stored event row is marked ended.
        screen(activity, PlacingsFragment.class);
        assertTrue(eventRow(event).optBoolean("ended"));
    }

    // The menu's "Notify Players" mails every paired player their table.
    @Test
    public void notifyPlayersMailsTheirTables() {
        FullEvent event = eventWithPlayers("Notify", 1, 3, 2);
        start(event);
        Pairing pairing = roundPairings(event, 1).get(0);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        screen.onOptionsItemSelected(menuItem(activity, R.id.sendPairingsNotification));
        // Each of the pairing's two players is polled until a mail reaches their address. The
        // first mail's text must then name "Table" with the pairing's table number.
        for (Player p : new Player[]{pairing.player1, pairing.player2}) {
            TestSupport.waitUntil("mail to " + p.email, () -> !TestSupport.mailTo(p.email).isEmpty());
            assertTrue(TestSupport.mailTo(p.email).get(0).optString("text").contains("Table " + pairing.table));
        }
    }

    /** Records what the app hands to the printer: the HTML of its web views and the print jobs. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the recording outlives each shadow instance. Because it also outlives each
         * test, the printing test clears it before use.
         */
        static final List<String> html = new ArrayList<>();

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Records the HTML, then passes it on to the normal shadow behaviour so the page still
            // loads.
            html.add(data);
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * Stands in for PrintManager.print: only the job name is kept, no job is run, and null is
     * returned in place of a PrintJob.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }

    // The menu prints the round's pairings and its pairing slips.
    @Test
    @Config(shadows = {RecordingWebView.class, RecordingPrintManager.class})
    public void printPairingsAndSlips() {
        FullEvent event = eventWithPlayers("Print", 1, 3, 2);
        start(event);
        Pairing pairing = roundPairings(event, 1).get(0);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        // Both recordings are cleared right before printing. That makes HTML index 0 the pairings
        // list and index 1 the slips, in the order the two menu items are used.
        RecordingWebView.html.clear();
        RecordingPrintManager.jobs.clear();
        screen.onOptionsItemSelected(menuItem(activity, R.id.printPairings));
        // Waiting for the first job before asking for slips keeps the two HTML pages in that
        // order.
        TestSupport.waitUntil("pairings printed", () -> RecordingPrintManager.jobs.size() == 1);
        screen.onOptionsItemSelected(menuItem(activity, R.id.printPairingsSlip));
        TestSupport.waitUntil("slips printed", () -> RecordingPrintManager.jobs.size() == 2);
        String list = RecordingWebView.html.get(0);
        String slips = RecordingWebView.html.get(1);
        assertTrue(list, list.contains("Round 1") && list.contains(pairing.player1.getFullName()) && list.contains(pairing.player2.getFullName()));
        // The list page must have no slip markup, while the slips page must have it together with
        // the pairing's table.
        assertFalse(list.contains("class='slip'"));
        assertTrue(slips, slips.contains("class='slip'") && slips.contains("Table " + pairing.table));
    }

    // The timer starts now for a length in minutes, counts down, pauses and resumes.
    @Test
    public void timerStartNowPauseResume() {
        FullEvent event = eventWithPlayers("Timer", 1, 3, 2);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        screen.getView().findViewById(R.id.editTimerButton).performClick();
        TimerOptionsFragment timer = dialog(activity, TimerOptionsFragment.class);
        timer.getView().findViewById(R.id.startNowButton).performClick();
        // Start Now without a length and Schedule without times are both refused with toasts
        // before anything is stored.
        assertEquals("You must enter a timer length.", ShadowToast.getTextOfLatestToast());
        timer.getView().findViewById(R.id.scheduleTimerButton).performClick();
        assertEquals("You must enter both start and end times.", ShadowToast.getTextOfLatestToast());
        ((EditText) timer.getView().findViewById(R.id.timerLength)).setText("45");
        timer.getView().findViewById(R.id.startNowButton).performClick();
        TestSupport.waitUntil("timer set", () -> "Timer set.".equals(ShadowToast.getTextOfLatestToast()));
        // The timer is stored under the event id and round number 1.
        String path = "BCPEventTimers/" + event.eventId + "/1";
        TestSupport.waitUntil("timer in the tree", () -> tree(path) != null);
        // The 45-minute length is stored in seconds: 45 × 60 = 2700.
        assertEquals(2700, ((JSONObject) tree(path)).optInt("timerLength"));
        TextView countdown = screen.getView().findViewById(R.id.pairingsCountdownTimer);
        // Only the prefix is matched, so the wait holds while the countdown ticks.
        TestSupport.waitUntil("countdown", () -> countdown.getText().toString().startsWith("Time Left: 00:4"));

        // The same button toggles: the first click pauses, the second resumes.
        View pause = screen.getView().findViewById(R.id.pauseTimerButton);
        pause.performClick();
        TestSupport.waitUntil("paused", () -> "Timer paused.".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil("paused in the tree", () -> ((JSONObject) tree(path)).optBoolean("timerPaused"));
        // Pausing must show in three places: the toast, the stored timer and the screen's shared
        // state.
        TestSupport.waitUntil("paused on screen", () -> PairingsContent.currentTimerPaused);
        pause.performClick();
        TestSupport.waitUntil("resumed", () -> "Timer resumed.".equals(ShadowToast.getTextOfLatestToast()));
        // A default of true means a missing flag keeps the wait going, so only an explicit false
        // counts as running.
        TestSupport.waitUntil("running in the tree", () -> !((JSONObject) tree(path)).optBoolean("timerPaused", true));
    }

    // Top cut of two players pairs them in a new round of pod 1.
    @Test
    public void topCutPairsTheBestPlayers() {
        FullEvent event = eventWithPlayers("Cut", 1, 3, 4);
        start(event);
        scoreRound(event, 1);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        screen.onOptionsItemSelected(menuItem(activity, R.id.topCut));
        TopCutSettingsFragment cut = dialog(activity, TopCutSettingsFragment.class);
        // Cutting by wins with no value entered is refused. The test then switches to cutting by
        // player count.
        cut.switchNumberWins.setChecked(true);
        cut.topCutButton.performClick();
        assertEquals("You must enter a value for wins cut.", ShadowToast.getTextOfLatestToast());
        cut.switchNumberWins.setChecked(false);
        cut.switchPlayerCount.setChecked(true);
        // Tapping the count opens a chooser whose first choice fills in 2.
        cut.txtPlayerCount.performClick();
        pick("Title", 0);
        assertEquals("2", cut.txtPlayerCount.getText().toString());
        cut.topCutButton.performClick();
        // The settings dialog is removed once the cut is made.
        TestSupport.waitUntil("cut dismissed", () -> !cut.isAdded());
        TestSupport.waitUntil("cut listed", () -> PairingsContent.PAIRINGS.size() == 1 && PairingsContent.PAIRINGS.get(0).podNum == 1);
        List<JSONObject> round2 = treePairings(event, 2);
        assertEquals(1, round2.size());
        assertEquals(1, round2.get(0).optInt("podNum"));
        JSONObject winners = round2.get(0);
        // Each round-1 pairing's player1 must be one of the two players in the single cut pairing.
        // With two round-1 pairings, that accounts for both seats.
        for (Pairing p : roundPairings(event, 1)) {
            String winner = p.player1.firstName;
            assertTrue(winner.equals(winners.optString("player1FirstName")) || winner.equals(winners.optString("player2FirstName")));
        }
        // The cut is a new round, so currentRound moves to 2.
        assertEquals(2, eventRow(event).optInt("currentRound"));
    }

    // "View Scorecard" opens the web scorecard with a token for this pairing.
    @Test
    public void viewScorecardOpensTheWebScorecard() throws Exception {
        FullEvent event = eventWithPlayers("Card", 1, 3, 2);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        // Tapping a row opens an action list; choice 0 is View Scorecard.
        row(screen, 0).performClick();
        pick("What would you like to do?", 0);
        ScoringFormWebFragment web = screen(activity, ScoringFormWebFragment.class);
        String url = web.getArguments().getString("url");
        assertTrue(url, url.contains("game-scorecard.php?embed=true&jwt="));
        // The token is read as a JWT: the text after "jwt=" is split on dots, and the middle part,
        // the claims, is base64url-decoded. The signature is not checked.
        String payload = new String(java.util.Base64.getUrlDecoder().decode(url.substring(url.indexOf("jwt=") + 4).split("\\.")[1]));
        JSONObject claims = new JSONObject(payload);
        // The claims must carry this pairing's object id and have both flags set.
        assertEquals(roundPairings(event, 1).get(0).parseSelf.getObjectId(), claims.optString("pairingId"));
        assertTrue(claims.optBoolean("isTO"));
        assertTrue(claims.optBoolean("useGSD"));
    }

    // "Enter Results" opens the game system's dialog; the saved games read back into it.
    @Test
    public void enterResultsSavesBothGames() {
        FullEvent event = eventWithPlayers("Result", 1, 3, 2);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        row(screen, 0).performClick();
        // Choice 3 is Enter Results, which for this game system opens GWGameResultsFragment.
        pick("What would you like to do?", 3);
        GWGameResultsFragment form = dialog(activity, GWGameResultsFragment.class);
        ((EditText) form.getView().findViewById(R.id.player1ScoreValue)).setText("14");
        ((EditText) form.getView().findViewById(R.id.player2ScoreValue)).setText("31");
        form.getView().findViewById(R.id.genericResultsSubmitButton).performClick();
        TestSupport.waitUntil("submitted", () -> "Scores submitted.".equals(ShadowToast.getTextOfLatestToast()));

        // Scores of 14 against 31 give player 2 result 2 and player 1 result 0, with a margin of
        // 31 − 14 = 17. The game is stored as game number 1.
        Pairing saved = roundPairings(event, 1).get(0);
        assertTrue(saved.isDone);
        assertEquals(14, saved.player1Game.gamePoints);
        assertEquals(0, saved.player1Game.gameResult);
        assertEquals(31, saved.player2Game.gamePoints);
        assertEquals(2, saved.player2Game.gameResult);
        assertEquals(17, saved.player2Game.marginOfVictory);
        assertEquals(1, saved.player1Game.parseSelf.getInt("gameNumber"));
        // The listed row must also turn done and show player 2's score.
        TestSupport.waitUntil("result in the list", () -> PairingsContent.PAIRINGS.get(0).isDone);
        assertTrue(PairingsContent.PAIRINGS.get(0).player2ResultString.contains("31"));

        row(screen, 0).performClick();
        pick("What would you like to do?", 3);
        // Opening the form again must create a new dialog instance, and it must show the saved 31
        // read back.
        TestSupport.waitUntil("form again", () -> dialog(activity, GWGameResultsFragment.class) != form);
        GWGameResultsFragment again = dialog(activity, GWGameResultsFragment.class);
        assertEquals("31", ((EditText) again.getView().findViewById(R.id.player2ScoreValue)).getText().toString());
    }

    // "Swap Players" puts a player of another table into this pairing.
    @Test
    public void swapPlayersBetweenPairings() {
        FullEvent event = eventWithPlayers("Swap", 1, 3, 4);
        start(event);
        List<Pairing> round1 = roundPairings(event, 1);
        // The first player of the second pairing is the one to bring into the first.
        Player incoming = round1.get(1).player1;
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        row(screen, 0).performClick();
        pick("What would you like to do?", 1);
        SwapPlayersFragment swap = dialog(activity, SwapPlayersFragment.class);
        android.widget.Spinner first = swap.getView().findViewById(R.id.player1SwapSpinner);
        // All four players of the round are offered.
        TestSupport.waitUntil("players loaded", () -> first.getCount() == 4);
        // Lets the dialog settle before a player is chosen. The swap happens on selection alone,
        // with no confirm button pressed before the success toast.
        TestSupport.settle(200);
        for (int i = 0; i < first.getCount(); i++) {
            if (first.getItemAtPosition(i).toString().equals(incoming.getFullName())) {
                first.setSelection(i);
            }
        }
        TestSupport.waitUntil("swapped", () -> "Successfully swapped players.".equals(ShadowToast.getTextOfLatestToast()));
        Pairing changed = null;
        // The changed pairing is found by the first pairing's table number, not by list position.
        for (Pairing p : roundPairings(event, 1)) {
            if (p.table == round1.get(0).table) {
                changed = p;
            }
        }
        assertNotNull(changed);
        assertEquals(incoming.playerId, changed.player1.playerId);
    }

    // "Swap Table" saves a new table number; an empty number is refused.
    @Test
    public void changeTableNumber() {
        FullEvent event = eventWithPlayers("Table", 1, 3, 2);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        row(screen, 0).performClick();
        pick("What would you like to do?", 2);
        AlertDialog ask = alert("New Table Number?");
        // OK with the field left empty is refused with a toast.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("refused", () -> "The table number you have entered is not a valid option.".equals(ShadowToast.getTextOfLatestToast()));

        row(screen, 0).performClick();
        pick("What would you like to do?", 2);
        ask = alert("New Table Number?");
        ((EditText) shadowOf(ask).getView()).setText("17");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("changed", () -> "Table successfully changed.".equals(ShadowToast.getTextOfLatestToast()));
        // Both the stored pairing and the listed row must show table 17.
        assertEquals(17, roundPairings(event, 1).get(0).table);
        TestSupport.waitUntil("new table listed", () -> PairingsContent.PAIRINGS.get(0).tableNumber == 17);
    }
}
