package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Helpers for the organiser's screens (event list drawer, event screens, shop, leagues, payments):
 * open screens as the app does, find rows and dialogs, and set up played events.
 */
final class OrganizerFixtures {

    private OrganizerFixtures() {
    }

    /** The organiser's home screen, as LoginActivity opens it for the logged-in user. */
    static EventList eventList() {
        EventList list = Robolectric.buildActivity(EventList.class).setup().get();
        StartScreens.eventsLoaded(list);
        TestSupport.settle(300);
        return list;
    }

    /** Picks a drawer item of a screen with R.id.nav_view. */
    static void drawer(FragmentActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(nav.getMenu().findItem(itemId));
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Waits until the content area shows a fragment of the class. */
    static <T extends Fragment> T content(FragmentActivity activity, Class<T> type) {
        TestSupport.waitUntil(type.getSimpleName() + " shown", () -> type.isInstance(
                activity.getSupportFragmentManager().findFragmentById(R.id.flContent)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.flContent));
    }

    /** The placings screen once it holds the screen's own event (PlacingsContent is shared). */
    static PlacingsFragment placings(EventActivity screen) {
        PlacingsFragment f = content(screen, PlacingsFragment.class);
        TestSupport.waitUntil("placings of " + EventActivity.eventId, () -> PlacingsContent.currentEvent != null
                && PlacingsContent.currentEvent.eventId.equals(EventActivity.eventId));
        return f;
    }

    /** Waits until a fragment (e.g. a dialog) of the class is added under the tag. */
    static <T extends Fragment> T tagged(FragmentActivity activity, String tag, Class<T> type) {
        TestSupport.waitUntil(tag + " shown", () -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Waits until the list has at least n rows and returns it. */
    static RecyclerView rows(RecyclerView list, int n) {
        TestSupport.waitUntil(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= n);
        return list;
    }

    /** The row view at the adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        rows(list, position + 1);
        TestSupport.waitUntil("row " + position + " laid out", () -> holder(list, position) != null);
        return holder(list, position).itemView;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        if (h == null && position < list.getAdapter().getItemCount()) {
            list.scrollToPosition(position);
        }
        return h;
    }

    /** The index of the first row whose texts contain the text, or -1. */
    static int rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h == null) {
                list.scrollToPosition(i);
                TestSupport.settle(60);
                h = list.findViewHolderForAdapterPosition(i);
            }
            if (h != null && texts(h.itemView).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until a row shows the text and returns that row's view. */
    static View rowShowing(RecyclerView list, String text) {
        TestSupport.waitUntil("a row with " + text, () -> list.getAdapter() != null && rowWith(list, text) >= 0);
        return list.findViewHolderForAdapterPosition(rowWith(list, text)).itemView;
    }

    /** All texts of a view tree, joined by '|'. */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString();
    }

    private static void collect(View view, StringBuilder b) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            b.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /** Waits for a toast with the text. */
    static void toast(String text) {
        TestSupport.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The newest dialog once it has the title (AlertDialogs of both kinds). */
    static Dialog dialog(String title) {
        TestSupport.waitUntil("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a list item (setItems) of an android.app or androidx AlertDialog. */
    static void pickItem(Dialog d, int which) {
        android.widget.ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(list.getChildAt(which) != null ? list.getChildAt(which) : list, which, which);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of an android.app or androidx AlertDialog. */
    static void press(Dialog d, int button) {
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(button).performClick();
        }
    }

    /** Sets columns of the logged-in user with the master key (points, subscription: test code only). */
    static void setUser(JSONObject fields) {
        TestSupport.master("PUT", "users/" + User.getCurrentUser().parseSelf.getObjectId(), fields);
    }

    static JSONObject row(String className, String objectId) {
        return TestSupport.master("GET", "classes/" + className + "/" + objectId, null);
    }

    static String create(String className, JSONObject fields) {
        try {
            return TestSupport.master("POST", "classes/" + className, fields).getString("objectId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The subjects of the outbox mails to the address. */
    static List<String> subjects(String address) {
        List<String> found = new ArrayList<>();
        for (JSONObject mail : TestSupport.mailTo(address)) {
            found.add(mail.optString("subject"));
        }
        return found;
    }

    static JSONArray where(String className, Object... keyValues) {
        return TestSupport.rows(className, json(keyValues));
    }

    /**
     * A one-round event of the logged-in organiser, played by checked-in players (or teams, when
     * extra sets teamEvent) of these first names: round 1 paired by the event API, each game won
     * 20-5 by the name that sorts first, and the event ended when asked.
     */
    static FullEvent playedEvent(String name, int gameCode, boolean end, Consumer<HashMap<String, Object>> extra, String... firstNames) {
        FullEvent event = TestSupport.newEvent(name, gameCode, 1, extra);
        Map<String, String> names = new HashMap<>();
        for (String first : firstNames) {
            if (event.teamEvent) {
                TestSupport.Box<com.parse.ParseObject> team = new TestSupport.Box<>();
                TeamPlayer.createNewTeamPlayer(first, User.getCurrentUser(), "secret", event, true, team::set);
                names.put(team.get("team " + first).getObjectId(), first);
            } else {
                names.put(TestSupport.newPlayer(event, first, true).parseSelf.getObjectId(), first);
            }
        }
        TestSupport.Box<String> paired = new TestSupport.Box<>();
        AmazonUtil.generateLambdaPairings(event, 1, RuntimeEnvironment.getApplication(), paired::set);
        paired.get("round 1 of " + name);
        String[] cls = event.teamEvent ? new String[]{"TeamPairing", "teamPlayer1", "teamPlayer2"} : new String[]{"Pairing", "player1", "player2"};
        JSONArray rows = where(cls[0], "event", pointer("Event", event.parseSelf.getObjectId()), "round", 1);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (!r.has(cls[2])) {
                continue;
            }
            String a = names.get(r.optJSONObject(cls[1]).optString("objectId"));
            String b = names.get(r.optJSONObject(cls[2]).optString("objectId"));
            boolean aWins = a.compareTo(b) < 0;
            if (event.teamEvent) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("metrics", java.util.Arrays.asList("gamePoints"));
                data.put("player1", java.util.Collections.singletonMap("gamePoints", aWins ? 20 : 5));
                data.put("player2", java.util.Collections.singletonMap("gamePoints", aWins ? 5 : 20));
                TestSupport.Box<String> scored = new TestSupport.Box<>();
                AmazonUtil.submitTeamGameScore(new LambdaTeamScoreSubmissionClass(r.optString("objectId"), data),
                        RuntimeEnvironment.getApplication(), scored::set);
                scored.get("team score");
                continue;
            }
            update("Game", r.optJSONObject("player1Game").optString("objectId"), json("gameResult", aWins ? 2 : 0, "gamePoints", aWins ? 20 : 5));
            update("Game", r.optJSONObject("player2Game").optString("objectId"), json("gameResult", aWins ? 0 : 2, "gamePoints", aWins ? 5 : 20));
            update(cls[0], r.optString("objectId"), json("isDone", true));
        }
        if (end) {
            TestSupport.Box<Boolean> ended = new TestSupport.Box<>();
            AmazonUtil.endLambdaTournament(event, RuntimeEnvironment.getApplication(), ended::set);
            ended.get("end " + name);
        } else {
            TestSupport.Box<String> placed = new TestSupport.Box<>();
            AmazonUtil.updateFirebasePlacings(event, RuntimeEnvironment.getApplication(), placed::set);
            placed.get("placings of " + name);
        }
        TestSupport.Box<FullEvent> loaded = new TestSupport.Box<>();
        FullEvent.loadEventWithEventId(event.eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent e, Exception error) {
                loaded.set(e, error);
            }
        });
        return loaded.get("reload " + name);
    }

    /** One event's screen, as the event list opens it. */
    static EventActivity eventScreen(String eventId) {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), EventActivity.class)
                .putExtra("eventId", eventId);
        EventActivity screen = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        TestSupport.waitUntil("event loaded", () -> EventActivity.currentEvent != null && eventId.equals(EventActivity.currentEvent.eventId));
        TestSupport.settle(300);
        return screen;
    }

    /** The item of a fragment's own options menu, as the fragment inflates it. */
    static android.view.MenuItem menuItem(Fragment fragment, int id) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(fragment.getContext());
        fragment.onCreateOptionsMenu(menu, new android.view.MenuInflater(fragment.getContext()));
        android.view.MenuItem item = menu.findItem(id);
        assertNotNull("menu item " + id, item);
        return item;
    }

    /** The first text field inside a dialog. */
    static android.widget.EditText field(Dialog d) {
        return firstField(d.getWindow().getDecorView());
    }

    private static android.widget.EditText firstField(View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText found = firstField(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
