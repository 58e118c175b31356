/*
 * Drives SeatedPairingFragment for board-game events, where each table seats several players. It
 * covers starting with a round timer, moving to round 2 once every table is scored, scoring one
 * table through SeatedPairingScoringFragment, moving players between seats and tables, and
 * renumbering a table. The helpers read BCPSeatedPairings straight from the tree and sort them by
 * table number, and can mark tables done with a master-key write, so state can be set up without
 * the screen. SeatedPairingContent.PAIRINGS holds a header row per table followed by one row per
 * seated player, so the row indexes and sizes below count headers too.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RoundFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Jobs of board-game (seated) rounds: SeatedPairingFragment, its scoring dialog and seat moves. */
@RunWith(RobolectricTestRunner.class)
public class SeatedRoundsTest {

    /**
     * Passed as the fixture's game-system argument where the standard tests pass 1, which brings
     * up the seated screen instead of PairingFragment.
     */
    private static final int BOARD_GAME = 50;

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Host");
    }

    /** The event's tables of a round in the tree, by table number. */
    private static List<JSONObject> tables(FullEvent event, int round) {
        List<JSONObject> found = new ArrayList<>();
        Object all = tree("BCPSeatedPairings/" + event.eventId);
        // When the node is absent or not an object, the list stays empty. Otherwise each child is
        // kept only when its round field matches.
        if (all instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) all).keys(); it.hasNext(); ) {
                JSONObject t = ((JSONObject) all).optJSONObject(it.next());
                if (t.optInt("round") == round) {
                    found.add(t);
                }
            }
        }
        // Sorted by table number, so index 0 is the lowest-numbered table; after renumbering, the
        // order follows the new numbers.
        found.sort((a, b) -> a.optInt("table") - b.optInt("table"));
        return found;
    }

    /** Marks the round's tables scored (master key), as the scoring dialog would. */
    private static void scoreTables(FullEvent event, int round) throws Exception {
        for (JSONObject t : tables(event, round)) {
            // Marks each table done through its REST class, then waits until the tree shows every
            // table done, so callers see the change before going on.
            TestSupport.master("PUT", "classes/BCPSeatedPairing/" + t.getString("objectId"), new JSONObject().put("isDone", true));
        }
        TestSupport.waitUntil("tables done", () -> tables(event, round).stream().allMatch(t -> t.optBoolean("isDone")));
    }

    private static List<String> names(JSONObject table) {
        List<String> names = new ArrayList<>();
        // Names come back in array order, which the move test treats as seat order.
        JSONArray players = table.optJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            names.add(players.optJSONObject(i).optString("playerName"));
        }
        return names;
    }

    private static RecyclerView list(SeatedPairingFragment screen) {
        return screen.getView().findViewById(R.id.list);
    }

    // A board-game event starts with seated tables, runs a round timer and moves to round 2
    // once every table is scored.
    @Test
    public void seatedRoundsStartTimerAndNextRound() throws Exception {
        // Six players make two tables of three.
        FullEvent event = eventWithPlayers("Seats", BOARD_GAME, 3, 6);
        EventActivity activity = open(event);
        SeatedPairingFragment screen = pairings(activity, SeatedPairingFragment.class);
        Button next = screen.getView().findViewById(R.id.btnNextRound);
        assertEquals("Start Tournament", next.getText().toString());
        next.performClick();
        pick("Start this Event?", 0);
        pick("Would you like to notify the players that this round is live?", 1);
        pick("Would you like to set a timer for this round?", 0);
        // Answering 0 to the timer prompt opens this dialog. The 30-minute length is stored as 30
        // × 60 = 1800 seconds.
        TimerOptionsFragment timer = dialog(activity, TimerOptionsFragment.class);
        ((EditText) timer.getView().findViewById(R.id.timerLength)).setText("30");
        timer.getView().findViewById(R.id.startNowButton).performClick();
        TestSupport.waitUntil("timer set", () -> "Timer set.".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil("timer in the tree", () -> tree("BCPEventTimers/" + event.eventId + "/1") != null);
        assertEquals(1800, ((JSONObject) tree("BCPEventTimers/" + event.eventId + "/1")).optInt("timerLength"));

        // Eight rows: for each of the two tables, one header plus three seats.
        TestSupport.waitUntil("two tables of three", () -> SeatedPairingContent.PAIRINGS.size() == 8);
        assertEquals("Round #1", ((TextView) screen.getView().findViewById(R.id.roundNumber)).getText().toString());
        // The button stays hidden until every table is scored.
        assertEquals(View.GONE, next.getVisibility());

        scoreTables(event, 1);
        TestSupport.waitUntil("Next Round offered", () -> next.getVisibility() == View.VISIBLE);
        assertEquals("Next Round", next.getText().toString());
        next.performClick();
        pick("Move to the next round?", 0);
        pick("Would you like to notify the players that this round is live?", 1);
        // Answering 1 skips the timer dialog. Round 2 is then awaited as two tables in the tree.
        pick("Would you like to set a timer for this round?", 1);
        TestSupport.waitUntil("round 2 tables", () -> tables(event, 2).size() == 2);
        assertEquals(2, eventRow(event).optInt("currentRound"));
        assertEquals("Round #2", ((TextView) screen.getView().findViewById(R.id.roundNumber)).getText().toString());
    }

    // A seat row opens the table's score form; points and the winner are saved and the table is done.
    @Test
    public void scoreASeatedTable() {
        FullEvent event = eventWithPlayers("Score", BOARD_GAME, 3, 3);
        start(event);
        EventActivity activity = open(event);
        SeatedPairingFragment screen = screen(activity, SeatedPairingFragment.class);
        // Three players make one table, listed as four rows: the header, then three seats.
        TestSupport.waitUntil("table listed", () -> SeatedPairingContent.PAIRINGS.size() == 4);
        // Row 1 is the first seat; tapping it opens the table's score form.
        row(screen, 1).performClick();
        SeatedPairingScoringFragment form = dialog(activity, SeatedPairingScoringFragment.class);
        RecyclerView seats = form.getView().findViewById(R.id.seatedScoringList);
        // The dialog's list is measured and laid out by hand so that its view holders exist for
        // findViewHolderForAdapterPosition.
        seats.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        seats.layout(0, 0, 1080, 5000);
        // Seat i + 1 gets 10 × (i + 1) points, so 10, 20 and 30, and the third seat is marked as
        // winner.
        for (int i = 0; i < 3; i++) {
            View seat = seats.findViewHolderForAdapterPosition(i).itemView;
            ((EditText) seat.findViewById(R.id.playerPoints)).setText(String.valueOf(10 * (i + 1)));
            if (i == 2) {
                ((Switch) seat.findViewById(R.id.swWinner)).setChecked(true);
            }
        }
        form.getView().findViewById(R.id.btnSaveScores).performClick();
        TestSupport.waitUntil("submitted", () -> "Scores submitted.".equals(ShadowToast.getTextOfLatestToast()));

        TestSupport.waitUntil("table done", () -> tables(event, 1).get(0).optBoolean("isDone"));
        JSONArray players = tables(event, 1).get(0).optJSONArray("players");
        for (int i = 0; i < 3; i++) {
            JSONObject p = players.optJSONObject(i);
            // Checked by each player's seat, not array position: points are ten times the seat,
            // and only seat 3 has result 2.
            assertEquals(10 * (p.optInt("seat")), p.optInt("gamePoints"));
            assertEquals(p.optInt("seat") == 3 ? 2 : 0, p.optInt("gameResult"));
        }
        // The header at row 0 shows the completed mark.
        TestSupport.waitUntil("shown done", () -> row(screen, 0).findViewById(R.id.txtCompleted).getVisibility() == View.VISIBLE);
    }

    // A player changes seat and table (tables of the shown round only), and a table gets a
    // new number.
    @Test
    public void movePlayersAndRenumberTables() throws Exception {
        FullEvent event = eventWithPlayers("Move", BOARD_GAME, 3, 6);
        start(event);
        scoreTables(event, 1);
        TestSupport.Box<String> round2 = new TestSupport.Box<>();
        // Round 2 is paired directly rather than through the screen, so the test opens on round 2
        // without any dialogs.
        event.generateLambdaPairingsForRound(2, RuntimeEnvironment.getApplication(), new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                round2.set(s, e);
            }
        });
        round2.get("round 2");
        EventActivity activity = open(event);
        SeatedPairingFragment screen = screen(activity, SeatedPairingFragment.class);
        TestSupport.waitUntil("round 2 listed", () -> SeatedPairingContent.PAIRINGS.size() == 8
                && SeatedPairingContent.PAIRINGS.get(0).pairing.roundNumber == 2);
        List<JSONObject> before = tables(event, 2);
        // The first player of the lowest-numbered round-2 table.
        String mover = names(before.get(0)).get(0);

        // Change Seat: the first player of table 1 takes seat 3
        row(screen, 1).findViewById(R.id.optionsButton).performClick();
        // On a seat row, choice 0 is Change Seat.
        pick("What would you like to do?", 0);
        AlertDialog seatDialog = alert("Move to which seat?");
        ((Spinner) shadowOf(seatDialog).getView()).setSelection(2);
        // Spinner position 2 is seat 3, so the mover must end up at index 2 of the table's player
        // list.
        seatDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("seat saved", () -> names(tables(event, 2).get(0)).indexOf(mover) == 2);

        // Change Table: only the round's two tables are offered
        TestSupport.waitUntil("list follows", () -> SeatedPairingContent.PAIRINGS.get(3).player.playerName.equals(mover));
        // Row 3 is now the mover: the header is at 0, then seats 1 to 3. On a seat row, choice 1
        // is Change Table.
        row(screen, 3).findViewById(R.id.optionsButton).performClick();
        pick("What would you like to do?", 1);
        AlertDialog tableDialog = alert("Move to which table?");
        Spinner tablesSpinner = (Spinner) shadowOf(tableDialog).getView();
        // Only round 2's two tables are offered; position 1 is the second table.
        assertEquals(2, tablesSpinner.getCount());
        tablesSpinner.setSelection(1);
        tableDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("moved", () -> "Placer successfully moved.".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> after = tables(event, 2);
        // The first table drops to two players and the second grows to four, with the mover added
        // last. The round-1 table still has three, so only the shown round changed.
        assertEquals(2, names(after.get(0)).size());
        assertEquals(4, names(after.get(1)).size());
        assertEquals(mover, names(after.get(1)).get(3));
        assertEquals(names(tables(event, 1).get(0)).size(), 3);

        // Change Table Number on the second table's header
        TestSupport.waitUntil("list follows the move", () -> SeatedPairingContent.PAIRINGS.size() == 8
                && SeatedPairingContent.PAIRINGS.get(3).player == null);
        // After the move, row 3 is the second table's header: one header plus two seats come
        // first. On a header, choice 0 is Change Table Number.
        row(screen, 3).findViewById(R.id.optionsButton).performClick();
        pick("What would you like to do?", 0);
        AlertDialog numberDialog = alert("New Table Number?");
        ((EditText) shadowOf(numberDialog).getView()).setText("9");
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("renumbered", () -> "Table successfully changed.".equals(ShadowToast.getTextOfLatestToast()));
        // Renumbered to 9, the table still sorts second and keeps its four players.
        TestSupport.waitUntil("table 9 in the tree", () -> tables(event, 2).get(1).optInt("table") == 9);
        assertEquals(4, names(tables(event, 2).get(1)).size());
    }
}
