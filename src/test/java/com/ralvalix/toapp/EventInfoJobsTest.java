/*
 * Robolectric tests of the EventInfo dashboard, opened by handing an event to
 * EventList.onListFragmentInteraction. dashboard() opens it and waits until the event's name is
 * shown. Each test then presses dashboard buttons and checks the outcome: a toast, a confirmation
 * dialog, a pod dashboard, or EventActivity started with the event's id. It also checks the
 * started, currentRound and ended fields of the Event row. setUp clears sticky bus events and the
 * fragment held by PodContent, so that state from one test does not leak into the next.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/**
 * The older event dashboard (EventInfo) in the event list. Its only way in is the event
 * list's pod listener (a pod row), so each test first hands an event to that listener.
 */
@RunWith(RobolectricTestRunner.class)
public class EventInfoJobsTest {

    private User user;

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        // Clears the fragment PodContent holds, so that a pod list from an earlier test is not
        // reused.
        PodContent.setFragment(null);
        user = TestSupport.newUser("Dashboard");
    }

    private static EventInfo dashboard(EventList home, FullEvent event) {
        // The dashboard's only entry point is the list's interaction callback, and the transaction
        // it commits is executed on the next line.
        home.onListFragmentInteraction(event);
        home.getSupportFragmentManager().executePendingTransactions();
        EventInfo info = content(home, EventInfo.class);
        TextView name = info.getView().findViewById(R.id.infoEventName);
        // The dashboard fills in asynchronously, and a matching name marks it as loaded.
        TestSupport.waitUntil("dashboard loaded", () -> event.eventName.equals(name.getText().toString()));
        return info;
    }

    // The dashboard shows the event and its pods; a pod opens its own dashboard.
    @Test
    public void dashboardShowsEventAndOpensPod() {
        FullEvent parent = TestSupport.newEvent(TestSupport.unique("Championship "), 1, 3, null);
        FullEvent pod = TestSupport.newEvent(TestSupport.unique("Pod A "), 1, 3, null);
        // Pointing the pod's parentEvent at the championship makes it one of that event's pods.
        update("Event", pod.parseSelf.getObjectId(), json("parentEvent", pointer("Event", parent.parseSelf.getObjectId())));
        EventList home = eventList();
        EventInfo info = dashboard(home, parent);
        View v = info.getView();
        assertEquals("Start Event", ((Button) v.findViewById(R.id.startEndEventButton)).getText().toString());
        // Pairings stay hidden before the event has started.
        assertEquals(View.GONE, v.findViewById(R.id.pairingsButton).getVisibility());
        // The pods button appears only once the pods have loaded.
        TestSupport.waitUntil("pods button", () -> v.findViewById(R.id.podsButton).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.podsButton).performClick();
        PodFragment pods = tagged(home, "fragment_pod", PodFragment.class);
        RecyclerView list = pods.getView().findViewById(R.id.podList);
        rowShowing(list, pod.eventName).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // The new EventInfo must be a different instance from the parent's and must show the pod's
        // name.
        TestSupport.waitUntil("pod dashboard", () -> {
            EventInfo shown = (EventInfo) home.getSupportFragmentManager().findFragmentById(R.id.flContent);
            return shown != info && pod.eventName.equals(((TextView) shown.getView().findViewById(R.id.infoEventName)).getText().toString());
        });
        TestSupport.waitUntil("pod list closed", () -> home.getSupportFragmentManager().findFragmentByTag("fragment_pod") == null);
    }

    // Before the start, Roster opens the event screen; "Start Event" starts the event and
    // opens it there.
    @Test
    public void dashboardStartsEventOnEventScreen() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Dash Start "), 1, 3, null);
        // Two players are registered, so the event can be started from the dashboard.
        TestSupport.newPlayer(event, "Alice", true);
        TestSupport.newPlayer(event, "Bruno", true);
        EventList home = eventList();
        View v = dashboard(home, event).getView();
        v.findViewById(R.id.rosterButton).performClick();
        opensEventScreen(home, event);
        v.findViewById(R.id.startEndEventButton).performClick();
        // Item 0 confirms the start, and then both the event screen and the stored started flag
        // are checked.
        pickItem(dialog("Start this Event?"), 0);
        opensEventScreen(home, event);
        assertTrue(row("Event", event.parseSelf.getObjectId()).optBoolean("started"));
    }

    // Rules: Pairings and Next Round open the event screen; results are e-mailed and
    // submitted to a league (on the event screen) only once the event has ended; "End Event" ends
    // it and Placings opens the event screen.
    @Test
    public void dashboardEndsEventThenEmailsResults() {
        // Built as already played, with two rounds, so that moving to the next round gives round
        // 2.
        FullEvent event = playedEvent(TestSupport.unique("Dash Open "), 1, false, d -> d.put("numberOfRounds", 2), "Alice", "Bruno");
        EventList home = eventList();
        View v = dashboard(home, event).getView();
        Button startEnd = v.findViewById(R.id.startEndEventButton);
        // A started event labels the start/end button "End Event".
        TestSupport.waitUntil("started labels", () -> "End Event".equals(startEnd.getText().toString()));
        v.findViewById(R.id.pairingsButton).performClick();
        opensEventScreen(home, event);
        v.findViewById(R.id.nextRoundButton).performClick();
        pickItem(dialog("Move to the next round?"), 0);
        opensEventScreen(home, event);
        assertEquals(2, row("Event", event.parseSelf.getObjectId()).optInt("currentRound"));
        // The options button reveals the e-mail and league-submission buttons.
        v.findViewById(R.id.optionsEventButton).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.emailResultsButton).getVisibility());
        v.findViewById(R.id.emailResultsButton).performClick();
        // Both actions are refused while the event is still running.
        toast("You must end the tournament before results can be emailed to you.");
        v.findViewById(R.id.submitTokenButton).performClick();
        toast("You must end this event before you can submit it to a League.");

        startEnd.performClick();
        pickItem(dialog("End this Event?"), 0);
        TestSupport.waitUntil("ended", () -> row("Event", event.parseSelf.getObjectId()).optBoolean("ended"));

        // The dashboard is opened again so that it reloads the ended state.
        View again = dashboard(home, event).getView();
        // Once the event has ended, the start/end button is hidden.
        TestSupport.waitUntil("ended labels", () -> again.findViewById(R.id.startEndEventButton).getVisibility() == View.GONE);
        again.findViewById(R.id.optionsEventButton).performClick();
        again.findViewById(R.id.emailResultsButton).performClick();
        toast("Your results have been emailed to you.");
        // The results mail reaches the creator's address, and its subject includes the event name.
        TestSupport.waitUntil("results mail", () -> subjects(user.email).contains("Results of " + event.eventName));
        assertTrue(texts(again).contains(event.eventName));
        again.findViewById(R.id.submitTokenButton).performClick();
        opensEventScreen(home, event);
        again.findViewById(R.id.placingsButton).performClick();
        opensEventScreen(home, event);
    }

    /** Waits for the dashboard to open the event in EventActivity, as the event list's rows do. */
    private static void opensEventScreen(EventList home, FullEvent event) {
        // Checks that the dashboard started EventActivity with this event's eventId, using the
        // same helper as the event list's row tests.
        assertEquals(event.eventId, ListsTest.startedScreen(home, EventActivity.class).getStringExtra("eventId"));
    }
}
