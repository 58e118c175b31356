/*
 * Robolectric tests of the event screen's drawer jobs and of which screen an event opens on, run
 * against a backend with a fresh organiser per test. Each test creates events through TestSupport,
 * changes stored rows with update(...) where a state such as started or ended is needed, opens
 * EventActivity through helpers imported from TestSupport and RosterFixtures, then acts through
 * the drawer and checks the next intent, shown fragment, toasts and stored rows. The reset test
 * builds a started event in order: four players, first-round pairings, then the tournament start,
 * each waited on through a TestSupport.Box.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RosterFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.util.Date;

/** Jobs of the event screen's drawer: pods, reset, share, edit, back to the list; first screen. */
@RunWith(RobolectricTestRunner.class)
public class EventMenuTest {

    @Before
    public void setUp() {
        // Sticky bus events from earlier tests are cleared before a new organiser is logged in, so
        // no stale event reaches the new screens.
        EventBus.getDefault().removeAllStickyEvents();
        TestSupport.newUser("Organizer");
    }

    // Rules: a running event opens on its pairings (seated ones for a board game), an ended
    // one on its placings.
    @Test
    public void runningAndEndedEventsOpenOnPairingsAndPlacings() {
        FullEvent running = TestSupport.newEvent(TestSupport.unique("Running "), 1, 3, null);
        // Started with round 1 current and not ended, so the event counts as running when it
        // opens.
        update("Event", running.parseSelf.getObjectId(), json("started", true, "currentRound", 1));
        assertTrue(content(open(running)) instanceof PairingFragment);

        // Game system 50 makes this a board game event, which opens on the seated pairings
        // instead.
        FullEvent board = TestSupport.newEvent(TestSupport.unique("Board "), 50, 3, null);
        update("Event", board.parseSelf.getObjectId(), json("started", true, "currentRound", 1));
        assertTrue(content(open(board)) instanceof SeatedPairingFragment);

        FullEvent ended = TestSupport.newEvent(TestSupport.unique("Ended "), 1, 3, null);
        // Ended after its third round; placings replace pairings as the first screen.
        update("Event", ended.parseSelf.getObjectId(), json("started", true, "ended", true, "currentRound", 3));
        RoundFixtures.screen(open(ended), PlacingsFragment.class);
    }

    // "Pods" shows once the event has sub-events; a pod opens in its own event screen, and
    // back on the main event's screen the menu acts on the main event again.
    @Test
    public void openPod() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Main "), 1, 3, null);
        FullEvent pod = TestSupport.newEvent(TestSupport.unique("Pod "), 1, 3, null);
        // The parentEvent pointer is what makes the second event a pod of the first.
        update("Event", pod.parseSelf.getObjectId(), json("parentEvent", pointer("Event", event.parseSelf.getObjectId())));
        EventActivity activity = open(event);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Pods is shown only once the sub-event has been found, so the test waits for the item to
        // become visible.
        TestSupport.waitUntil("Pods shown", () -> nav.getMenu().findItem(R.id.nav_Pods).isVisible());
        drawer(activity, R.id.nav_Pods);
        PodFragment pods = dialog(activity, PodFragment.class);
        RecyclerView list = pods.getView().findViewById(R.id.podList);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        Intent next = nextStarted(activity);
        assertEquals(pod.eventId, next.getStringExtra("eventId"));
        EventActivity podScreen = started(next);
        assertEquals(pod.eventName, podScreen.getTitle().toString());
        roster(podScreen);
        // Resuming the main screen must point the static EventActivity.currentEvent back at the
        // main event, which the pod screen had changed.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(event.eventId, EventActivity.currentEvent.eventId);
    }

    // "Reset Round" takes a running event back to its beginning; round 1's pairings go.
    @Test
    public void resetEventToBeginning() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Reset "), 1, 3, null);
        for (int i = 0; i < 4; i++) {
            // Four players give two games in round 1, as checked after the start.
            TestSupport.newPlayer(event, TestSupport.unique("R" + i), true);
        }
        TestSupport.Box<String> paired = new TestSupport.Box<>();
        // Pairing and start are asynchronous; each result goes into a Box and get waits for it, so
        // the tournament only starts after pairings exist.
        event.generateLambdaFirstRoundPairings(org.robolectric.RuntimeEnvironment.getApplication(), new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                paired.set(result, e);
            }
        });
        paired.get("round 1 pairings");
        TestSupport.Box<Boolean> startedBox = new TestSupport.Box<>();
        event.startTournament(new BCPBoolCallback<Boolean>() {
            @Override
            public void done(Boolean result, Exception e) {
                startedBox.set(result, e);
            }
        });
        startedBox.get("event started");
        assertEquals(2, pairings(event).length());

        EventActivity activity = open(event);
        // The fragment before the reset is kept so the wait below can tell when a new one replaces
        // it.
        androidx.fragment.app.Fragment before = content(activity);
        drawer(activity, R.id.nav_Reset);
        // Two choices for round 1 of a running event; index 0 goes back to before the start.
        assertEquals(2, shadowOf(alert("Reset to which round?")).getItems().length);
        pick("Reset to which round?", 0);
        toast("Round reset.");
        TestSupport.waitUntil("pairings reopened", () -> content(activity) != before);
        RoundFixtures.screen(activity, PairingFragment.class);
        JSONObject row = row("Event", event.parseSelf.getObjectId());
        // The stored event is back to round 0 and not started, and its round 1 pairings are
        // deleted.
        assertEquals(0, row.optInt("currentRound"));
        assertFalse(row.optBoolean("started"));
        assertEquals(0, pairings(event).length());
    }

    // Rule: an event that has not started cannot be reset.
    @Test
    public void noResetBeforeStart() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Fresh "), 1, 3, null);
        EventActivity activity = open(event);
        // roster waits for the event's first screen before the drawer is used.
        roster(activity);
        drawer(activity, R.id.nav_Reset);
        toast("You cannot reset an event that has not yet started.");
    }

    // "Share Event" sends the event's public link.
    @Test
    public void shareEventLink() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Share "), 1, 3, null);
        EventActivity activity = open(event);
        roster(activity);
        drawer(activity, R.id.nav_Share);
        Intent share = nextStarted(activity);
        // The share may arrive wrapped in a chooser; the inner intent then carries the send action
        // and text.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.tournament-host.example/event/" + event.url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // "Edit Event" opens the event's form filled in; a changed name is saved to the event.
    @Test
    public void editEvent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Edit "), 1, 3, data -> data.put("eventEndDate", new Date()));
        EventActivity activity = open(event);
        drawer(activity, R.id.nav_Edit);
        // The edit form is built from the intent the drawer item started.
        EventCreationActivity edit = Robolectric.buildActivity(EventCreationActivity.class, nextStarted(activity)).setup().get();
        EventCreation1 form = form(edit);
        assertEquals(event.eventName, text(form.getView(), R.id.eventNameValue));
        String renamed = TestSupport.unique("Renamed ");
        type(form.getView(), R.id.eventNameValue, renamed);
        form.getView().findViewById(R.id.btnSaveEvent).performClick();
        // Saving moves on to another screen; once that has started the stored name is checked.
        TestSupport.waitUntil("event screen", () -> shadowOf(edit).getNextStartedActivity() != null);
        assertEquals(renamed, row("Event", event.parseSelf.getObjectId()).optString("name"));
    }

    // Older dashboard: EventInfo's "Edit Event" opens the same form for its event.
    @Test
    public void editFromEventDashboard() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Dash "), 1, 3, null);
        // Built without an intent; the list-fragment callback is called directly to open the older
        // dashboard for the event.
        EventList list = Robolectric.buildActivity(EventList.class).setup().get();
        StartScreens.eventsLoaded(list);
        list.onListFragmentInteraction(event);
        TestSupport.waitUntil("dashboard", () -> content(list) instanceof EventInfo && content(list).getView() != null);
        View dashboard = content(list).getView();
        TestSupport.waitUntil("event shown", () -> event.eventName.equals(text(dashboard, R.id.infoEventName)));
        dashboard.findViewById(R.id.editButton).performClick();
        // Finds the started intent for the creation screen, which must carry the dashboard's event
        // id.
        Intent intent = ListsTest.startedScreen(list, EventCreationActivity.class);
        assertEquals(event.eventId, intent.getStringExtra("eventId"));
        EventCreationActivity edit = Robolectric.buildActivity(EventCreationActivity.class, intent).setup().get();
        assertEquals(event.eventName, text(form(edit).getView(), R.id.eventNameValue));
    }

    // "All Events" goes back to the event list.
    @Test
    public void backToEventList() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Back "), 1, 3, null);
        EventActivity activity = open(event);
        drawer(activity, R.id.nav_Events);
        EventList list = Robolectric.buildActivity(EventList.class, nextStarted(activity)).setup().get();
        // The list built from the drawer's intent must load the organiser's events, including this
        // one.
        TestSupport.waitUntil("my events listed", () -> TOEventContent.EVENTS.stream().anyMatch(e -> e.eventId.equals(event.eventId)));
        assertTrue(content(list) instanceof EventFragment);
    }

    private static EventCreation1 form(EventCreationActivity edit) {
        // The form is returned only once it is the content fragment and its view exists, so
        // callers can read its fields.
        TestSupport.waitUntil("event form", () -> content(edit) instanceof EventCreation1 && content(edit).getView() != null);
        return (EventCreation1) content(edit);
    }

    private static org.json.JSONArray pairings(FullEvent event) {
        // Pairing rows whose event pointer names this event; the reset test expects 2 after the
        // start and 0 after the reset.
        return TestSupport.rows("Pairing", json("event", pointer("Event", event.parseSelf.getObjectId())));
    }
}
