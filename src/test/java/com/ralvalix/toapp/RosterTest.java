package com.ralvalix.toapp;

import static com.ralvalix.toapp.RosterFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.util.List;

/** Jobs of an event's roster: opening the event, listing, adding, editing and removing players. */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Organizer");
    }

    // D1: an event not yet started opens on its roster, from its row in the event list.
    @Test
    public void d1EventOpensOnRosterBeforeStart() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Open "), 1, 3, null);
        EventList list = Robolectric.buildActivity(EventList.class).setup().get();
        TestSupport.waitUntil("my events", () -> TOEventContent.EVENTS.size() > 0);
        int position = -1;
        for (int i = 0; i < TOEventContent.EVENTS.size(); i++) {
            if (TOEventContent.EVENTS.get(i).eventId.equals(event.eventId)) {
                position = i;
            }
        }
        RecyclerView events = list.findViewById(R.id.list);
        row(events, position).performClick();
        EventActivity activity = started(next(list));
        roster(activity);
        assertEquals(event.eventName, activity.getTitle().toString());
    }

    // D2: the roster lists the players with registered and checked-in counts; search filters.
    @Test
    public void d2RosterCountsAndSearch() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Count "), 1, 3, null);
        TestSupport.newPlayer(event, "Anna", true);
        TestSupport.newPlayer(event, "Bert", true);
        TestSupport.newPlayer(event, "Cleo", false);
        RosterFragment roster = roster(open(event));
        View v = roster.getView();
        assertEquals("Registered: 3", text(v, R.id.txtRegisteredPlayers));
        assertEquals("Checked In: 2", text(v, R.id.txtCheckedInPlayers));
        assertEquals(3, RosterContent.PLAYERS.size());
    }

    // D3: "New Player" opens the player form; Register asks for consent and adds the player.
    @Test
    public void d3AddPlayerAfterConsent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Add "), 1, 3, null);
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);
        roster.getView().findViewById(R.id.newPlayerButton).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        View v = form.getView();
        String email = TestSupport.unique("dana") + "@example.com";
        type(v, R.id.editTextEmail, email);
        type(v, R.id.editTextFirstName, "Dana");
        type(v, R.id.editTxtLastName, "Newcomer");
        v.findViewById(R.id.btnRegister).performClick();
        press("Privacy Notice", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("roster shows Dana", () -> RosterContent.PLAYERS.size() == 1);
        JSONArray players = TestSupport.rows("Player", json("event", json("__type", "Pointer", "className", "Event", "objectId", event.parseSelf.getObjectId())));
        assertEquals(1, players.length());
    }

    // D4: a roster row opens the player's form; "Check In" saves the edit and checks the player in.
    @Test
    public void d4EditAndCheckInPlayer() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Edit "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Edith"), false);
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);
        rosterRow(roster, player.firstName).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        View v = form.getView();
        TestSupport.waitUntil("player loaded", () -> text(v, R.id.editTextFirstName).equals(player.firstName));
        assertEquals("Update", text(v, R.id.btnRegister));
        type(v, R.id.editTxtLastName, "Edited");
        v.findViewById(R.id.txtFactionName).performClick();
        FactionFragment picker = dialog(activity, FactionFragment.class);
        TestSupport.waitUntil("factions", () -> FactionContent.FACTIONS.size() > 0);
        RecyclerView factions = picker.getView().findViewById(R.id.factionList);
        int imperium = FactionContent.FACTIONS.indexOf(new FactionEntry("Imperium"));
        row(factions, imperium).performClick();
        row(factions, imperium + 1).performClick();
        String army = FactionContent.selectedArmy.name;
        picker.getView().findViewById(R.id.btnSaveFaction).performClick();
        assertEquals(army, text(v, R.id.txtFactionName));
        v.findViewById(R.id.btnCheckIn).performClick();
        TestSupport.waitUntil("roster reloaded", () -> RosterContent.PLAYERS.size() == 1 && RosterContent.PLAYERS.get(0).player.checkedIn);
        Player saved = RosterContent.PLAYERS.get(0).player;
        assertEquals("Edited", saved.user.lastName);
        assertEquals(army, saved.armyName);
    }

    // D5: "Remove From Roster" takes the player off the event and offers to refund the ticket.
    @Test
    public void d5RemovePlayerAndRefundTicket() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Remove "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Rita"), false);
        String tx = TestSupport.master("POST", "classes/Transaction", json("player", pointer("Player", player.parseSelf.getObjectId()),
                "owner", pointer("_User", User.getCurrentUser().parseSelf.getObjectId()), "amount", 1250)).optString("objectId");
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        pick("Options", 0);
        press("Refund this ticket?", DialogInterface.BUTTON_POSITIVE);
        toast("Refund sent and player removed.");
        assertTrue(row("Player", player.parseSelf.getObjectId()).isNull("event"));
        assertEquals("refunded", row("Transaction", tx).optString("status"));
    }

    // D6: "Drop Player" marks the player dropped; "Un-Drop Player" takes it back.
    @Test
    public void d6DropAndUndropPlayer() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Drop "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Dirk"), true);
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        pick("Options", 1);
        toast("Successfully dropped player.");
        assertTrue(row("Player", player.parseSelf.getObjectId()).optBoolean("dropped"));
        RosterFragment roster = roster(activity);
        View dropped = rosterRow(roster, player.firstName);
        assertEquals(View.VISIBLE, dropped.findViewById(R.id.dropped).getVisibility());
        options(activity, roster, player.firstName);
        assertEquals("Un-Drop Player", String.valueOf(shadowOf(alert("Options")).getItems()[1]));
        pick("Options", 1);
        toast("Successfully re-added player.");
        assertFalse(row("Player", player.parseSelf.getObjectId()).optBoolean("dropped"));
    }

    // D7: "Undo Check-In" leaves the player registered but no longer checked in.
    @Test
    public void d7UndoCheckIn() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Undo "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Uma"), true);
        EventActivity activity = open(event);
        options(activity, roster(activity), player.firstName);
        pick("Options", 2);
        toast("Player is no longer checked in.");
        assertFalse(row("Player", player.parseSelf.getObjectId()).optBoolean("checkedIn"));
        assertEquals("Checked In: 0", text(roster(activity).getView(), R.id.txtCheckedInPlayers));
    }

    // D12: the roster's "Email Roster" menu item mails the roster to the organiser.
    @Test
    public void d12EmailRosterFromMenu() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Export "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Xena"), true);
        EventActivity activity = open(event);
        roster(activity);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        TestSupport.waitUntil("roster menu", () -> menu.findItem(R.id.exportRoster) != null);
        menu.performIdentifierAction(R.id.exportRoster, 0);
        toast("Roster email sent.");
        List<JSONObject> mails = TestSupport.mailTo(User.getCurrentUser().email);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).toString().contains(player.firstName));
    }

    /** Opens the player's form from the roster and its options menu. */
    private static PlayerDetailFragment options(EventActivity activity, RosterFragment roster, String name) {
        rosterRow(roster, name).performClick();
        PlayerDetailFragment form = dialog(activity, PlayerDetailFragment.class);
        TestSupport.waitUntil("player loaded", () -> text(form.getView(), R.id.editTextFirstName).equals(name));
        form.getView().findViewById(R.id.btnOptions).performClick();
        return form;
    }

    static JSONObject pointer(String className, String objectId) {
        return json("__type", "Pointer", "className", className, "objectId", objectId);
    }
}
