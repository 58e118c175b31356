/*
 * Tests roster work for team events: creating a team through the team form with and without
 * check-in, adding and removing a player, dropping and removing a team, and undoing a drop and a
 * check-in. setUp clears sticky EventBus events, makes an organizer user, and creates a new event
 * with teamEvent set, which every test shares through the event field. The tests drive
 * RosterFragment and TeamRosterFragment, answer the dialogs those screens raise, and then read the
 * TeamPlayer and Player rows back from the server. teamForm waits for the form to finish loading.
 * team builds an existing team with a fresh captain through the app's model calls.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RosterFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** Jobs of team events: registering and checking in a team, managing a team and its players. */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

    private FullEvent event;

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Organizer");
        // teamEvent in the new event's data is what the first test relies on when the roster's add
        // button reads "New Team".
        event = TestSupport.newEvent(TestSupport.unique("Teams "), 0, 3, data -> data.put("teamEvent", true));
    }

    // "New Team" opens the team form; "Check In" creates the captain and the checked-in team,
    // and the captain is added as the team's first player after "Team Captain?".
    @Test
    public void registerAndCheckInTeam() {
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);
        assertEquals("New Team", text(roster.getView(), R.id.newPlayerButton));
        roster.getView().findViewById(R.id.newPlayerButton).performClick();
        TeamRosterFragment form = teamForm(activity);
        View v = form.getView();
        String email = TestSupport.unique("cap") + "@example.com";
        String team = TestSupport.unique("Wolves ");
        type(v, R.id.teamNameText, team);
        type(v, R.id.teamCaptainEmailText, email);
        type(v, R.id.teamCaptainFirstNameText, "Cora");
        type(v, R.id.teamCaptainLastNameText, "Captain");
        type(v, R.id.teamCaptainPINText, "1234");
        // Check In first asks "Team Captain?"; answering yes opens PlayerDetailFragment for the
        // captain entered on the form.
        v.findViewById(R.id.btnCheckinTeam).performClick();
        press("Team Captain?", DialogInterface.BUTTON_POSITIVE);

        PlayerDetailFragment player = dialog(activity, PlayerDetailFragment.class);
        // The captain's details fill in asynchronously, so the test waits for the first name
        // before reading the email.
        TestSupport.waitUntil("captain looked up", () -> text(player.getView(), R.id.editTextFirstName).equals("Cora"));
        assertEquals(email, text(player.getView(), R.id.editTextEmail));
        player.getView().findViewById(R.id.btnCheckIn).performClick();
        // The privacy notice must be accepted before the player is saved.
        press("Privacy Notice", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("captain on the team", () -> TeamRosterContent.PLAYERS.size() == 1);

        // TeamRosterContent.p is the team just saved. Its row must carry the name, be checked in,
        // and list exactly one player, the captain.
        JSONObject row = row("TeamPlayer", TeamRosterContent.p.parseSelf.getObjectId());
        assertEquals(team, row.optString("name"));
        assertTrue(row.optBoolean("checkedIn"));
        assertEquals(1, row.optJSONArray("players").length());
    }

    // Rules: every field including the PIN is required; "Register" saves the team not checked
    // in, answering "No" to "Team Captain?" adds no player, and "Check In" checks it in later.
    @Test
    public void allFieldsRequiredAndRegisterWithoutCheckIn() {
        EventActivity activity = open(event);
        roster(activity).getView().findViewById(R.id.newPlayerButton).performClick();
        TeamRosterFragment form = teamForm(activity);
        View v = form.getView();
        String team = TestSupport.unique("Hawks ");
        type(v, R.id.teamNameText, team);
        type(v, R.id.teamCaptainEmailText, TestSupport.unique("hawk") + "@example.com");
        type(v, R.id.teamCaptainFirstNameText, "Hal");
        type(v, R.id.teamCaptainLastNameText, "Hawk");
        // The PIN is still empty, so Register must be refused and no TeamPlayer row created for
        // the event.
        v.findViewById(R.id.btnRegisterTeam).performClick();
        toast("You must enter a Team Name, an Email, a First Name, a Last Name, and enter a PIN to save this team.");
        assertEquals(0, teams().length());

        type(v, R.id.teamCaptainPINText, "1234");
        v.findViewById(R.id.btnRegisterTeam).performClick();
        // Answering No saves the team without players and not checked in; teams() is read afresh
        // from the server each time.
        press("Team Captain?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, teams().length());
        JSONObject row = teams().optJSONObject(0);
        assertFalse(row.optBoolean("checkedIn"));
        assertEquals(0, row.optJSONArray("players").length());
        // Once the team exists, the form offers Add Player.
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnAddPlayer).getVisibility());
        // Clears earlier toasts so the check below can only match one raised by Check In.
        ShadowToast.reset();
        v.findViewById(R.id.btnCheckinTeam).performClick();
        TestSupport.waitUntil("team checked in", () -> teams().optJSONObject(0).optBoolean("checkedIn"));
        toast("Team changes saved.");
    }

    // A team's roster row opens its form: a player is added and removed again, the team is
    // dropped and taken off the roster.
    @Test
    public void manageTeamAndItsPlayers() {
        // The team is built already checked in, which is why the form labels its button "Update".
        TeamPlayer team = team("Bears", true);
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);
        rosterRow(roster, team.name).performClick();
        TeamRosterFragment form = teamForm(activity);
        View v = form.getView();
        TestSupport.waitUntil("team loaded", () -> text(v, R.id.teamNameText).equals(team.name));
        assertEquals("Update", text(v, R.id.btnCheckinTeam));

        v.findViewById(R.id.btnAddPlayer).performClick();
        PlayerDetailFragment player = dialog(activity, PlayerDetailFragment.class);
        type(player.getView(), R.id.editTextFirstName, "Mia");
        type(player.getView(), R.id.editTxtLastName, "Member");
        player.getView().findViewById(R.id.btnCheckIn).performClick();
        press("Privacy Notice", DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("member listed", () -> TeamRosterContent.PLAYERS.size() == 1);
        String memberId = TeamRosterContent.PLAYERS.get(0).parseSelf.getObjectId();
        // A player added through the team form is saved checked in.
        assertTrue(row("Player", memberId).optBoolean("checkedIn"));

        RecyclerView members = v.findViewById(R.id.list);
        // Deleting the member must empty both the local list and the team row's players array. It
        // must also clear the Player's event, and isNull is also true when that field is absent.
        row(members, 0).findViewById(R.id.playerDeleteImgBtn).performClick();
        TestSupport.waitUntil("member removed", () -> TeamRosterContent.PLAYERS.isEmpty()
                && row("TeamPlayer", team.parseSelf.getObjectId()).optJSONArray("players").length() == 0);
        assertTrue(row("Player", memberId).isNull("event"));

        v.findViewById(R.id.btnTeamOptions).performClick();
        // In the options list, item 1 drops the team; item 0 removes it after confirmation, which
        // clears the team row's event.
        pick("Options", 1);
        toast("Successfully dropped team.");
        assertTrue(row("TeamPlayer", team.parseSelf.getObjectId()).optBoolean("dropped"));
        v.findViewById(R.id.btnTeamOptions).performClick();
        pick("Options", 0);
        press("Remove this team?", DialogInterface.BUTTON_POSITIVE);
        toast("Successfully removed team from roster.");
        assertTrue(row("TeamPlayer", team.parseSelf.getObjectId()).isNull("event"));
    }

    // Rules: "Undo Check-In" is offered only for a checked-in team and un-drop takes a
    // dropped team back.
    @Test
    public void undoCheckInAndUndropTeam() {
        TeamPlayer team = team("Owls", true);
        // Marking the team dropped on the server before opening the form makes item 1 of the
        // options read as un-drop.
        update("TeamPlayer", team.parseSelf.getObjectId(), json("dropped", true));
        EventActivity activity = open(event);
        rosterRow(roster(activity), team.name).performClick();
        View v = teamForm(activity).getView();
        TestSupport.waitUntil("team loaded", () -> text(v, R.id.teamNameText).equals(team.name));
        v.findViewById(R.id.btnTeamOptions).performClick();
        // The un-drop item keeps its player wording even for a team.
        assertEquals("Un-Drop Player", String.valueOf(org.robolectric.Shadows.shadowOf(alert("Options")).getItems()[1]));
        pick("Options", 1);
        toast("Successfully re-added player.");
        ShadowToast.reset();
        v.findViewById(R.id.btnTeamOptions).performClick();
        // For a checked-in team, item 2 is the undo of check-in.
        pick("Options", 2);
        toast("Player is no longer checked in.");
        JSONObject row = row("TeamPlayer", team.parseSelf.getObjectId());
        assertFalse(row.optBoolean("dropped"));
        assertFalse(row.optBoolean("checkedIn"));
        v.findViewById(R.id.btnTeamOptions).performClick();
        // With dropped and checkedIn both cleared, only two options remain, so the undo check-in
        // item is gone.
        assertEquals(2, org.robolectric.Shadows.shadowOf(alert("Options")).getItems().length);
    }

    private static TeamRosterFragment teamForm(EventActivity activity) {
        // Waits until the content is a TeamRosterFragment with a view, then until its progress
        // dialog is unset or hidden; a null progress counts as loaded.
        TestSupport.waitUntil("team form", () -> content(activity) instanceof TeamRosterFragment && content(activity).getView() != null);
        TeamRosterFragment form = (TeamRosterFragment) content(activity);
        TestSupport.waitUntil("team form loaded", () -> form.progress == null || !form.progress.isShowing());
        return form;
    }

    private org.json.JSONArray teams() {
        // Filters by this test's event pointer, so teams from other tests' events are not counted.
        return TestSupport.rows("TeamPlayer", json("event", pointer("Event", event.parseSelf.getObjectId())));
    }

    /** A team of the event with a new captain, made through the app's own model calls. */
    private TeamPlayer team(String name, boolean checkedIn) {
        TestSupport.Box<User> captain = new TestSupport.Box<>();
        // The captain is created as an inactive user with a unique email, so repeated runs do not
        // collide.
        User.createInactiveUserWithEmail(TestSupport.unique("cap") + "@example.com", "Cap", name, captain::set);
        TestSupport.Box<ParseObject> box = new TestSupport.Box<>();
        TeamPlayer.createNewTeamPlayer(TestSupport.unique(name + " "), captain.get("captain"), "1234", event, checkedIn,
                new BCPParseObjectCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, Exception e) {
                        box.set(object, e);
                    }
                });
        // Wraps the saved ParseObject in a TeamPlayer for the tests to use.
        return TeamPlayer.teamPlayerWithParseObject(box.get("team " + name));
    }
}
