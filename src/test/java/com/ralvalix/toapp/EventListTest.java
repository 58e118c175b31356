/*
 * Robolectric tests that drive the organiser's event list from real screens against a backend:
 * each test creates a fresh user and events through TestSupport, opens the list via StartScreens,
 * then acts through views, menus, drawer items and touch events and checks both the shown rows and
 * the stored rows. The private helpers at the end locate rows, menu items, dialogs and the current
 * content fragment, each by passing a condition to TestSupport.waitUntil. Several tests read the
 * static lists TOEventContent.EVENTS and ALL_EVENTS, so the @Before method resets the static state
 * that would otherwise carry over between tests.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The organiser's event list (EventList, EventFragment, drawer, menu). */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    /**
     * One day in milliseconds, 86,400,000; declared long so that 400 * DAY (34,560,000,000) does
     * not overflow int arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void clean() {
        // Static state is shared by every test in the JVM: sticky bus events, the list's filter
        // string and the minimum version raised by updatePromptFromChecker are cleared here so one
        // test's filter or update threshold cannot shape the next test's list.
        TestSupport.appReady();
        EventBus.getDefault().removeAllStickyEvents();
        TOEventContent.filterString = null;
        TOApplication.minVersion = 0;
    }

    // The events I own are listed, with their venue, when the event list opens.
    @Test
    public void myEventsListed() {
        TestSupport.newUser("Lister");
        String name = TestSupport.unique("Mine ");
        TestSupport.newEvent(name, 1, 3, null);
        EventList list = StartScreens.eventListFromStart();
        // city waits for the row first, so the venue is read only once the event is on screen.
        String venue = city(list, name);
        assertTrue(venue, venue.contains("Springfield"));
    }

    // Events at my game stores and those I organise are listed too, others' are not.
    @Test
    public void listHasStoreAndOrganiserEventsOnly() throws Exception {
        // The three events are created while the first user is logged in; the second user then
        // owns none of them and can reach them only through the links made below.
        TestSupport.newUser("Owner");
        FullEvent atStore = TestSupport.newEvent(TestSupport.unique("At store "), 1, 3, null);
        FullEvent organised = TestSupport.newEvent(TestSupport.unique("Organised "), 1, 3, null);
        FullEvent others = TestSupport.newEvent(TestSupport.unique("Others "), 1, 3, null);
        User me = TestSupport.newUser("Organiser");
        // A _User pointer to the organiser, reused both as the store's organiser list entry and as
        // the event's organiser list entry.
        JSONObject mePointer = TestSupport.pointer("_User", me.parseSelf.getObjectId());
        // The store is created with the master key and names the organiser, so atStore becomes
        // visible only through the store link.
        JSONObject store = TestSupport.master("POST", "classes/BCPGameStore", new JSONObject()
                .put("name", "Store " + me.email).put("tournamentOrganizers", new JSONArray().put(mePointer)));
        TestSupport.master("PUT", "classes/Event/" + atStore.parseSelf.getObjectId(), new JSONObject()
                .put("gameStore", TestSupport.pointer("BCPGameStore", store.getString("objectId"))));
        // organised lists the organiser directly, while others gets no link at all and serves as
        // the negative case.
        TestSupport.master("PUT", "classes/Event/" + organised.parseSelf.getObjectId(), new JSONObject()
                .put("tournamentOrganizers", new JSONArray().put(mePointer)));

        EventList list = StartScreens.eventListFromStart();
        waitShown(list, atStore.eventName);
        waitShown(list, organised.eventName);
        // Checked only after both linked events are shown, so the list has finished loading before
        // the absence of others is asserted.
        assertFalse(names(TOEventContent.ALL_EVENTS).contains(others.eventName));
    }

    // The search box filters the list by name (any case); the cancel button shows all again.
    @Test
    public void filterByName() {
        TestSupport.newUser("Filter");
        String tag = TestSupport.unique("");
        TestSupport.newEvent("Alpha " + tag, 1, 3, null);
        TestSupport.newEvent("Beta " + tag, 1, 3, null);
        EventList list = StartScreens.eventListFromStart();
        waitShown(list, "Beta " + tag);

        TextView box = list.findViewById(R.id.eventSearch);
        // Upper-case input against mixed-case names checks that the filter ignores case.
        box.setText("ALPHA");
        // Sends the keyboard's search action, which is what applies the filter rather than the
        // text change itself.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Alpha " + tag), names(TOEventContent.EVENTS));
        list.findViewById(R.id.cancelFilterButton).performClick();
        // The fresh user owns exactly these two events, so 2 means the filter was fully removed.
        assertEquals(2, TOEventContent.EVENTS.size());
        waitShown(list, "Alpha " + tag);
    }

    // Tapping an event opens EventActivity with its eventId.
    @Test
    public void tapOpensEvent() {
        TestSupport.newUser("Opener");
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Tapped "), 1, 3, null);
        EventList list = StartScreens.eventListFromStart();
        row(list, event.eventName).performClick();
        // The click starts the next activity; its intent must name EventActivity and carry the
        // tapped event's id.
        Intent open = TestSupport.nextStarted(list);
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(event.eventId, open.getStringExtra("eventId"));
    }

    // A swipe asks "Delete this Event?"; "No" keeps the event, "Yes" deletes it.
    @Test
    public void swipeDeletesEventAfterConfirm() throws Exception {
        TestSupport.newUser("Deleter");
        FullEvent kept = TestSupport.newEvent(TestSupport.unique("Kept "), 1, 3, null);
        FullEvent gone = TestSupport.newEvent(TestSupport.unique("Gone "), 1, 3, null);
        EventList list = StartScreens.eventListFromStart();

        swipe(list, kept.eventName);
        // Item 1 is "No"; the event must survive and the list reloads, which the hidden progress
        // dialog signals.
        shadowOf(deleteDialog()).clickOnItem(1);
        TestSupport.waitUntil("list reloaded", () -> !TOEventContent.frag.progress.isShowing());
        // Waiting for the kept row again matters because row() skips rows still slid aside by the
        // swipe.
        waitShown(list, kept.eventName);
        swipe(list, gone.eventName);
        // Item 0 is "Yes"; deletion is checked on the server first, then in the list.
        shadowOf(deleteDialog()).clickOnItem(0);
        TestSupport.waitUntil("event deleted", () -> TestSupport.rows("Event",
                json("eventId", gone.eventId)).length() == 0);
        TestSupport.waitUntil("row removed", () -> !names(TOEventContent.EVENTS).contains(gone.eventName));
        // The refused swipe must not have deleted anything: kept still has one stored row.
        assertEquals(1, TestSupport.rows("Event", json("eventId", kept.eventId)).length());
    }

    // The new-event button opens the creation screen.
    @Test
    public void newEventOpensCreation() {
        TestSupport.newUser("Creator");
        EventList list = StartScreens.eventListFromStart();
        list.findViewById(R.id.btnNewEvent).performClick();
        assertEquals(EventCreationActivity.class.getName(), TestSupport.nextStarted(list).getComponent().getClassName());
    }

    // The options menu lists my events of one game system.
    @Test
    public void optionsMenuListsOneGameSystem() {
        TestSupport.newUser("Gamer");
        String tag = TestSupport.unique("");
        TestSupport.newEvent("Forty " + tag, 1, 3, null);
        // The second argument differs (1 versus 4), so the two events belong to different game
        // systems.
        TestSupport.newEvent("Sigmar " + tag, 4, 3, null);
        EventList list = StartScreens.eventListFromStart();
        waitShown(list, "Forty " + tag);

        // The menu item is fetched by menuItem, which waits for the toolbar menu to be inflated
        // before selecting it.
        list.onOptionsItemSelected(menuItem(list, R.id.AoS_events));
        TestSupport.waitUntil("only the Age of Sigmar event",
                () -> names(TOEventContent.ALL_EVENTS).equals(List.of("Sigmar " + tag)));
        assertTrue(city(list, "Sigmar " + tag).contains("Springfield"));
    }

    // Check: search is for subscribers only.
    @Test
    public void searchIsForSubscribersOnly() {
        TestSupport.newUser("Free");
        EventList list = StartScreens.eventListFromStart();
        list.onOptionsItemSelected(menuItem(list, R.id.search_events));
        assertEquals("Event search is only available to subscribers.", ShadowToast.getTextOfLatestToast());
        // After the toast, the settle gives any screen change time to happen; the content must
        // still be the event list.
        TestSupport.settle(200);
        assertTrue(content(list) instanceof EventFragment);
    }

    // A subscriber searches public events by game system, name and dates.
    @Test
    public void subscriberSearchesPublicEvents() throws Exception {
        User user = TestSupport.newUser("Subscriber");
        String tag = TestSupport.unique("");
        TestSupport.newEvent("Search " + tag + " Forty", 1, 3, null);
        TestSupport.newEvent("Search " + tag + " Sigmar", 4, 3, null);
        TestSupport.newEvent("Search " + tag + " Later", 1, 3, d -> d.put("eventDate", new Date(System.currentTimeMillis() + 400 * DAY)));
        // The subscribed flag is set on the server, then the test logs out and back in so the user
        // the app loads already carries the flag.
        TestSupport.master("PUT", "users/" + user.parseSelf.getObjectId(), json("subscribed", true));
        StartScreens.logOut();
        LoginActivity login = StartScreens.loginFromStart();
        StartScreens.logIn(login, user.email, TestSupport.PASSWORD);
        EventList list = StartScreens.open(login, EventList.class);

        list.onOptionsItemSelected(menuItem(list, R.id.search_events));
        TestSupport.waitUntil("search screen", () -> content(list) instanceof EventSearch);
        ((Spinner) list.findViewById(R.id.spinner)).setSelection(0);
        // The upper-cased tag checks that the name search ignores case.
        StartScreens.type(list, R.id.eventName, tag.toUpperCase());
        list.findViewById(R.id.button6).performClick();
        waitShown(list, "Search " + tag + " Forty");
        // Exactly one result: Sigmar is out by game system, and Later, dated 400 days ahead, falls
        // outside the dates the form is left with.
        assertEquals(List.of("Search " + tag + " Forty"), names(TOEventContent.ALL_EVENTS));
    }

    // Account settings from the drawer are saved.
    @Test
    public void accountSettingsSaved() {
        User user = TestSupport.newUser("Settings");
        EventList list = StartScreens.eventListFromStart();
        drawer(list, R.id.nav_settings);
        TestSupport.waitUntil("settings screen", () -> content(list) instanceof UserSettings);
        StartScreens.type(list, R.id.firstName, "Renamed");
        list.findViewById(R.id.btnSaveChanges).performClick();
        TestSupport.waitUntil("saved", () -> "Save Successful!".equals(ShadowToast.getTextOfLatestToast()));
        // The saved name is read back from the stored user row, not from the screen.
        assertEquals("Renamed", StartScreens.userRow(user).optString("firstName"));

        // Leaving the screen before the save answers: the save still lands.
        drawer(list, R.id.nav_settings);
        TestSupport.waitUntil("settings screen again", () -> content(list) instanceof UserSettings);
        StartScreens.type(list, R.id.firstName, "Left");
        list.findViewById(R.id.btnSaveChanges).performClick();
        // The settings fragment is popped right after the click, before the save has answered.
        list.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.waitUntil("saved after leaving", () -> "Left".equals(StartScreens.userRow(user).optString("firstName")));
        // Lets the save's late callback run while the test is still alive, after its fragment has
        // left the screen.
        TestSupport.settle(300);
    }

    // Check: every field is required.
    @Test
    public void settingsNeedAllFields() {
        User user = TestSupport.newUser("Blank");
        EventList list = StartScreens.eventListFromStart();
        drawer(list, R.id.nav_settings);
        TestSupport.waitUntil("settings screen", () -> content(list) instanceof UserSettings);
        StartScreens.type(list, R.id.firstName, "Changed");
        // Emptying one field is enough for the check; the first name is changed too, so a wrong
        // save would show up in the stored row.
        StartScreens.type(list, R.id.lastName, "");
        list.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals("You must enter values for all page fields.", ShadowToast.getTextOfLatestToast());
        TestSupport.settle(300);
        // The stored first name must still be the one newUser gave, proving nothing was written.
        assertEquals("Blank", StartScreens.userRow(user).optString("firstName"));
    }

    // The settings' password button sends the reset mail.
    @Test
    public void changePasswordByEmail() {
        User user = TestSupport.newUser("Password");
        EventList list = StartScreens.eventListFromStart();
        drawer(list, R.id.nav_settings);
        TestSupport.waitUntil("settings screen", () -> content(list) instanceof UserSettings);
        list.findViewById(R.id.btnPasswordChange).performClick();
        TestSupport.waitUntil("reset toast", () -> "Password reset email sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The reset must actually reach the user's mailbox, not only show the toast.
        TestSupport.waitUntil("reset mail", () -> !TestSupport.mailTo(user.email).isEmpty());
    }

    // The settings open my public profile page.
    @Test
    public void publicProfileLink() {
        User user = TestSupport.newUser("Profile");
        EventList list = StartScreens.eventListFromStart();
        drawer(list, R.id.nav_settings);
        TestSupport.waitUntil("settings screen", () -> content(list) instanceof UserSettings);
        list.findViewById(R.id.btnViewUserInfo).performClick();
        Intent view = TestSupport.nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the path end is compared, so the host part of the profile link is not fixed by the
        // test.
        assertTrue(view.getDataString().endsWith("/user/" + user.parseSelf.getObjectId()));
    }

    // Log out from the drawer returns to the login form.
    @Test
    public void logOut() {
        TestSupport.newUser("Leaver");
        EventList list = StartScreens.eventListFromStart();
        drawer(list, R.id.nav_logout);
        LoginActivity login = StartScreens.open(list, LoginActivity.class);
        // Logging out finishes the list and clears the Parse session.
        assertTrue(list.isFinishing());
        assertEquals(null, ParseUser.getCurrentUser());
        TestSupport.settle(300);
        // Within 300 ms the login screen must not start another activity, so a logged-out user is
        // not sent back to the list.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    // ForceUpdateChecker prompts on the event list; "Update" opens the store, "No, thanks" closes it.
    @Test
    public void updatePromptFromChecker() {
        TestSupport.newUser("Updater");
        LoginActivity login = StartScreens.loginFromStart();
        // Captures the intent the login screen fires for the event list, reused below to build two
        // separate list activities.
        Intent toList = TestSupport.nextStarted(login);
        // One above the running build's version code, so the checker sees this build as too old.
        TOApplication.minVersion = BuildConfig.VERSION_CODE + 1;

        EventList list = org.robolectric.Robolectric.buildActivity(EventList.class, toList).setup().get();
        // Waits for the events to load, so the prompt is shown alongside a loaded list.
        StartScreens.eventsLoaded(list);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = TestSupport.nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the store link by an ACTION_VIEW intent.
        assertEquals(ForceUpdateChecker.STORE_URL, store.getDataString());

        EventList declined = org.robolectric.Robolectric.buildActivity(EventList.class, toList).setup().get();
        // The negative button must close the second list entirely, which waitUntil checks through
        // isFinishing.
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil("list closed", declined::isFinishing);
        StartScreens.eventsLoaded(declined);
    }

    // The drawer's About item shows the about screen.
    @Test
    public void aboutScreen() {
        TestSupport.newUser("Curious");
        EventList list = StartScreens.eventListFromStart();
        drawer(list, R.id.nav_about);
        TestSupport.waitUntil("about screen", () -> content(list) instanceof aboutUs);
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) list.findViewById(R.id.aboutVersion)).getText().toString());
    }

    /**
     * Wraps the checked JSONException so the call can sit inside lambdas and expressions; a
     * failure becomes a test error.
     */
    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> names(List<EventItem> items) {
        List<String> names = new ArrayList<>();
        for (EventItem item : items) {
            names.add(item.eventName);
        }
        return names;
    }

    /** The list row showing the event's name, once it is on screen. */
    private static View row(EventList list, String name) {
        // One-slot array because the lambda can only assign into an effectively final holder.
        View[] found = new View[1];
        TestSupport.waitUntil(name + " listed", () -> {
            RecyclerView rv = list.findViewById(R.id.list);
            // The rv null check covers polls that run before the list view exists.
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.txtEventName)).getText().toString())
                        && child.getTranslationX() == 0) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitShown(EventList list, String name) {
        assertNotNull(row(list, name));
    }

    /** The venue shown in the event's row. */
    private static String city(EventList list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.location)).getText().toString();
    }

    private static Fragment content(EventList list) {
        return list.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static MenuItem menuItem(EventList list, int id) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        MenuItem[] item = new MenuItem[1];
        // The toolbar menu is filled in after the activity starts, so the item is polled until it
        // appears.
        TestSupport.waitUntil("options menu", () -> (item[0] = toolbar.getMenu().findItem(id)) != null);
        return item[0];
    }

    private static void drawer(EventList list, int id) {
        NavigationView nav = list.findViewById(R.id.nav_view);
        // Calls the activity's selection handler directly instead of opening the drawer and
        // tapping.
        list.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /** Drags the event's row to the left across the list, as a finger does. */
    private static void swipe(EventList list, String name) {
        View row = row(list, name);
        RecyclerView rv = list.findViewById(R.id.list);
        // Vertical centre of the row, kept for every event, so the gesture stays on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts at 90% of the list width; with a width of 1000 px the finger moves 900, 820, 740
        // and so on to 100.
        float x = rv.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 16 ms apart, each 8% of the width further left, give a steady drag the
            // swipe handler can follow.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * rv.getWidth() * 0.08f, y, 0));
        }
        // Lifts at 176 ms at x minus 80% of the width, which is 10% of the width, the last move
        // point.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - rv.getWidth() * 0.8f, y, 0));
    }

    private static android.app.AlertDialog deleteDialog() {
        // Matches the latest framework alert only once it is showing and titled with the delete
        // question, so an earlier dialog is not taken.
        TestSupport.waitUntil("delete question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Delete this Event?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The update prompt now showing (the list's loading dialog may show after it). */
    private static AlertDialog updateDialog() {
        AlertDialog[] prompt = new AlertDialog[1];
        TestSupport.waitUntil("update prompt", () -> {
            // All shown dialogs are scanned, not just the latest, since the list's loading dialog
            // may appear after the prompt; the prompt is found by its text.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && StartScreens.withText(d.getWindow().getDecorView(), "New version available") != null) {
                    prompt[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return prompt[0];
    }
}
