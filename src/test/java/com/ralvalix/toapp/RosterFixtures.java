package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers of the roster, team and list tests: EventActivity opened on an event, its drawer, the
 * roster's rows, the app's dialogs answered and rows read back with the master key.
 */
final class RosterFixtures {

    private RosterFixtures() {
    }

    /** Opens the event with the intent EventList starts for it and waits for its first screen. */
    static EventActivity open(FullEvent event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("eventId", event.eventId);
        return started(intent);
    }

    /** Builds the EventActivity of a started intent and waits for its first screen. */
    static EventActivity started(Intent intent) {
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        String eventId = intent.getStringExtra("eventId");
        TestSupport.waitUntil("event loaded", () -> EventActivity.currentEvent != null
                && eventId.equals(EventActivity.currentEvent.eventId) && content(activity) != null);
        return activity;
    }

    static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Picks a drawer item of EventActivity. */
    static void drawer(EventActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        TestSupport.settle(100);
    }

    /** Waits for the roster screen and for its players to load. */
    static RosterFragment roster(EventActivity activity) {
        TestSupport.waitUntil("roster screen", () -> content(activity) instanceof RosterFragment
                && content(activity).getView() != null);
        RosterFragment roster = (RosterFragment) content(activity);
        settled(roster);
        return roster;
    }

    /** Waits until the roster's loading dialog has gone. */
    static void settled(RosterFragment roster) {
        TestSupport.waitUntil("roster loaded", () -> roster.progress == null || !roster.progress.isShowing());
        TestSupport.settle(200);
    }

    /** The laid-out row of a list at this position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The roster row that shows this name. */
    static View rosterRow(RosterFragment roster, String name) {
        RecyclerView list = roster.getView().findViewById(R.id.rosterList);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView label = row.findViewById(R.id.playerName);
            if (label == null) {
                label = row.findViewById(R.id.txtTeamName);
            }
            if (label.getText().toString().contains(name)) {
                return row;
            }
        }
        throw new AssertionError("no roster row for " + name);
    }

    /** Waits for the dialog fragment of this type to show its view. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        TestSupport.waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isAdded()) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Waits for a dialog with this title and presses one of its buttons. */
    static void press(String title, int button) {
        alert(title).getButton(button).performClick();
        TestSupport.settle(100);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text. */
    static void toast(String text) {
        TestSupport.waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** A Parse row by objectId, read with the master key. */
    static JSONObject row(String className, String objectId) {
        return TestSupport.master("GET", "classes/" + className + "/" + objectId, null);
    }

}
