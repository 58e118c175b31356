/*
 * Tests that event search from the home screen's options menu follows the user's subscribed flag.
 * setUp makes a fresh user for each test. One test records a purchase token through
 * BCPSubscription, verifies it, checks the stored row, and then finds search refused. The other
 * sets the flag directly on the user row and finds search opens. In both tests the user is
 * refreshed before EventList is built, so the screen starts from the current flag.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Subscription: a purchase is verified as not subscribed, and the searches it gates stay closed. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    private User user;

    @Before
    public void setUp() {
        user = TestSupport.newUser("Subscriber");
    }

    /**
     * Builds the options menu on a RoboMenu and selects the search item directly, then runs
     * pending fragment transactions so that whatever search opened, or did not open, is in the
     * content frame before the caller checks it.
     */
    private static void searchFromMenu(EventList home) {
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onOptionsItemSelected(menu.findItem(R.id.search_events));
        home.getSupportFragmentManager().executePendingTransactions();
    }

    // A purchase token is recorded and verified; the service answers not subscribed, so
    // event search stays closed.
    @Test
    public void subscriptionVerifiedAsNotSubscribed() {
        TestSupport.Box<BCPSubscription> made = new TestSupport.Box<>();
        BCPSubscription.createNewSubscriptionWithToken(TestSupport.unique("purchase-"), user, "sub.monthly", made::set);
        BCPSubscription subscription = made.get("subscription saved");
        TestSupport.Box<String> verified = new TestSupport.Box<>();
        subscription.verifySubscription(verified::set);
        verified.get("verified");
        // Reads the row back from the server. Because optBoolean also yields false for a missing
        // field, the valid check passes whether the field was written false or never written.
        JSONObject row = row("BCPSubscription", subscription.parseSelf.getObjectId());
        assertTrue("androidPay".equals(row.optString("source")));
        assertFalse(row.optBoolean("valid"));

        TestSupport.Box<String> refreshed = new TestSupport.Box<>();
        user.refresh(refreshed::set);
        refreshed.get("user refreshed");
        assertFalse(user.subscribed);
        EventList home = eventList();
        searchFromMenu(home);
        toast("Event search is only available to subscribers.");
        // The content frame still holding EventFragment shows the refusal left navigation where it
        // was.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof EventFragment);
    }

    // Rule: only a subscribed account opens event search.
    @Test
    public void searchOpensOnlyWhenSubscribed() {
        // The flag is set on the server row only, and the refresh below updates the local user
        // before the home screen is built.
        setUser(json("subscribed", true));
        TestSupport.Box<String> refreshed = new TestSupport.Box<>();
        user.refresh(refreshed::set);
        refreshed.get("user refreshed");
        EventList home = eventList();
        searchFromMenu(home);
        content(home, EventSearch.class);
    }
}
