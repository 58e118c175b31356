/*
 * Robolectric tests that drive the event creation screen through its own widgets, as an organizer
 * would. Each test opens EventCreationActivity from the event list's new-event button, picks a
 * game system, and fills the EventCreation1 form directly or through its sub-screens: venue
 * picker, online ticketing, metrics, missions and soft scores. Choices made on the sub-screens
 * gather in the activity's shared `data` map. Saving starts EventActivity, and the stored Event
 * row is then read back through the `where` and `row` helpers. The usual order is newEventScreen,
 * then pickSystem, then fillBasics, then save.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseGeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/** Creating and editing an event, from the event list's "new event" button. */
@RunWith(RobolectricTestRunner.class)
public class EventCreationJobsTest {

    /**
     * Created fresh in setUp. Saved events are expected to carry its object id as their owner
     * pointer, and the ticketing test makes it the owner of the payment account.
     */
    private User user;

    @Before
    public void setUp() {
        // Clears sticky events so that none posted during an earlier test reach the screens this
        // test creates.
        EventBus.getDefault().removeAllStickyEvents();
        user = TestSupport.newUser("Creator");
    }

    /** The creation screen as the event list's "new event" button opens it. */
    private static EventCreationActivity newEventScreen() {
        EventList home = eventList();
        // Robolectric records the started intent instead of launching it, so the next line reads
        // it back.
        content(home, EventFragment.class).getView().findViewById(R.id.btnNewEvent).performClick();
        // getNextStartedActivity consumes the recorded intent, so a second call would not return
        // it again.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EventCreationActivity.class.getName(), next.getComponent().getClassName());
        // The new screen is built from the very intent the button sent, so any extras set by the
        // event list arrive unchanged; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(EventCreationActivity.class, next).setup().get();
    }

    /** Opens the manufacturer's header, picks the system and saves the choice. */
    private static EventCreation1 pickSystem(EventCreationActivity a, String manufacturer, String system) {
        // Clicking the manufacturer's header expands it, and its system rows are inserted after
        // it.
        RecyclerView list = content(a, GameSystemFragment.class).getView().findViewById(R.id.list);
        rowShowing(list, manufacturer).performClick();
        // The header's position is looked up after the click, and the wait below counts rows from
        // that position.
        int header = rowWith(list, manufacturer);
        // Waits until the adapter holds at least one row after the header, which means the
        // expanded systems have been added.
        TestSupport.waitUntil(system + " listed", () -> list.getAdapter().getItemCount() > header + 1);
        // Scans forward from the row after the header and clicks the first row whose texts include
        // the system name.
        for (int i = header + 1; ; i++) {
            if (texts(row(list, i)).contains(system)) {
                row(list, i).performClick();
                break;
            }
        }
        // The save button swaps the form into the content frame. form() then commits that swap
        // before looking it up.
        content(a, GameSystemFragment.class).getView().findViewById(R.id.btnSaveGamesystem).performClick();
        return form(a);
    }

    private static EventCreation1 form(EventCreationActivity a) {
        // Commits the pending fragment transaction so that content() finds the new fragment
        // instead of the one being replaced.
        a.getSupportFragmentManager().executePendingTransactions();
        return content(a, EventCreation1.class);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * The month is zero-based, as DatePicker.updateDate expects. For example, (2027, 4, 16) is
     * stored as an iso date starting "2027-05-16".
     */
    private static void pickDate(EventCreation1 form, int id, int year, int month, int day) {
        form.getView().findViewById(id).performClick();
        // The click opens the date dialog, so the most recent dialog is the one to fill in.
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(year, month, day);
        d.findViewById(R.id.date_time_set).performClick();
    }

    /** A venue of mine, saved earlier. */
    private static Location savedVenue(String name) {
        // The box carries the callback's location and error back to the test thread, and get()
        // returns the location under the given label.
        TestSupport.Box<Location> venue = new TestSupport.Box<>();
        // Creates the venue through the app's own Location class, so the picker can list it later
        // by name.
        Location.createLocation("5", "Elm Street", "", "IL", "62704", "Springfield", "US", name,
                new ParseGeoPoint(39.8, -89.6), new BCPLocationCallback<Location>() {
                    @Override
                    public void done(Location location, Exception e) {
                        venue.set(location, e);
                    }
                });
        return venue.get("venue " + name);
    }

    private static void chooseVenue(EventCreationActivity a, EventCreation1 form, String name) {
        form.getView().findViewById(R.id.btnLocation).performClick();
        // The venue picker is found by its fragment tag, not in the main content frame.
        LocationFragment picker = tagged(a, "Location", LocationFragment.class);
        rowShowing(picker.getView().findViewById(R.id.list), name).performClick();
        // The choice reaches the activity's data map asynchronously, so the helper waits for
        // "location" to be filled.
        TestSupport.waitUntil("venue chosen", () -> a.data.get("location") != null);
    }

    /** Saves the form and returns the saved Event row, found by the eventId the next screen gets. */
    private static JSONObject save(EventCreationActivity a, EventCreation1 form) {
        form.getView().findViewById(R.id.btnSaveEvent).performClick();
        // A one-slot array is used because the lambda can only assign through an effectively final
        // holder.
        Intent[] next = new Intent[1];
        // Saving is asynchronous, so the helper polls until the next screen's intent has been
        // recorded.
        TestSupport.waitUntil("event screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(EventActivity.class.getName(), next[0].getComponent().getClassName());
        // The creation screen closes itself once it hands over to the event screen.
        assertTrue(a.isFinishing());
        // Looks up the stored row by the eventId extra, not by object id, and takes the first
        // match.
        return where("Event", "eventId", next[0].getStringExtra("eventId")).optJSONObject(0);
    }

    /** The basic fields every new event needs. */
    private static void fillBasics(EventCreationActivity a, EventCreation1 form, String name, String venue) {
        type(form.getView(), R.id.eventNameValue, name);
        // Rounds are typed as text, and the saved row is checked for the number 3.
        type(form.getView(), R.id.numberOfRoundsValue, "3");
        // Zero-based month 4, so the event date is 15 May 2027.
        pickDate(form, R.id.eventDateValue, 2027, 4, 15);
        chooseVenue(a, form, venue);
    }

    // The game system is picked under its manufacturer, with its default metrics.
    @Test
    public void gameSystemPicked() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Age of Sigmar");
        assertEquals("Age of Sigmar", ((TextView) form.getView().findViewById(R.id.gameSystemValue)).getText().toString());
        // The index stored as gameType is the same index into ALL_GAME_SYSTEMS whose default
        // placing metrics the form copies.
        assertEquals(4, a.data.get("gameType"));
        assertEquals(BCPGameSystem.ALL_GAME_SYSTEMS.get(4).defaultPlacingMetrics, a.data.get("placingMetrics"));
    }

    // Rule: saving without a picked system is refused.
    @Test
    public void gameSystemRequired() {
        EventCreationActivity a = newEventScreen();
        GameSystemFragment list = content(a, GameSystemFragment.class);
        // Waits until the list shows the header before saving, so that the save is refused for the
        // missing choice and not for a list that is still loading.
        rowShowing(list.getView().findViewById(R.id.list), "Games Workshop");
        list.getView().findViewById(R.id.btnSaveGamesystem).performClick();
        toast("You must select a game system to save.");
        // After the refusal the system list stays in the content frame instead of being replaced
        // by the form.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof GameSystemFragment);
    }

    // A new event is saved with its details and game type, then edited.
    @Test
    public void eventDetailsSavedNewAndEdited() {
        // A unique name keeps this venue apart from rows that other tests save in the same
        // backend.
        String venue = TestSupport.unique("Hall ");
        // The venue must exist before the picker opens, so that chooseVenue can find its row.
        savedVenue(venue);
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        String name = TestSupport.unique("Grand Tournament ");
        fillBasics(a, form, name, venue);
        type(form.getView(), R.id.eventDescriptionValue, "Two days of games");
        ((Switch) form.getView().findViewById(R.id.swRankedTables)).setChecked(true);
        JSONObject event = save(a, form);
        assertEquals(name, event.optString("name"));
        assertEquals(3, event.optInt("numberOfRounds"));
        assertEquals(1, event.optInt("gameType"));
        // For the 40k system the saved gameType is 1, so its game-system pointer must be the
        // object at index 1.
        assertEquals(BCPGameSystem.ALL_GAME_SYSTEMS.get(1).parseSelf.getObjectId(), event.optJSONObject("gameSystem").optString("objectId"));
        assertEquals("Two days of games", event.optString("eventDescription"));
        assertTrue(event.optBoolean("rankedTables"));
        assertEquals(user.parseSelf.getObjectId(), event.optJSONObject("owner").optString("objectId"));
        // The location is saved as a pointer, so its name is read from the Location row it points
        // to.
        assertEquals(venue, row("Location", event.optJSONObject("location").optString("objectId")).optString("name"));

        // Edit: the form comes filled in, also when the screen was left while the event loaded.
        Intent edit = new Intent(a, EventCreationActivity.class).putExtra("eventId", event.optString("eventId"));
        // The screen is paused and stopped right after resuming, while the event may still be
        // loading.
        ActivityController<EventCreationActivity> editing = Robolectric.buildActivity(EventCreationActivity.class, edit).create().start().resume().pause().stop();
        EventCreationActivity b = editing.get();
        // Nothing is in the content frame yet, which shows that the form is not shown before the
        // event has loaded.
        assertNull(b.getSupportFragmentManager().findFragmentById(R.id.flContent));
        // Gives the load time to finish while the screen is stopped.
        TestSupport.settle(500);
        // The restart is what must bring up the filled form, even though loading finished while
        // the screen was stopped.
        editing.start().resume();
        EventCreation1 editForm = form(b);
        TextView nameField = editForm.getView().findViewById(R.id.eventNameValue);
        assertEquals(name, nameField.getText().toString());
        nameField.setText(name + " II");
        // Zero-based month 4, day 16, which is checked below as "2027-05-16".
        pickDate(editForm, R.id.eventEndDateValue, 2027, 4, 16);
        JSONObject edited = save(b, editForm);
        // The same objectId shows that the edit updated the existing row instead of creating a
        // second one.
        assertEquals(event.optString("objectId"), edited.optString("objectId"));
        assertEquals(name + " II", edited.optString("name"));
        assertTrue(edited.optJSONObject("eventEndDate").optString("iso").startsWith("2027-05-16"));
        // The game type carries over from the loaded event, although the edit never picked a
        // system.
        assertEquals(1, edited.optInt("gameType"));
    }

    // Check: an event that can't be loaded for editing says so and closes the screen.
    @Test
    public void editOfUnknownEventCloses() {
        // No activity exists yet, so the application object serves as the intent's context.
        Intent edit = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EventCreationActivity.class).putExtra("eventId", "no-such-event");
        EventCreationActivity a = Robolectric.buildActivity(EventCreationActivity.class, edit).setup().get();
        // The lookup fails asynchronously, so the test waits for the screen to finish before
        // checking the toast.
        TestSupport.waitUntil("screen closed", a::isFinishing);
        toast("no results found for query");
    }

    // Rule: name, rounds, date and venue are required.
    @Test
    public void requiredDetails() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Generic", "Generic");
        // Rounds and date are filled but name and venue are left empty, which is enough to trigger
        // the refusal.
        type(form.getView(), R.id.numberOfRoundsValue, "3");
        pickDate(form, R.id.eventDateValue, 2027, 4, 15);
        form.getView().findViewById(R.id.btnSaveEvent).performClick();
        toast("You must enter a name, number of rounds, date and location.");
        // Nothing was started, so the refused save never left the form.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The platform geocoder's answer for the picked place (no geocoding service here). */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        /**
         * Replaces the platform geocoder through a Robolectric shadow. It returns one address at
         * the requested coordinates, with street "Oak Avenue" and city "Springfield", which the
         * venue test later finds in the saved row.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.US);
            a.setFeatureName("12");
            a.setThoroughfare("Oak Avenue");
            a.setAdminArea("IL");
            a.setPostalCode("62701");
            a.setLocality("Springfield");
            a.setCountryCode("US");
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            return Collections.singletonList(a);
        }
    }

    /**
     * Depth-first search for the first Button whose text matches, ignoring case. It returns null
     * when no view in the tree matches.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.equalsIgnoreCase(((Button) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    // A new venue is searched, named and saved, and becomes the event's venue.
    @Test
    @Config(shadows = SpringfieldGeocoder.class)
    public void venueAddedFromPlaceSearch() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        form.getView().findViewById(R.id.btnLocation).performClick();
        LocationFragment picker = tagged(a, "Location", LocationFragment.class);
        // Gives the picker time to load before the new-venue button is pressed.
        TestSupport.settle(300);
        picker.getView().findViewById(R.id.btnNewLocation).performClick();
        // The search is started for a result, so the recorded entry keeps the intent the result
        // must be matched to.
        ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(placesClass().getName(), search.intent.getComponent().getClassName());
        // Runs the places search screen from the exact intent the picker sent.
        Activity places = Robolectric.buildActivity(placesClass(), search.intent).setup().get();
        EditText where = firstEditText(places.getWindow().getDecorView());
        where.setText("39.78,-89.65");
        button(places.getWindow().getDecorView(), "OK").performClick();
        // Feeds the search screen's result code and data back to the creation screen as the answer
        // to the original request.
        shadowOf(a).receiveResult(search.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        Dialog name = dialog("Name this Location:");
        String venue = TestSupport.unique("Oak Hall ");
        field(name).setText(venue);
        // Confirming the name dialog saves the new Location and makes it the chosen venue.
        press(name, android.content.DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil("venue set", () -> a.data.get("location") != null);
        Location chosen = (Location) a.data.get("location");
        assertEquals(venue, chosen.name);
        // The saved row holds the geocoded fields, so the city and street come from
        // SpringfieldGeocoder.
        JSONObject saved = where("Location", "name", venue).optJSONObject(0);
        assertEquals("Springfield", saved.optString("city"));
        assertEquals("Oak Avenue", saved.optString("streetName"));
        assertEquals(venue, ((TextView) form(a).getView().findViewById(R.id.locationValue)).getText().toString());
    }

    private static Class<? extends Activity> placesClass() {
        // The autocomplete screen of the Google Places library, which the picker's new-venue
        // button is expected to open.
        return com.google.android.libraries.places.widget.AutocompleteActivity.class;
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if the tree has
     * none.
     */
    private static EditText firstEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) root).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static OnlineTicketingFragment ticketing(EventCreationActivity a, EventCreation1 form) {
        form.getView().findViewById(R.id.btnOnlineTicketing).performClick();
        // The ticketing screen is found by its fragment tag.
        return tagged(a, "Online Ticketing", OnlineTicketingFragment.class);
    }

    // With a payment account, tickets, price, currency and refund date are set and saved.
    @Test
    public void onlineTicketingWithPaymentAccount() {
        String accountId = TestSupport.unique("acct_");
        // A payment account owned by the test user, offering two currencies. It is what unlocks
        // the price and refund fields.
        create("BankAccount", json("owner", pointer("_User", user.parseSelf.getObjectId()), "token", accountId,
                "availableCurrencies", new JSONArray().put("usd").put("eur")));
        String venue = TestSupport.unique("Hall ");
        savedVenue(venue);
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        fillBasics(a, form, TestSupport.unique("Ticketed GT "), venue);
        OnlineTicketingFragment tickets = ticketing(a, form);
        View v = tickets.getView();
        Spinner currency = v.findViewById(R.id.currencySpinner);
        // Waits until the spinner lists both of the account's currencies.
        TestSupport.waitUntil("currencies", () -> currency.getAdapter() != null && currency.getCount() == 2);
        // Index 1 is the second currency offered, and the price is expected to be saved under
        // "eur".
        currency.setSelection(1);
        type(v, R.id.numberOfTicketsValue, "32");
        // Typed as 19.99 and stored as 1999, which is 100 times the typed price.
        type(v, R.id.ticketPriceValue, "19.99");
        // Typed as month/day/year with a time, and checked below as an iso date starting
        // "2027-05-01".
        type(v, R.id.refundDateValue, "05/01/2027 18:00:00");
        v.findViewById(R.id.saveTicketingButton).performClick();
        // Saving the ticketing screen returns to the form, so the form is looked up again before
        // the event is saved.
        JSONObject event = save(a, form(a));
        assertEquals(32, event.optInt("numTickets"));
        assertEquals(1999, event.optJSONObject("pricingDict").optInt("eur"));
        assertTrue(event.optJSONObject("refundDate").optString("iso").startsWith("2027-05-01"));
    }

    // Rule: without a payment account only the ticket count can be set; a bad count is refused.
    @Test
    public void ticketPriceNeedsPaymentAccount() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        OnlineTicketingFragment tickets = ticketing(a, form);
        View v = tickets.getView();
        EditText price = v.findViewById(R.id.ticketPriceValue);
        // With no payment account for this user, the price field is switched to TYPE_NULL after
        // loading, so the test waits for that.
        TestSupport.waitUntil("price locked", () -> price.getInputType() == InputType.TYPE_NULL);
        assertEquals(InputType.TYPE_NULL, ((EditText) v.findViewById(R.id.refundDateValue)).getInputType());
        // A non-numeric count makes the ticketing save refuse with a toast.
        type(v, R.id.numberOfTicketsValue, "many");
        v.findViewById(R.id.saveTicketingButton).performClick();
        toast("You must enter a valid number of tickets.");
        // The refused save leaves both keys unset in the activity's data map.
        assertNull(a.data.get("numTickets"));
        assertNull(a.data.get("pricingDict"));
    }

    /** The touch callback the screen attached to its list. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        // ItemTouchHelper registers itself as an item decoration of its list, which is how it is
        // found here. Its callback sits in the private mCallback field and is read by reflection.
        try {
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                    f.setAccessible(true);
                    return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
                }
            }
        } catch (Exception e) {
            // A reflection failure fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        throw new AssertionError("no touch helper");
    }

    /**
     * Joins each metric map's name and isOn value with ';'. For example, one metric named Wins
     * that is switched on gives "Winstrue;".
     */
    private static String metricNames(Object metrics) {
        StringBuilder b = new StringBuilder();
        for (Object m : (List<?>) metrics) {
            b.append(((java.util.Map<?, ?>) m).get("name")).append(((java.util.Map<?, ?>) m).get("isOn")).append(';');
        }
        return b.toString();
    }

    // Pairing metrics are reordered by dragging and switched on, and saved with the event.
    @Test
    public void metricsReorderedByDrag() {
        String venue = TestSupport.unique("Hall ");
        savedVenue(venue);
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        fillBasics(a, form, TestSupport.unique("Metrics Open "), venue);
        form.getView().findViewById(R.id.btnPairingMetrics).performClick();
        MetricsFragment metrics = content(a, MetricsFragment.class);
        // Waits until the metrics list shows three rows.
        RecyclerView list = rows(metrics.getView().findViewById(R.id.list), 3);
        assertTrue(texts(row(list, 0)).contains("Wins"));
        // Drag "Battle Points" above "Wins".
        touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        // Leaves time for the list to rebind after the move.
        TestSupport.settle(700);
        assertTrue(texts(row(list, 0)).contains("Battle Points"));
        ((Switch) row(list, 2).findViewById(R.id.metricIsOn)).setChecked(true);
        metrics.getView().findViewById(R.id.btnSaveMetrics).performClick();
        // The order saved in the data map follows the drag: Battle Points first, then Wins.
        assertEquals("Battle Pointstrue;Winstrue;Strength of Scheduletrue;", metricNames(a.data.get("pairingMetrics")));
        JSONObject event = save(a, form(a));
        JSONArray saved = event.optJSONArray("pairingMetrics");
        assertEquals("Battle Points", saved.optJSONObject(0).optString("name"));
        assertEquals("Wins", saved.optJSONObject(1).optString("name"));
        assertTrue(saved.optJSONObject(2).optBoolean("isOn"));
    }

    // Rule: a metric switched off drops to the end and loses its rank.
    @Test
    public void metricSwitchedOffGoesLast() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        form.getView().findViewById(R.id.btnPlacingMetrics).performClick();
        MetricsFragment metrics = content(a, MetricsFragment.class);
        RecyclerView list = rows(metrics.getView().findViewById(R.id.list), 3);
        ((Switch) row(list, 0).findViewById(R.id.metricIsOn)).setChecked(false);
        TestSupport.settle(700);
        assertTrue(texts(row(list, 2)).contains("Wins"));
        // A switched-off metric shows "-" in place of its rank.
        assertTrue(texts(row(list, 2)).contains("-"));
        metrics.getView().findViewById(R.id.btnSaveMetrics).performClick();
        // Wins is last and false, and the two metrics still on keep their order.
        assertEquals("Battle Pointstrue;Strength of Scheduletrue;Winsfalse;", metricNames(a.data.get("placingMetrics")));
    }

    // A mission is chosen per round and saved with the event, as the event's rounds read them.
    @Test
    public void missionsPerRoundSaved() {
        String venue = TestSupport.unique("Hall ");
        savedVenue(venue);
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Age of Sigmar");
        fillBasics(a, form, TestSupport.unique("Sigmar Cup "), venue);
        form.getView().findViewById(R.id.btnMissions).performClick();
        MissionSelectionFragment missions = content(a, MissionSelectionFragment.class);
        // The missions fragment's root view is the list itself.
        RecyclerView list = (RecyclerView) missions.getView();
        // Four rows: row 0 holds the save button, and rows 1 to 3 are the three rounds fillBasics
        // typed.
        rows(list, 4);
        Spinner round1 = row(list, 1).findViewById(R.id.missionSpinner);
        // More than one entry means the mission names have loaded.
        TestSupport.waitUntil("missions loaded", () -> round1.getCount() > 1);
        int knife = -1;
        // Finds the position of the named mission among the spinner's items.
        for (int i = 0; i < round1.getCount(); i++) {
            if ("Knife to the Heart".equals(round1.getItemAtPosition(i))) {
                knife = i;
            }
        }
        round1.setSelection(knife);
        Spinner round3 = row(list, 3).findViewById(R.id.missionSpinner);
        round3.setSelection(1);
        String third = (String) round3.getItemAtPosition(1);
        // MISSIONS is indexed from zero by round, so entries 0 and 2 are rounds 1 and 3. The wait
        // lets both spinner choices land there before saving.
        TestSupport.waitUntil("choices taken", () -> MissionSelectionContent.MISSIONS.get(0).mission != null
                && MissionSelectionContent.MISSIONS.get(2).mission != null);
        row(list, 0).findViewById(R.id.btnSaveMissions).performClick();
        JSONObject event = save(a, form(a));
        JSONArray stored = event.optJSONArray("AoSMissions");
        // Round 2 was never chosen, yet three entries are stored, one per round.
        assertEquals(3, stored.length());
        TestSupport.Box<FullEvent> loaded = new TestSupport.Box<>();
        // Reloads the event through the app's loader to check missions the way the event's rounds
        // read them.
        FullEvent.loadEventWithEventId(event.optString("eventId"), new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent e, Exception error) {
                loaded.set(e, error);
            }
        });
        FullEvent full = loaded.get("event");
        assertEquals("Knife to the Heart", full.getAoSMissionForRound(1).missionName);
        // The round left unchosen reads back as null.
        assertNull(full.getAoSMissionForRound(2));
        assertEquals(third, full.getAoSMissionForRound(3).missionName);
    }

    // Rule: only game systems with missions offer the missions screen.
    @Test
    public void noMissionsForOtherSystems() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Generic", "Generic");
        // The Generic system hides the missions button entirely.
        assertEquals(View.GONE, form.getView().findViewById(R.id.btnMissions).getVisibility());
    }

    // Rule: before the rounds are typed, the missions screen offers one round.
    @Test
    public void missionsBeforeRoundsOfferOneRound() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Age of Sigmar");
        form.getView().findViewById(R.id.btnMissions).performClick();
        RecyclerView list = rows((RecyclerView) content(a, MissionSelectionFragment.class).getView(), 2);
        // Two rows: the header row with the save button, plus a single round row because no rounds
        // were typed.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // Soft scores are defined, one is swiped away after confirming, and the rest is saved.
    @Test
    public void softScoresDefinedAndSwipedAway() {
        String venue = TestSupport.unique("Hall ");
        savedVenue(venue);
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        fillBasics(a, form, TestSupport.unique("Painted GT "), venue);
        form.getView().findViewById(R.id.btnSoftScores).performClick();
        SoftScoreCreationFragment scores = content(a, SoftScoreCreationFragment.class);
        View v = scores.getView();
        // Each click adds one empty soft score row, so two clicks give two rows.
        v.findViewById(R.id.btnAddSoftScore).performClick();
        v.findViewById(R.id.btnAddSoftScore).performClick();
        RecyclerView list = rows(v.findViewById(R.id.softScoreList), 2);
        View first = row(list, 0);
        type(first, R.id.softScoreName, "Painting");
        type(first, R.id.valueScoreMultiplier, "2");
        type(first, R.id.valueScoreMax, "10");
        ((Switch) first.findViewById(R.id.switch1)).setChecked(true);
        type(row(list, 1), R.id.softScoreName, "Sports");
        // Swiping calls onSwiped directly and opens a confirmation dialog instead of deleting at
        // once.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        // Item 0 confirms the delete, and the list is then expected to shrink to one row.
        pickItem(dialog("Delete this Soft Score?"), 0);
        TestSupport.waitUntil("one left", () -> list.getAdapter().getItemCount() == 1);
        v.findViewById(R.id.btnSaveSoftScores).performClick();
        // Saving the soft scores marks the activity so that the event save includes them.
        assertTrue(a.softScoresChanged);
        JSONObject event = save(a, form(a));
        JSONArray saved = event.optJSONArray("softScores");
        assertEquals(1, saved.length());
        JSONObject painting = saved.optJSONObject(0);
        assertEquals("Painting", painting.optString("name"));
        // Multiplier and maximum are stored as the typed text, not as numbers.
        assertEquals("2", painting.optString("multiplier"));
        assertEquals("10", painting.optString("maxValue"));
        assertTrue(painting.optBoolean("overall"));
    }

    // Rules: the multiplier must be a number, and "No" keeps a swiped soft score.
    @Test
    public void softScoreRules() {
        EventCreationActivity a = newEventScreen();
        EventCreation1 form = pickSystem(a, "Games Workshop", "Warhammer 40k");
        form.getView().findViewById(R.id.btnSoftScores).performClick();
        View v = content(a, SoftScoreCreationFragment.class).getView();
        v.findViewById(R.id.btnAddSoftScore).performClick();
        RecyclerView list = rows(v.findViewById(R.id.softScoreList), 1);
        EditText multiplier = row(list, 0).findViewById(R.id.valueScoreMultiplier);
        // A non-numeric multiplier is refused with a toast, and the field is reset to "1".
        multiplier.setText("x2");
        toast("Your score multiplier must be a number.");
        assertEquals("1", multiplier.getText().toString());
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        // Item 1 declines the delete, so the row must still be there after the settle.
        pickItem(dialog("Delete this Soft Score?"), 1);
        TestSupport.settle(300);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(row(list, 0));
    }
}
