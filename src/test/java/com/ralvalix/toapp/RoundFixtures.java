package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers of the running-rounds tests: an event with checked-in players, EventActivity opened on
 * it, the app's dialogs answered, the realtime tree read.
 */
final class RoundFixtures {

    private RoundFixtures() {
    }

    /** An event of the logged-in user with the given number of checked-in players (first names unique). */
    static FullEvent eventWithPlayers(String name, int gameCode, int rounds, int players) {
        FullEvent event = TestSupport.newEvent(TestSupport.unique(name + " "), gameCode, rounds, null);
        for (int i = 0; i < players; i++) {
            TestSupport.newPlayer(event, TestSupport.unique("P" + i), true);
        }
        return event;
    }

    /** A team event with checked-in teams of the given size; members are players of the event. */
    static FullEvent teamEvent(String name, int teams, int members) {
        FullEvent event = TestSupport.newEvent(TestSupport.unique(name + " "), 1, 3, d -> d.put("teamEvent", true));
        for (int t = 0; t < teams; t++) {
            TestSupport.Box<com.parse.ParseObject> created = new TestSupport.Box<>();
            TeamPlayer.createNewTeamPlayer(TestSupport.unique("Team" + t + " "), User.getCurrentUser(), "1234", event, true, created::set);
            TeamPlayer team = TeamPlayer.teamPlayerWithParseObject(created.get("team " + t));
            for (int m = 0; m < members; m++) {
                TestSupport.Box<String> added = new TestSupport.Box<>();
                team.addPlayer(TestSupport.newPlayer(event, TestSupport.unique("T" + t + "M" + m), true), added::set);
                added.get("member " + m);
            }
        }
        return event;
    }

    /** Opens the event as EventList does (eventId extra) and waits until it has loaded. */
    static EventActivity open(FullEvent event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("eventId", event.eventId);
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        TestSupport.waitUntil("event loaded", () -> EventActivity.currentEvent != null
                && event.eventId.equals(EventActivity.currentEvent.eventId) && content(activity) != null);
        return activity;
    }

    /** Round 1 through the app's own calls (the start button's path, without its dialogs). */
    static void start(FullEvent event) {
        TestSupport.Box<String> paired = new TestSupport.Box<>();
        event.generateLambdaFirstRoundPairings(RuntimeEnvironment.getApplication(), new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                paired.set(s, e);
            }
        });
        paired.get("round 1 pairings");
        TestSupport.Box<Boolean> started = new TestSupport.Box<>();
        event.startTournament(new BCPBoolCallback<Boolean>() {
            @Override
            public void done(Boolean b, Exception e) {
                started.set(b, e);
            }
        });
        started.get("start");
    }

    /** The round's Pairing rows (app's own query). */
    static List<Pairing> roundPairings(FullEvent event, int round) {
        TestSupport.Box<ArrayList> box = new TestSupport.Box<>();
        Pairing.loadPairingsWithEventId(event.eventId, round, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList list, Exception e) {
                box.set(list, e);
            }
        });
        List<Pairing> found = new ArrayList<>();
        for (Object o : box.get("pairings of round " + round)) {
            found.add((Pairing) o);
        }
        return found;
    }

    /** Saves a result for the pairing through ScoreFragment's save path: player 1 wins 20 to 10. */
    static void score(Pairing pairing) {
        ScoreFragment saver = new ScoreFragment();
        saver.p = pairing;
        HashMap<String, Object> win = new HashMap<>();
        win.put("gamePoints", 20);
        win.put("gameResult", 2);
        HashMap<String, Object> loss = new HashMap<>();
        loss.put("gamePoints", 10);
        loss.put("gameResult", 0);
        TestSupport.Box<String> box = new TestSupport.Box<>();
        saver.saveResults(win, loss, box::set);
        box.get("score table " + pairing.table);
    }

    /** Scores every open pairing of the round and waits until the tree shows them done. */
    static void scoreRound(FullEvent event, int round) {
        for (Pairing p : roundPairings(event, round)) {
            if (!p.isDone) {
                score(p);
            }
        }
        TestSupport.waitUntil("round " + round + " done in the tree", () -> {
            List<JSONObject> ps = treePairings(event, round);
            return !ps.isEmpty() && ps.stream().allMatch(p -> p.optBoolean("isDone"));
        });
    }

    /** Waits for the screen EventActivity shows at launch. */
    static <T extends Fragment> T screen(EventActivity activity, Class<T> type) {
        TestSupport.waitUntil(type.getSimpleName(), () -> type.isInstance(content(activity)) && content(activity).getView() != null);
        T fragment = type.cast(content(activity));
        if (fragment instanceof PairingFragment || fragment instanceof SeatedPairingFragment || fragment instanceof PlacingsFragment) {
            TestSupport.waitUntil(type.getSimpleName() + " loaded", () -> !loading(fragment));
            TestSupport.settle(300);
        }
        return fragment;
    }

    /** The toolbar's menu item with this id (the options menu the user opens). */
    static MenuItem menuItem(EventActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TestSupport.waitUntil("menu item", () -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    static Fragment content(EventActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Drawer "Pairings"; waits for the pairing screen of the event's current round. */
    static <T extends Fragment> T pairings(EventActivity activity, Class<T> type) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_Pairings));
        Fragment before = content(activity);
        TestSupport.waitUntil("new pairing screen", () -> content(activity) != before);
        return screen(activity, type);
    }

    private static boolean loading(Fragment f) {
        android.app.ProgressDialog p = f instanceof PairingFragment ? ((PairingFragment) f).progress
                : f instanceof PlacingsFragment ? ((PlacingsFragment) f).progress : ((SeatedPairingFragment) f).progress;
        return p != null && p.isShowing();
    }

    /** Waits for the latest dialog fragment of this type to show. */
    static <T extends androidx.fragment.app.DialogFragment> T dialog(EventActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        TestSupport.waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The row view at this position of a screen's list, laid out. */
    static View row(Fragment screen, int position) {
        RecyclerView list = screen.getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The event's pairings of a round in the tree. */
    static List<JSONObject> treePairings(FullEvent event, int round) {
        List<JSONObject> found = new ArrayList<>();
        Object all = tree("BCPPairings/" + event.eventId);
        if (all instanceof JSONObject) {
            JSONObject o = (JSONObject) all;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                JSONObject p = o.optJSONObject(it.next());
                if (p != null && p.optInt("roundNumber") == round) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    /** The Event row of this event (master key). */
    static JSONObject eventRow(FullEvent event) {
        try {
            JSONArray rows = TestSupport.rows("Event", new JSONObject().put("eventId", event.eventId));
            assertTrue("event row", rows.length() == 1);
            return rows.getJSONObject(0);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
