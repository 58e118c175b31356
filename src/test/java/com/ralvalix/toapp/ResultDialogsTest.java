/*
 * Robolectric tests of result entry. EventActivity.launchPairingScoreForm must open the dialog
 * class that matches the game-system code on a pairing's event, and each of those dialogs must
 * turn typed figures into the Game fields saved on the pairing. startEvent builds a started
 * two-player event and opens its pairings. launch sets a game-system code on the first round-1
 * pairing before showing the dialog, so one event is enough for every system. submit and saved
 * wait until the dialog has left the activity, then read the pairing again for the assertions.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RoundFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/**
 * Rules: EventActivity.launchPairingScoreForm picks the result dialog by game-system code,
 * and each dialog with a scoring rule of its own saves what that rule gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultDialogsTest {

    /**
     * Game-system code used both to create the event and to open the Malifaux dialog.
     */
    private static final int MALIFAUX = 6;

    private FullEvent event;
    private EventActivity activity;

    @Before
    public void setUp() {
        // Sticky EventBus events left by other tests are cleared before each test.
        EventBus.getDefault().removeAllStickyEvents();
        // The signed-in user; startEvent creates the event and registers both players while this
        // user is signed in.
        TestSupport.newUser("Judge");
    }

    /** A started Malifaux event of two Guild players with event PIN 1234, open on its pairings. */
    private void startEvent() {
        event = TestSupport.newEvent(TestSupport.unique("Results "), MALIFAUX, 3, null);
        // Both players share the faction "Guild" and the PIN "1234", which the PIN prompts in the
        // L5R and Kill Team steps expect.
        for (int i = 0; i < 2; i++) {
            TestSupport.Box<Player> box = new TestSupport.Box<>();
            String name = TestSupport.unique("R" + i);
            // The email is built from the unique name, so each run registers new addresses.
            Player.createNewPlayer(name, "Player", name.toLowerCase() + "@example.com", "Guild", "", "1234", event.eventId, "", "", true,
                    new BCPPlayerCallback<Player>() {
                        @Override
                        public void done(Player player, Exception e) {
                            box.set(player, e);
                        }
                    });
            box.get("register " + name);
        }
        // The event is started before it is opened, so round-1 pairings exist when the pairing
        // screen loads.
        start(event);
        activity = open(event);
        screen(activity, PairingFragment.class);
    }

    private Pairing pairing() {
        // saved calls this after a form closes, and the assertions check the pairing it returns.
        return roundPairings(event, 1).get(0);
    }

    /** Opens the result form of the pairing as if its event had this game system. */
    private <T extends DialogFragment> T launch(int code, Class<T> type) {
        Pairing p = pairing();
        // Sets the code on the Pairing's event object, which the dispatch then reads.
        p.event.gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(code);
        activity.launchPairingScoreForm(true, p, false);
        return dialog(activity, type);
    }

    private static void type(DialogFragment form, int id, String text) {
        ((TextView) form.getView().findViewById(id)).setText(text);
    }

    /** Taps the form's submit button and waits until the saved form closes; the saved pairing. */
    private Pairing submit(DialogFragment form, int buttonId) {
        form.getView().findViewById(buttonId).performClick();
        return saved(form);
    }

    private Pairing saved(DialogFragment form) {
        // The form leaving the activity is the sign that saving has finished.
        TestSupport.waitUntil(form.getClass().getSimpleName() + " saved", () -> !form.isAdded());
        return pairing();
    }

    private static void assertGame(Game game, int result, int points, int margin) {
        assertEquals("gameResult", result, game.gameResult);
        assertEquals("gamePoints", points, game.gamePoints);
        assertEquals("marginOfVictory", margin, game.marginOfVictory);
    }

    @Test
    public void launchPairingScoreFormPicksTheGameSystemsDialog() {
        startEvent();
        // Pairs of code and expected dialog; codes 0 and 5 both expect the generic form, and 1 and
        // 4 the same GW form.
        Object[][] rules = {
                {0, GenericResultsFragment.class}, {1, GWGameResultsFragment.class}, {2, WHResultsFragment.class},
                {3, XWingResultsFragment.class}, {4, GWGameResultsFragment.class}, {6, MalifauxSecondResultsFragment.class},
                {8, BloodBowlResultsFragment.class}, {9, ShadespireResultsFragment.class}, {10, L5RGameResultsFragment.class},
                {11, BoltActionResultsFragment.class}, {12, InfinityResultsFragment.class}, {26, KillTeamResultsFragment.class},
                {42, ArmadaResultsFragment.class}, {5, GenericResultsFragment.class}};
        for (Object[] rule : rules) {
            // Unchecked cast; the class in the table is the type that dialog() waits for.
            DialogFragment form = launch((Integer) rule[0], (Class<? extends DialogFragment>) rule[1]);
            if (form instanceof MalifauxSecondResultsFragment) {
                // The Malifaux form loads masters and schemes behind a progress dialog; the test
                // waits for it to hide before dismissing.
                TestSupport.waitUntil("Malifaux form loaded", () -> !((MalifauxSecondResultsFragment) form).progress.isShowing());
            }
            form.dismiss();
            // dialog() accepts any added instance of the type, and codes 1 and 4 open the same
            // class, so the earlier dialog must be gone first.
            TestSupport.settle(100);
        }
        // Age of Sigmar without missions falls back to the generic form.
        Pairing p = pairing();
        p.event.gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(4);
        // With no AoS missions, code 4 must not open the GW form.
        p.event.aosMissions = null;
        activity.launchPairingScoreForm(true, p, false);
        dialog(activity, GenericResultsFragment.class);
    }

    @Test
    public void eachDialogSavesItsOwnScoringRule() {
        startEvent();

        // Warmachine: the picked winner; control and army points
        WHResultsFragment wh = launch(2, WHResultsFragment.class);
        ((RadioButton) wh.getView().findViewById(R.id.winnerPlayer1)).setChecked(true);
        ((RadioButton) wh.getView().findViewById(R.id.loserPlayer2)).setChecked(true);
        type(wh, R.id.player1CPValue, "3");
        type(wh, R.id.player2CPValue, "1");
        type(wh, R.id.player1APValue, "50");
        type(wh, R.id.player2APValue, "20");
        Pairing p = submit(wh, R.id.genericResultsSubmitButton);
        // The winner gets result 2; margin 2 is control points 3 minus 1; game points stay 0.
        assertGame(p.player1Game, 2, 0, 2);
        assertEquals(3, p.player1Game.WHControlPoints);
        assertEquals(20, p.player2Game.WHArmyPoints);
        assertTrue(p.isDone);

        // X-Wing: the picked winner; the squad points and their difference
        XWingResultsFragment xwing = launch(3, XWingResultsFragment.class);
        ((RadioButton) xwing.getView().findViewById(R.id.winnerPlayer2)).setChecked(true);
        ((RadioButton) xwing.getView().findViewById(R.id.winnerPlayer1)).setChecked(false);
        type(xwing, R.id.player1ScoreValue, "100");
        type(xwing, R.id.player2ScoreValue, "150");
        p = submit(xwing, R.id.genericResultsSubmitButton);
        // Margin 50 is 150 minus 100; the winner's squad points are stored as WHArmyPoints.
        assertGame(p.player2Game, 2, 0, 50);
        assertEquals(150, p.player2Game.WHArmyPoints);
        assertEquals(0, p.player1Game.gameResult);

        // Blood Bowl: touchdowns decide; 60 + 5 for a margin of two + 10 for a shutout against 10
        BloodBowlResultsFragment bloodBowl = launch(8, BloodBowlResultsFragment.class);
        type(bloodBowl, R.id.player1Touchdowns, "2");
        type(bloodBowl, R.id.player2Touchdowns, "0");
        type(bloodBowl, R.id.player1Casualties, "1");
        type(bloodBowl, R.id.player2Casualties, "3");
        type(bloodBowl, R.id.player1Fouls, "0");
        type(bloodBowl, R.id.player2Fouls, "1");
        p = submit(bloodBowl, R.id.genericResultsSubmitButton);
        // Touchdowns 2 to 0 give result 2 and margin 2 for player 1 and 75 game points.
        assertGame(p.player1Game, 2, 75, 2);
        // The loser gets result 0, the negative margin -2 and 10 game points.
        assertGame(p.player2Game, 0, 10, -2);
        assertEquals(3, p.player2Game.bloodBowlCasualties);

        // Shadespire: glory decides the result, the other figure is the game points
        ShadespireResultsFragment shadespire = launch(9, ShadespireResultsFragment.class);
        type(shadespire, R.id.player1PDValue, "4");
        type(shadespire, R.id.player2PDValue, "2");
        type(shadespire, R.id.player1GRText, "3");
        type(shadespire, R.id.player2GRText, "1");
        p = submit(shadespire, R.id.genericResultsSubmitButton);
        // Traced from the figures: the 3 typed as GR becomes game points, and the margin 2 is 3
        // minus 1.
        assertGame(p.player1Game, 2, 3, 2);
        // The PD figures are stored as wins (player 1's 4) and losses (player 2's 2) on player 1's
        // game.
        assertEquals(4, p.player1Game.numberOfWins);
        assertEquals(2, p.player1Game.numberOfLosses);

        // L5R: only matching victory conditions are taken; both players confirm with their PIN;
        // a modified win scores 6 to 0
        L5RGameResultsFragment l5r = launch(10, L5RGameResultsFragment.class);
        ((Spinner) l5r.getView().findViewById(R.id.player1GRspinner)).setSelection(0);
        ((Spinner) l5r.getView().findViewById(R.id.player2GRSpinner)).setSelection(0);
        l5r.getView().findViewById(R.id.l5rResultsSubmitButton).performClick();
        // Index 0 on both spinners is rejected before any PIN prompt.
        assertEquals("The victory conditions you have entered are invalid.", ShadowToast.getTextOfLatestToast());
        ((Spinner) l5r.getView().findViewById(R.id.player1GRspinner)).setSelection(1);
        ((Spinner) l5r.getView().findViewById(R.id.player2GRSpinner)).setSelection(3);
        l5r.getView().findViewById(R.id.l5rResultsSubmitButton).performClick();
        // With valid conditions each player is asked for their PIN in turn, player 1 first.
        pin(p.player1.getFullName(), "1234");
        pin(p.player2.getFullName(), "1234");
        p = saved(l5r);
        assertEquals(2, p.player1Game.gameResult);
        assertEquals(6, p.player1Game.gamePoints);
        assertEquals(0, p.player2Game.gamePoints);

        // Infinity: objective points decide; army points kept
        InfinityResultsFragment infinity = launch(12, InfinityResultsFragment.class);
        type(infinity, R.id.player1ScoreValue, "7");
        type(infinity, R.id.player2ScoreValue, "3");
        type(infinity, R.id.player1APValue, "150");
        type(infinity, R.id.player2APValue, "120");
        p = submit(infinity, R.id.genericResultsSubmitButton);
        assertGame(p.player1Game, 2, 7, 4);
        assertEquals(120, p.player2Game.WHArmyPoints);

        // Kill Team: both players confirm with their event PIN
        KillTeamResultsFragment killTeam = launch(26, KillTeamResultsFragment.class);
        type(killTeam, R.id.player1ScoreValue, "10");
        type(killTeam, R.id.player2ScoreValue, "12");
        type(killTeam, R.id.player1ObjectivesValue, "2");
        type(killTeam, R.id.player2ObjectivesValue, "3");
        type(killTeam, R.id.player1SecondariesValue, "1");
        type(killTeam, R.id.player2SecondariesValue, "2");
        // Names come from the pairing saved in the Infinity step; the players are the same.
        String first = p.player1.getFullName();
        String second = p.player2.getFullName();
        killTeam.getView().findViewById(R.id.genericResultsSubmitButton).performClick();
        // A wrong PIN shows the error toast; the submit button is pressed again to restart the
        // prompts.
        pin(first, "9999");
        assertEquals("Your Event PIN is incorrect.", ShadowToast.getTextOfLatestToast());
        killTeam.getView().findViewById(R.id.genericResultsSubmitButton).performClick();
        pin(first, "1234");
        pin(second, "1234");
        p = saved(killTeam);
        // Player 2 wins 12 to 10, so margin 2 and game points 12.
        assertGame(p.player2Game, 2, 12, 2);
        // The objectives figure (3) is stored as WHControlPoints.
        assertEquals(3, p.player2Game.WHControlPoints);
        assertEquals(1, p.player1Game.numberOfSecondaries);

        // Armada: the margin band decides the tournament points (230 -> 9 to 2)
        ArmadaResultsFragment armada = launch(42, ArmadaResultsFragment.class);
        type(armada, R.id.player1ScoreValue, "350");
        type(armada, R.id.player2ScoreValue, "120");
        p = submit(armada, R.id.genericResultsSubmitButton);
        assertGame(p.player1Game, 2, 9, 230);
        // The loser's margin is 0, not -230.
        assertGame(p.player2Game, 0, 2, 0);
        assertEquals(350, p.player1Game.WHArmyPoints);

        // Malifaux: master, schemes and their points; strategy plus schemes decide
        MalifauxSecondResultsFragment malifaux = launch(MALIFAUX, MalifauxSecondResultsFragment.class);
        // The spinners are filled only after loading, so they are read and set after the progress
        // dialog hides.
        TestSupport.waitUntil("masters and schemes", () -> !malifaux.progress.isShowing());
        malifaux.player1Scheme2LabelSpinner.setSelection(1);
        malifaux.player2Scheme2LabelSpinner.setSelection(1);
        // The default master and first scheme are kept and later compared with what was saved.
        String master = malifaux.player1MasterSpinner.getSelectedItem().toString();
        String scheme = malifaux.player1Scheme1LabelSpinner.getSelectedItem().toString();
        type(malifaux, R.id.player1StratVPInput, "4");
        type(malifaux, R.id.player1Scheme1VPInput, "2");
        type(malifaux, R.id.player1Scheme2VPInput, "1");
        type(malifaux, R.id.player2StratVPInput, "2");
        type(malifaux, R.id.player2Scheme1VPInput, "1");
        type(malifaux, R.id.player2Scheme2VPInput, "0");
        p = submit(malifaux, R.id.genericResultsSubmitButton);
        // Strategy plus schemes: 4+2+1 = 7 against 2+1+0 = 3, so game points 7 and margin 4.
        assertGame(p.player1Game, 2, 7, 4);
        assertEquals(4, p.player1Game.MFStrategyPoints);
        assertEquals(master, p.player1Game.MFMaster.factionName);
        assertEquals(scheme, p.player1Game.MFScheme1.schemeName);
        assertEquals(0, p.player2Game.MFScheme2Points);
    }

    /** Answers the "<name> Event PIN:" prompt. */
    private static void pin(String name, String value) {
        // The prompt's title is the player's full name followed by " Event PIN:"; its view is the
        // text field the PIN is typed into.
        AlertDialog prompt = alert(name + " Event PIN:");
        ((EditText) shadowOf(prompt).getView()).setText(value);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the app time to check the PIN and show the next prompt or toast.
        TestSupport.settle(100);
    }
}
