/*
 * Exercises the team-round screens of an event: assigning team members to boards, swapping teams
 * between tables, submitting team scores once every board is scored, and the Adepticon team result
 * form. Each test builds a team event through RoundFixtures, starts it and opens its
 * EventActivity. It then polls the static lists PairingsContent, TeamPairingsAssignmentContent and
 * TeamScoreSubmissionContent, which the screens fill asynchronously. Results are checked by
 * reloading the team pairing and its boards through Pairing's callback loaders, so the values come
 * from the server and not from the screen's objects.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RoundFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.List;

/** Jobs of team rounds: board assignments, team swaps, team scores and the Adepticon result. */
@RunWith(RobolectricTestRunner.class)
public class TeamRoundsTest {

    @Before
    public void setUp() {
        // Sticky events on the default bus outlive a test in the same process; clearing them keeps
        // state posted by an earlier test from reaching this test's screens.
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Captain");
    }

    /** Team rows and their boards load apart; the list is ready once a team row heads it. */
    private static boolean teamRowFirst() {
        // The isEmpty check guards get(0); requiring the first entry to be a team pairing keeps a
        // click on row 0 from landing on a board row.
        return !PairingsContent.PAIRINGS.isEmpty() && PairingsContent.PAIRINGS.get(0).teamPairing;
    }

    /** The team pairing header at the top of the list, opened on "Pairings and Results". */
    private static TeamPairingsAssignmentFragment openAssignments(EventActivity activity, PairingFragment screen) {
        TestSupport.waitUntil("team pairings listed", TeamRoundsTest::teamRowFirst);
        // Row 0 is the team pairing header; choice 0 of the chooser leads to the board assignments
        // here, while swapTeams uses choice 1 for the swap dialog.
        row(screen, 0).performClick();
        pick("What would you like to do?", 0);
        TeamPairingsAssignmentFragment assignments = screen(activity, TeamPairingsAssignmentFragment.class);
        // The wait needs both boards listed and the progress dialog hidden; progress must already
        // be set when this runs, since isShowing is called on it without a null check.
        TestSupport.waitUntil("boards loaded", () -> TeamPairingsAssignmentContent.PAIRINGS.size() == 2
                && !assignments.progress.isShowing());
        return assignments;
    }

    /** The team pairing listed first (its pairingId), loaded afresh. */
    private static Pairing teamPairing(String pairingId) {
        TestSupport.Box<java.util.ArrayList> box = new TestSupport.Box<>();
        Pairing.loadTeamPairingWithPairingId(pairingId, box::set);
        // The loader's raw ArrayList is cast element by element; an empty result fails here with
        // an index error, not an assertion message.
        return (Pairing) box.get("team pairing").get(0);
    }

    /**
     * The boards come back in whatever order the loader returns, which is why
     * assignTeamMembersToBoards matches them by object id rather than by index.
     */
    private static List<Pairing> boards(Pairing teamPairing) {
        TestSupport.Box<java.util.ArrayList> box = new TestSupport.Box<>();
        teamPairing.loadSubPairingsForTeamPairing(box::set);
        List<Pairing> found = new java.util.ArrayList<>();
        for (Object o : box.get("boards")) {
            found.add((Pairing) o);
        }
        return found;
    }

    // The boards of a team pairing are reassigned and saved.
    @Test
    public void assignTeamMembersToBoards() {
        FullEvent event = teamEvent("Boards", 2, 2);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        TestSupport.waitUntil("team pairings listed", TeamRoundsTest::teamRowFirst);
        // Taken before the assignments open, because the team pairing is reloaded later by this id
        // to check what was saved.
        String id = PairingsContent.PAIRINGS.get(0).pairingId;
        TeamPairingsAssignmentFragment assignments = openAssignments(activity, screen);
        Pairing tp = teamPairing(id);
        Spinner board1 = row(assignments, 0).findViewById(R.id.team1Spinner);
        Spinner board2 = row(assignments, 1).findViewById(R.id.team1Spinner);
        String first = board1.getSelectedItem().toString();
        String second = board2.getSelectedItem().toString();
        // Board 1 takes board 2's position; board 2 then takes position 1 or 2, whichever holds
        // board 1's first name. Example: board 1 shows Ann at position 1 and board 2 shows Ben at
        // position 2; board 1 moves to 2 (Ben), and since Ann is at position 1, board 2 moves to
        // 1.
        board1.setSelection(board2.getSelectedItemPosition());
        board2.setSelection(first.equals(board1.getItemAtPosition(1).toString()) ? 1 : 2);
        // Gives the spinners' selection callbacks time to run before Save reads them.
        TestSupport.settle(200);
        assignments.getView().findViewById(R.id.btnSave).performClick();
        TestSupport.waitUntil("saved", () -> "Pairing assignments saved.".equals(ShadowToast.getTextOfLatestToast()));

        // Row 0's board id picks each reloaded board's expectation: that board must now list the
        // name board 2 showed first, and any other board the name board 1 showed.
        String board1Id = TeamPairingsAssignmentContent.PAIRINGS.get(0).p.parseSelf.getObjectId();
        for (Pairing board : boards(tp)) {
            assertEquals(board.parseSelf.getObjectId().equals(board1Id) ? second : first, board.player1.getFullName());
        }
    }

    // "Swap Teams" puts a team of the other table into this team pairing.
    @Test
    public void swapTeams() {
        FullEvent event = teamEvent("Swap", 4, 1);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        TestSupport.waitUntil("two team pairings", () -> PairingsContent.ONLY_TEAMPAIRINGS.size() == 2);
        BCPPairingListModel other = PairingsContent.ONLY_TEAMPAIRINGS.get(1);
        // The first player name of the second team pairing identifies the team that must move into
        // the first pairing.
        String incoming = other.player1FirstName;
        row(screen, 0).performClick();
        pick("What would you like to do?", 1);
        SwapTeamPlayersFragment swap = dialog(activity, SwapTeamPlayersFragment.class);
        Spinner first = swap.getView().findViewById(R.id.player1SwapSpinner);
        TestSupport.waitUntil("teams loaded", () -> first.getCount() == 4);
        TestSupport.settle(200);
        // Only a spinner selection is made, with no button press; the test then waits for the
        // success toast, so the selection itself carries out the swap.
        for (int i = 0; i < first.getCount(); i++) {
            if (first.getItemAtPosition(i).toString().equals(incoming)) {
                first.setSelection(i);
            }
        }
        TestSupport.waitUntil("swapped", () -> "Successfully swapped players.".equals(ShadowToast.getTextOfLatestToast()));
        // The swap counts as listed once the first team pairing shows the incoming name.
        TestSupport.waitUntil("swap listed", () -> incoming.equals(PairingsContent.ONLY_TEAMPAIRINGS.get(0).player1FirstName));
    }

    // Once every board is scored, the team score is calculated and submitted.
    @Test
    public void submitTeamScores() {
        FullEvent event = teamEvent("Score", 2, 2);
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        TestSupport.waitUntil("team pairings listed", TeamRoundsTest::teamRowFirst);
        String id = PairingsContent.PAIRINGS.get(0).pairingId;
        TeamPairingsAssignmentFragment assignments = openAssignments(activity, screen);
        Pairing tp = teamPairing(id);
        List<Pairing> boards = boards(tp);
        // With one of two boards scored, submit must be refused and the assignments screen stays
        // open.
        score(boards.get(0));
        assignments.getView().findViewById(R.id.btnSubmitScores).performClick();
        TestSupport.waitUntil("refused", () -> "You can't submit your team scoring until all games have been scored.".equals(ShadowToast.getTextOfLatestToast()));

        score(boards.get(1));
        assignments.getView().findViewById(R.id.btnSubmitScores).performClick();
        TeamScoreSubmissionFragment submission = screen(activity, TeamScoreSubmissionFragment.class);
        // Five score entries mark the calculation as finished, so team1Result is compared only
        // after that.
        TestSupport.waitUntil("scores calculated", () -> TeamScoreSubmissionContent.SCORES.size() == 5);
        assertEquals(2.0, TeamScoreSubmissionContent.team1Result, 0);
        submission.getView().findViewById(R.id.btnSubmitScores).performClick();
        TestSupport.waitUntil("submitted", () -> "Submission successful.".equals(ShadowToast.getTextOfLatestToast()));
        screen(activity, PairingFragment.class);

        Pairing done = teamPairing(id);
        assertTrue(done.isDone);
        assertEquals(2, done.player1Game.gameResult);
        assertEquals(40, done.player1Game.gamePoints);
        assertEquals(0, done.player2Game.gameResult);
        assertEquals(2, done.player1Game.parseSelf.getInt("numberOfWins"));
    }

    // An Adepticon board row opens the team result; assignments stay locked in rounds 1-3.
    @Test
    public void adepticonTeamResult() throws Exception {
        FullEvent event = teamEvent("Adepticon", 2, 2);
        // The Adepticon flag is written straight to the Event row with the master key before
        // start, so the screens opened afterwards see it.
        TestSupport.master("PUT", "classes/Event/" + event.parseSelf.getObjectId(), new JSONObject().put("adepticonTeamEvent", true));
        start(event);
        EventActivity activity = open(event);
        PairingFragment screen = screen(activity, PairingFragment.class);
        TestSupport.waitUntil("team pairings listed", TeamRoundsTest::teamRowFirst);
        String id = PairingsContent.PAIRINGS.get(0).pairingId;
        TeamPairingsAssignmentFragment assignments = openAssignments(activity, screen);
        assignments.getView().findViewById(R.id.btnSave).performClick();
        // Asserted without waiting: the refusal toast is raised on the click itself.
        assertEquals("Sorry, game assignments are locked for the first 3 rounds.", ShadowToast.getTextOfLatestToast());
        activity.getSupportFragmentManager().popBackStackImmediate();
        screen = screen(activity, PairingFragment.class);
        // Row 1 must be a board row, not a team pairing, before it is clicked to open the
        // Adepticon result form.
        TestSupport.waitUntil("boards listed", () -> PairingsContent.PAIRINGS.size() > 1 && !PairingsContent.PAIRINGS.get(1).teamPairing);
        row(screen, 1).performClick();
        AdepticonResultsFragment result = screen(activity, AdepticonResultsFragment.class);
        result.team1GamePoints.setText("30");
        result.team2GamePoints.setText("");
        result.submitButton.performClick();
        // An empty team 2 points field is rejected at once, with nothing saved.
        assertEquals("The scores you entered are invalid.", ShadowToast.getTextOfLatestToast());
        result.team2GamePoints.setText("12");
        result.team1SlayTheWarlord.setChecked(true);
        ((CheckBox) result.getView().findViewById(R.id.team2FirstBlood)).setChecked(true);
        result.submitButton.performClick();
        TestSupport.waitUntil("submitted", () -> "Scores submitted.".equals(ShadowToast.getTextOfLatestToast()));
        screen(activity, PairingFragment.class);

        Pairing done = teamPairing(id);
        assertTrue(done.isDone);
        assertEquals(30, done.player1Game.gamePoints);
        // With 30 points against 12, team 1's game records result 2 and team 2's records 0.
        assertEquals(2, done.player1Game.gameResult);
        assertEquals(0, done.player2Game.gameResult);
        assertEquals(1, ((Number) done.player1Game.softScores.get("Warlord")).intValue());
        assertEquals(1, ((Number) done.player2Game.softScores.get("First Blood")).intValue());

        // Corrected, and the result screen left before the save answers: the save still lands.
        screen = screen(activity, PairingFragment.class);
        TestSupport.waitUntil("boards listed again", () -> PairingsContent.PAIRINGS.size() > 1 && !PairingsContent.PAIRINGS.get(1).teamPairing);
        row(screen, 1).performClick();
        AdepticonResultsFragment again = screen(activity, AdepticonResultsFragment.class);
        again.team1GamePoints.setText("31");
        again.submitButton.performClick();
        // The result screen is popped right after submit, without waiting for the toast; polling
        // the reloaded pairing for 31 then shows the save still landed.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.waitUntil("corrected", () -> teamPairing(id).player1Game.gamePoints == 31);
        // Lets callbacks still outstanding from the save run before the test ends.
        TestSupport.settle(300);
    }
}
