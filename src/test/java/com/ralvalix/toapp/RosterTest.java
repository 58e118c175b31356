/*
 * Robolectric tests that drive an event's roster screen and player form by clicking real views,
 * then check the result on screen (texts, toasts, dialog items) and in the backend rows read back
 * with TestSupport. Each test makes its own uniquely named event and players, writes any needed
 * event state (started, ended, current round, dropped) straight into the rows, and only then opens
 * EventActivity, so the app reads that state when it loads. The app's state is observed through
 * static lists such as RosterContent.PLAYERS, FactionContent.FACTIONS and TOEventContent.EVENTS.
 * Steps that finish asynchronously are awaited with TestSupport.waitUntil before anything is
 * asserted.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RosterFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.util.List;

/** Jobs of an event's roster: opening the event, listing, adding, editing and removing players. */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {

    /**
     * Runs before every test, so each one starts without leftover sticky events and with a newly
     * made logged-in user who owns the events created afterwards.
     */
    @Before
    public void setUp() {
        // Sticky events stay in the default EventBus between tests; clearing them keeps an event
        // posted by an earlier test from reaching this test's activities.
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Organizer");
    }

    // An event not yet started opens on its roster, from its row in the event list.
    @Test
    public void eventOpensOnRosterBeforeStart() {
        // A unique name keeps this event apart from events made by earlier tests, which can still
        // be in the event list.
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Open "), 1, 3, null);
        EventList list = Robolectric.buildActivity(EventList.class).setup().get();
        // A one-element array lets the lambda record the row index; -1 means the event is not
        // listed yet, and because the loop does not break, the last matching index wins.
        int[] position = {-1};
        TestSupport.waitUntil("the event listed", () -> {
            for (int i = 0; i < TOEventContent.EVENTS.size(); i++) {
                if (TOEventContent.EVENTS.get(i).eventId.equals(event.eventId)) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // The position found in TOEventContent.EVENTS is used as the adapter position of the
        // list's row.
        RecyclerView events = list.findViewById(R.id.list);
        row(events, position[0]).performClick();
        // Clicking the row starts EventActivity through an intent; the started activity is built
        // from that intent and checked in place of the event list.
        EventActivity activity = started(nextStarted(list));
        // Waiting for the roster screen is the actual check: an event that has not started opens
        // on its roster.
        roster(activity);
        assertEquals(event.eventName, activity.getTitle().toString());
    }

    // The roster lists the players with registered and checked-in counts; search filters.
    @Test
    public void rosterCountsAndSearch() {
        // Three players, two of them checked in, so the header should read 3 registered and 2
        // checked in.
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Count "), 1, 3, null);
        TestSupport.newPlayer(event, "Anna", true);
        TestSupport.newPlayer(event, "Bert", true);
        TestSupport.newPlayer(event, "Cleo", false);
        RosterFragment roster = roster(open(event));
        View v = roster.getView();
        assertEquals("Registered: 3", text(v, R.id.txtRegisteredPlayers));
        assertEquals("Checked In: 2", text(v, R.id.txtCheckedInPlayers));
        assertEquals(3, RosterContent.PLAYERS.size());

        EditText search = v.findViewById(R.id.rosterSearch);
        // The mixed-case query checks that search ignores case; it is sent with the keyboard's
        // search action rather than a button.
        search.setText("bErT");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, RosterContent.PLAYERS.size());
        assertEquals("Bert", RosterContent.PLAYERS.get(0).player.user.firstName);
        // Cancelling the filter must restore all three players and empty the search box.
        v.findViewById(R.id.cancelFilterButton).performClick();
        assertEquals(3, RosterContent.PLAYERS.size());
        assertEquals("", search.getText().toString());
    }

    // "New Player" opens the player form; Register asks for consent and adds the player.
    @Test
    public void addPlayerAfterConsent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Add "), 1, 3, null);
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);
        // The form opens as a dialog fragment of the activity and is found by its type.
        roster.getView().findViewById(R.id.newPlayerButton).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        View v = form.getView();
        // A unique address avoids clashing with players of other tests, since a known e-mail is
        // refused.
        String email = TestSupport.unique("dana") + "@example.com";
        type(v, R.id.editTextEmail, email);
        type(v, R.id.editTextFirstName, "Dana");
        type(v, R.id.editTxtLastName, "Newcomer");
        v.findViewById(R.id.btnRegister).performClick();
        // The positive button of the privacy notice is the consent; the player is only saved after
        // it.
        press("Privacy Notice", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("roster shows Dana", () -> RosterContent.PLAYERS.size() == 1);
        // The store is checked as well, so the one entry on screen is known to be a saved Player
        // row.
        assertEquals(1, players(event).length());
    }

    // Rules: names are required; checking in also needs a faction and, with event PINs on, a
    // PIN; "Cancel" on the privacy notice adds nobody.
    @Test
    public void formRequiresNamesFactionAndPinAndConsent() {
        // The fourth argument edits the event's data before it is created; turning on "passwords"
        // enables event PINs, which makes the form show its PIN field.
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Rules "), 1, 3, data -> data.put("passwords", true));
        EventActivity activity = open(event);
        roster(activity).getView().findViewById(R.id.newPlayerButton).performClick();
        View v = dialog(activity, PlayerDetailFragment.class).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.editTextPIN).getVisibility());
        // Register with both names empty only triggers the names toast; Check In below has
        // stricter rules.
        v.findViewById(R.id.btnRegister).performClick();
        toast("You must enter a First Name and a Last Name to save this player.");
        type(v, R.id.editTextFirstName, "Fay");
        type(v, R.id.editTxtLastName, "Form");
        v.findViewById(R.id.btnCheckIn).performClick();
        toast("You must enter a First Name, a Last Name, and select a Faction to save this player.");
        // The faction is typed straight into its field instead of going through the faction
        // picker.
        type(v, R.id.txtFactionName, "Orks");
        v.findViewById(R.id.btnCheckIn).performClick();
        toast("You must enter an Event PIN to save this player.");
        type(v, R.id.editTextPIN, "2468");
        v.findViewById(R.id.btnCheckIn).performClick();
        // Declining the privacy notice must save nothing; the short settle gives any save that was
        // started time to reach the store before the count is read.
        press("Privacy Notice", DialogInterface.BUTTON_NEGATIVE);
        TestSupport.settle(500);
        assertEquals(0, players(event).length());
    }

    // Rules: an e-mail already on the roster is refused; nobody is added to an ended event;
    // a game system that requires its player ID asks for it.
    @Test
    public void duplicateEmailEndedEventAndRequiredSystemId() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Dup "), 1, 3, null);
        Player known = TestSupport.newPlayer(event, TestSupport.unique("Kim"), false);
        EventActivity activity = open(event);
        roster(activity).getView().findViewById(R.id.newPlayerButton).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        EditText email = form.getView().findViewById(R.id.editTextEmail);
        // setText does not move focus, so the focus listener is called directly to run the
        // duplicate check that happens when the e-mail field is left.
        email.setText(known.email);
        email.getOnFocusChangeListener().onFocusChange(email, false);
        toast("That player already exists in this event.");
        // After the refusal the form clears the e-mail field.
        assertEquals("", text(form.getView(), R.id.editTextEmail));
        form.dismiss();

        // The event is marked started and ended directly in the store; reopening the roster
        // through the drawer makes the screen load that state.
        update("Event", event.parseSelf.getObjectId(), json("started", true, "ended", true));
        drawer(activity, R.id.nav_Roster);
        roster(activity).getView().findViewById(R.id.newPlayerButton).performClick();
        // The form is looked up by its "Dialog" tag, because the form dismissed above is of the
        // same class and could be picked up by a lookup by type.
        View v = latestForm(activity).getView();
        type(v, R.id.editTextFirstName, "Lou");
        type(v, R.id.editTxtLastName, "Late");
        v.findViewById(R.id.btnRegister).performClick();
        toast("You cannot add players after an event has ended.");

        // The second argument is the event's game code; with code 5 the game system requires its
        // player ID, so Check In asks for a DCI number.
        FullEvent magic = TestSupport.newEvent(TestSupport.unique("Magic "), 5, 3, null);
        EventActivity magicScreen = open(magic);
        roster(magicScreen).getView().findViewById(R.id.newPlayerButton).performClick();
        View m = dialog(magicScreen, PlayerDetailFragment.class).getView();
        type(m, R.id.editTextFirstName, "Mo");
        type(m, R.id.editTxtLastName, "Mage");
        m.findViewById(R.id.btnCheckIn).performClick();
        toast("You must enter a DCI Number to check in.");
        // The first event still holds only the player made directly, and the second holds none, so
        // neither refused attempt saved anyone.
        assertEquals(1, players(event).length());
        assertEquals(0, players(magic).length());
    }

    // A player checked in while a round runs joins it through the event API (late player).
    @Test
    public void latePlayerJoinsRunningRound() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Late "), 0, 3, null);
        TestSupport.newPlayer(event, TestSupport.unique("A"), true);
        TestSupport.newPlayer(event, TestSupport.unique("B"), true);
        TestSupport.newPlayer(event, TestSupport.unique("C"), true);
        TestSupport.Box<String> paired = new TestSupport.Box<>();
        // Round 1 pairings are made through the app's own call, and paired.get waits for its
        // callback before the event is marked as running round 1.
        event.generateLambdaFirstRoundPairings(RuntimeEnvironment.getApplication(), new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                paired.set(result, e);
            }
        });
        paired.get("round 1");
        update("Event", event.parseSelf.getObjectId(), json("started", true, "currentRound", 1));
        EventActivity activity = open(event);
        // Once the event has started, the roster is reached through the drawer, since only an
        // event that has not started opens on its roster.
        drawer(activity, R.id.nav_Roster);
        roster(activity).getView().findViewById(R.id.newPlayerButton).performClick();
        View v = dialog(activity, PlayerDetailFragment.class).getView();
        type(v, R.id.editTextFirstName, "Leo");
        type(v, R.id.editTxtLastName, "Latecomer");
        v.findViewById(R.id.btnCheckIn).performClick();
        press("Privacy Notice", DialogInterface.BUTTON_POSITIVE);
        // Waiting for four entries means the late player is saved and listed next to the three
        // players made directly.
        TestSupport.waitUntil("late player listed", () -> RosterContent.PLAYERS.size() == 4);
        String late = null;
        for (RosterEntry e : RosterContent.PLAYERS) {
            if (e.player.user.firstName.equals("Leo")) {
                late = e.player.parseSelf.getObjectId();
            }
        }
        // Round 1's Pairing rows are read straight from the store by event pointer and round
        // number; the late player's object id must appear in one of exactly two rows.
        JSONArray round1 = TestSupport.rows("Pairing", json("event", pointer("Event", event.parseSelf.getObjectId()), "round", 1));
        assertEquals(2, round1.length());
        assertTrue(round1.toString().contains(late));
    }

    // A roster row opens the player's form; "Check In" saves the edit and checks the player in.
    @Test
    public void editAndCheckInPlayer() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Edit "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Edith"), false);
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);
        rosterRow(roster, player.firstName).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        View v = form.getView();
        // The form fills in the player asynchronously, so the first name is awaited before
        // anything is typed.
        TestSupport.waitUntil("player loaded", () -> text(v, R.id.editTextFirstName).equals(player.firstName));
        // For an existing player the register button reads "Update".
        assertEquals("Update", text(v, R.id.btnRegister));
        type(v, R.id.editTxtLastName, "Edited");
        v.findViewById(R.id.txtFactionName).performClick();
        FactionFragment picker = dialog(activity, FactionFragment.class);
        TestSupport.waitUntil("factions", () -> FactionContent.FACTIONS.size() > 0);
        RecyclerView factions = picker.getView().findViewById(R.id.factionList);
        // The Imperium row is found by indexOf on a new FactionEntry, which depends on
        // FactionEntry's equality; the second click takes the row just below it.
        int imperium = FactionContent.FACTIONS.indexOf(new FactionEntry("Imperium"));
        row(factions, imperium).performClick();
        row(factions, imperium + 1).performClick();
        // The chosen army's name is read back from FactionContent.selectedArmy, so the assertions
        // do not depend on the faction list's contents.
        String army = FactionContent.selectedArmy.name;
        picker.getView().findViewById(R.id.btnSaveFaction).performClick();
        assertEquals(army, text(v, R.id.txtFactionName));
        v.findViewById(R.id.btnCheckIn).performClick();
        // Both conditions are awaited together, since the reload can show the single entry before
        // it is checked in.
        TestSupport.waitUntil("roster reloaded", () -> RosterContent.PLAYERS.size() == 1 && RosterContent.PLAYERS.get(0).player.checkedIn);
        Player saved = RosterContent.PLAYERS.get(0).player;
        assertEquals("Edited", saved.user.lastName);
        assertEquals(army, saved.armyName);
    }

    // Rules: a stored PIN shows as "****" and is kept when left alone; checking in a player
    // while a round runs adds it to that round (late player).
    @Test
    public void pinKeptAndLateCheckIn() {
        // Game code 0 with PINs on; the waiting player is not checked in, while the other two take
        // part in round 1.
        FullEvent event = TestSupport.newEvent(TestSupport.unique("LateIn "), 0, 3, data -> data.put("passwords", true));
        TestSupport.newPlayer(event, TestSupport.unique("A"), true);
        TestSupport.newPlayer(event, TestSupport.unique("B"), true);
        Player waiting = TestSupport.newPlayer(event, TestSupport.unique("Wes"), false);
        // The stored PIN hash is kept before any editing so it can be compared after the check-in.
        String hash = row("Player", waiting.parseSelf.getObjectId()).optString("passwordHash");
        TestSupport.Box<String> paired = new TestSupport.Box<>();
        event.generateLambdaFirstRoundPairings(RuntimeEnvironment.getApplication(), new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                paired.set(result, e);
            }
        });
        paired.get("round 1");
        update("Event", event.parseSelf.getObjectId(), json("started", true, "currentRound", 1));
        EventActivity activity = open(event);
        drawer(activity, R.id.nav_Roster);
        RosterFragment roster = roster(activity);
        rosterRow(roster, waiting.firstName).performClick();
        PlayerDetailFragment detail = dialog(activity, PlayerDetailFragment.class);
        View v = detail.getView();
        TestSupport.waitUntil("player loaded", () -> text(v, R.id.editTextFirstName).equals(waiting.firstName));
        // A stored PIN shows as "****"; the field is left alone before Check In.
        assertEquals("****", text(v, R.id.editTextPIN));
        v.findViewById(R.id.btnCheckIn).performClick();
        TestSupport.waitUntil("late pairing", () -> TestSupport.rows("Pairing", json("event", pointer("Event", event.parseSelf.getObjectId()),
                "round", 1)).toString().contains(waiting.parseSelf.getObjectId()));
        // The form closes only after the late pairing work is done, so the roster is settled next
        // before its rows are read.
        TestSupport.waitUntil("late player added", () -> !detail.isAdded());
        settled(roster);
        JSONObject row = row("Player", waiting.parseSelf.getObjectId());
        assertTrue(row.optBoolean("checkedIn"));
        // The hash is unchanged, so the "****" placeholder was not saved as a new PIN.
        assertEquals(hash, row.optString("passwordHash"));
    }

    // "Remove From Roster" takes the player off the event and offers to refund the ticket.
    @Test
    public void removePlayerAndRefundTicket() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Remove "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Rita"), false);
        // A Transaction row owned by the current user and pointing at the player gives the player
        // a ticket, which makes removal offer a refund.
        String tx = TestSupport.master("POST", "classes/Transaction", json("player", pointer("Player", player.parseSelf.getObjectId()),
                "owner", pointer("_User", User.getCurrentUser().parseSelf.getObjectId()), "amount", 1250)).optString("objectId");
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        // Entry 0 of the options list removes the player from the roster.
        pick("Options", 0);
        press("Refund this ticket?", DialogInterface.BUTTON_POSITIVE);
        toast("Refund sent and player removed.");
        assertTrue(row("Player", player.parseSelf.getObjectId()).isNull("event"));
        assertEquals("refunded", row("Transaction", tx).optString("status"));
        // Waiting for the roster screen again confirms it reloads after the removal.
        roster(activity); // reloaded after the removal
    }

    // Rule: a player without a ticket is removed without a refund prompt.
    @Test
    public void removePlayerWithoutTicket() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("NoTicket "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Nat"), false);
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        // For a player who is not checked in, the options list has two entries: remove and drop.
        assertEquals(2, shadowOf(alert("Options")).getItems().length);
        pick("Options", 0);
        toast("Successfully removed player from roster.");
        assertTrue(row("Player", player.parseSelf.getObjectId()).isNull("event"));
        roster(activity); // reloaded after the removal
        assertTrue(RosterContent.PLAYERS.isEmpty());
    }

    // "Drop Player" marks the player dropped; "Un-Drop Player" takes it back.
    @Test
    public void dropAndUndropPlayer() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Drop "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Dirk"), true);
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        // Entry 1 drops the player; the same entry later reads "Un-Drop Player" and reverses it.
        pick("Options", 1);
        toast("Successfully dropped player.");
        assertTrue(row("Player", player.parseSelf.getObjectId()).optBoolean("dropped"));
        RosterFragment roster = roster(activity);
        View dropped = rosterRow(roster, player.firstName);
        // A dropped player's row shows its dropped marker.
        assertEquals(View.VISIBLE, dropped.findViewById(R.id.dropped).getVisibility());
        options(activity, roster, player.firstName);
        assertEquals("Un-Drop Player", String.valueOf(shadowOf(alert("Options")).getItems()[1]));
        pick("Options", 1);
        toast("Successfully re-added player.");
        assertFalse(row("Player", player.parseSelf.getObjectId()).optBoolean("dropped"));
        roster(activity); // reloaded after the change
    }

    // Rule: un-dropping in round 2 gives the player a lost round 1 and an open round 2 pairing.
    @Test
    public void undropBackfillsMissedRounds() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Back "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Gil"), true);
        // The player is marked dropped and the event put in round 2 directly, so no Pairing rows
        // exist for the player before the un-drop.
        update("Player", player.parseSelf.getObjectId(), json("dropped", true));
        update("Event", event.parseSelf.getObjectId(), json("started", true, "currentRound", 2));
        EventActivity activity = open(event);
        drawer(activity, R.id.nav_Roster);
        options(activity, roster(activity), player.firstName);
        pick("Options", 1);
        toast("Successfully re-added player.");
        // Pairings are looked up by player1, so the test expects the re-added player in that slot
        // of both rows.
        JSONArray pairings = TestSupport.rows("Pairing", json("player1", pointer("Player", player.parseSelf.getObjectId())));
        assertEquals(2, pairings.length());
        for (int i = 0; i < 2; i++) {
            JSONObject p = pairings.optJSONObject(i);
            // Round 1's row must be done and carry a player1Game (the lost round); round 2's row
            // must be open and have none.
            assertEquals(p.optInt("round") == 1, p.optBoolean("isDone"));
            assertEquals(p.optInt("round") == 1, p.has("player1Game"));
        }
        roster(activity); // reloaded after the change
    }

    // "Undo Check-In" leaves the player registered but no longer checked in.
    @Test
    public void undoCheckIn() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Undo "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Uma"), true);
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        // For a checked-in player, entry 2 undoes the check-in.
        pick("Options", 2);
        toast("Player is no longer checked in.");
        assertFalse(row("Player", player.parseSelf.getObjectId()).optBoolean("checkedIn"));
        // Only the check-in changes: the roster reloads and shows no checked-in players.
        assertEquals("Checked In: 0", text(roster(activity).getView(), R.id.txtCheckedInPlayers));
    }

    // The roster's "Email Roster" menu item mails the roster to the organiser.
    @Test
    public void emailRosterFromMenu() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Export "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Xena"), true);
        EventActivity activity = open(event);
        roster(activity);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The export item only appears once the roster screen has added it to the toolbar menu, so
        // it is awaited before being invoked.
        TestSupport.waitUntil("roster menu", () -> menu.findItem(R.id.exportRoster) != null);
        menu.performIdentifierAction(R.id.exportRoster, 0);
        toast("Roster email sent.");
        // Mail sent to the organizer's address is read back, and exactly one message must mention
        // the player.
        List<JSONObject> mails = TestSupport.mailTo(User.getCurrentUser().email);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).toString().contains(player.firstName));
    }

    /**
     * Player rows whose event pointer is this event, read straight from the store rather than
     * through the app's lists.
     */
    private static JSONArray players(FullEvent event) {
        return TestSupport.rows("Player", json("event", pointer("Event", event.parseSelf.getObjectId())));
    }

    /** The newest player form shown. */
    private static PlayerDetailFragment latestForm(EventActivity activity) {
        // Both the tag lookup and a non-null view are required, so the returned form is showing
        // and its fields can be used at once.
        TestSupport.waitUntil("player form", () -> activity.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof PlayerDetailFragment
                && activity.getSupportFragmentManager().findFragmentByTag("Dialog").getView() != null);
        return (PlayerDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    /** Opens the player's form from the roster and its options menu. */
    private static PlayerDetailFragment options(EventActivity activity, RosterFragment roster, String name) {
        rosterRow(roster, name).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        // The player's name is awaited before Options is pressed, so the options list belongs to
        // the loaded player and not to an empty form.
        TestSupport.waitUntil("player loaded", () -> text(form.getView(), R.id.editTextFirstName).equals(name));
        form.getView().findViewById(R.id.btnOptions).performClick();
        return form;
    }

}
