/*
 * Drives the payment account screen and the ticket transaction list of a new organiser under
 * Robolectric, checking both what the screens show and the rows stored on the backend. Each test
 * starts from a fresh user and the event list opened in setUp. Helpers write backend rows first: a
 * bank account with an optional payment account record, or a paid transaction for a new player.
 * The screen is then opened through the drawer so that it loads what was just written. Assertions
 * read those rows back by id or by field to confirm saves, refunds and removals.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The payment account (the payment service is the backend's stand-in) and the ticket
 * transactions: list and filter, refund, resend a receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * New for each test; its object id is the owner of every BankAccount and Transaction row the
     * helpers create.
     */
    private User user;
    /**
     * Activity whose navigation drawer the tests use to open each screen under test.
     */
    private EventList home;

    @Before
    public void setUp() {
        user = TestSupport.newUser("Payee");
        home = eventList();
    }

    /** A payment account of the user as the payment service's sign-up leaves it. */
    private String account(String type) {
        // A unique id keeps lookups keyed on the token from matching rows that other tests
        // created.
        String accountId = TestSupport.unique("acct_");
        // With a null type only the BankAccount row is written, and the edit test uses that as an
        // account whose details live on the service's page; a type such as "custom" also writes
        // the account record that the save flow updates.
        if (type != null) {
            create("BCPStripeAccount", json("accountId", accountId, "type", type, "country", "US", "currency", "usd"));
        }
        // Returns the BankAccount object id, which the edit test expects right after the
        // onboarding path in the account page URL.
        return create("BankAccount", json("owner", pointer("_User", user.parseSelf.getObjectId()), "token", accountId,
                "availableCurrencies", new JSONArray().put("usd")));
    }

    private BankAccountDetails2 paymentScreen() {
        drawer(home, R.id.nav_payment_account);
        return loadedDetails();
    }

    /** The payment account screen once its account has loaded. */
    private BankAccountDetails2 loadedDetails() {
        // Waits for the loading dialog to close before returning, so callers see fields filled
        // from the account.
        BankAccountDetails2 screen = content(home, BankAccountDetails2.class);
        TestSupport.latestDialogClosed("account loaded");
        return screen;
    }

    private String loadedUrl() {
        WebView web = content(home, BankAccountWebViewFragment.class).getView().findViewById(R.id.bankAccountWebView);
        // The page loads asynchronously, so the test polls until the shadow has recorded a URL.
        TestSupport.waitUntil("a page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    // Without an account "edit" opens the payment service's sign-up for me; with one it opens
    // that account's page, whose return address comes back to the details.
    @Test
    public void paymentAccountCreatedAndEdited() {
        BankAccountDetails2 screen = paymentScreen();
        assertEquals(View.GONE, screen.getView().findViewById(R.id.accountNumber).getVisibility());
        screen.getView().findViewById(R.id.btnEditAccount).performClick();
        // The sign-up link carries the user's object id as its state parameter.
        assertTrue(loadedUrl().contains("state=" + user.parseSelf.getObjectId()));

        // The account is created after the first visit, and reopening the screen makes it load the
        // new row.
        String bankId = account(null);
        screen = paymentScreen();
        // An express account keeps its bank details on the service's page.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.accountNumber).getVisibility());
        screen.getView().findViewById(R.id.btnEditAccount).performClick();
        TestSupport.waitUntil("account page", () -> home.getSupportFragmentManager().findFragmentById(R.id.flContent)
                instanceof BankAccountWebViewFragment);
        String url = loadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:1337/eventapi/stripe-onboarding/" + bankId));
        WebView web = content(home, BankAccountWebViewFragment.class).getView().findViewById(R.id.bankAccountWebView);
        // Calling the client's override hook with the return address imitates the page redirecting
        // back; the details screen loading afterwards shows that the app handled it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:1337/eventapi/stripe-account?account=x");
        loadedDetails();
    }

    // A custom account takes a new bank account and routing number; a masked number must be
    // typed again and a bad routing number is refused by the payment service.
    @Test
    public void bankAccountAndRoutingNumberSaved() {
        account("custom");
        BankAccountDetails2 screen = paymentScreen();
        View v = screen.getView();
        EditText number = v.findViewById(R.id.accountNumber);
        EditText routing = v.findViewById(R.id.routingNumber);
        TestSupport.waitUntil("details shown", () -> number.getVisibility() == View.VISIBLE);
        // Twelve digits; the stored record keeps only the last four, 6789.
        number.setText("000123456789");
        routing.setText("110000000");
        v.findViewById(R.id.btnSavePaymentAccount).performClick();
        toast("Information saved.");
        // Follows the user's BankAccount row to its token, then finds the account record whose
        // accountId equals that token.
        JSONArray accounts = where("BCPStripeAccount", "accountId", row("BankAccount",
                where("BankAccount", "owner", pointer("_User", user.parseSelf.getObjectId())).optJSONObject(0).optString("objectId")).optString("token"));
        assertEquals("6789", accounts.optJSONObject(0).optString("last4"));
        assertEquals("110000000", accounts.optJSONObject(0).optString("routingNumber"));

        v = paymentScreen().getView();
        EditText masked = v.findViewById(R.id.accountNumber);
        // On reopening, the screen shows the saved number as six asterisks plus the last four
        // digits, and saving that masked text is refused.
        TestSupport.waitUntil("masked number", () -> "******6789".equals(masked.getText().toString()));
        v.findViewById(R.id.btnSavePaymentAccount).performClick();
        toast("You can't save your payment account until you input a new Account Number.");
        masked.setText("000999988887777");
        ((EditText) v.findViewById(R.id.routingNumber)).setText("1100");
        v.findViewById(R.id.btnSavePaymentAccount).performClick();
        toast("An error occured while tokenizing your account.");
    }

    /** A paid ticket of a new player of my event, as the payment service records it. */
    private String ticket(FullEvent event, String firstName, Player[] out) {
        // The player is handed back through the one-element array because the method already
        // returns the transaction id.
        Player player = TestSupport.newPlayer(event, firstName, false);
        out[0] = player;
        // The list shows an amount of 1500 as 15.0, and the refund test expects the same 1500 back
        // in full.
        return create("Transaction", json("owner", pointer("_User", user.parseSelf.getObjectId()),
                "player", pointer("Player", player.parseSelf.getObjectId()), "event", pointer("Event", event.parseSelf.getObjectId()),
                "amount", 1500, "currency", "usd", "status", "paid", "orderId", TestSupport.unique("order-")));
    }

    private RecyclerView transactions() {
        drawer(home, R.id.nav_transactions);
        return content(home, TransactionFragment.class).getView().findViewById(R.id.list);
    }

    // My ticket transactions are listed and filtered by player name.
    @Test
    public void transactionsListedAndFiltered() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Ticketed "), 1, 3, null);
        Player[] p = new Player[1];
        // Both calls reuse the array, so afterwards it holds only Bruno; this test does not read
        // it.
        ticket(event, "Alice", p);
        ticket(event, "Bruno", p);
        RecyclerView list = transactions();
        rows(list, 2);
        assertTrue(texts(rowShowing(list, "Alice Player")).contains("15.0"));
        TransactionFragment screen = content(home, TransactionFragment.class);
        // "BRU" still matches Bruno, so matching ignores case and accepts part of a name.
        screen.playerSearch.setText("BRU");
        screen.playerSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitUntil("filtered", () -> list.getAdapter().getItemCount() == 1);
        rowShowing(list, "Bruno Player");
        // Cancelling brings back both rows and empties the search field.
        screen.getView().findViewById(R.id.cancelFilterButton).performClick();
        TestSupport.waitUntil("unfiltered", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("", screen.playerSearch.getText().toString());
    }

    // Refunding a ticket, after confirming, removes the player from the event and refunds
    // the full amount; the paid amount cannot be refunded twice.
    @Test
    public void refundTicketRemovesPlayer() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Refunds "), 1, 3, null);
        Player[] p = new Player[1];
        String tx = ticket(event, "Carla", p);
        RecyclerView list = transactions();
        rowShowing(list, "Carla Player").performClick();
        // The first item of the row's action dialog leads to the refund confirmation; the second
        // item, used in receiptResent, resends the receipt.
        pickItem(dialog("Pick a color"), 0);
        press(dialog("Refund this ticket?"), DialogInterface.BUTTON_POSITIVE);
        toast("Refund sent.");
        JSONObject refunded = row("Transaction", tx);
        assertEquals("refunded", refunded.optString("status"));
        // The full 1500 is refunded, and the player's event pointer is removed.
        assertEquals(1500, refunded.optInt("amountRefunded"));
        assertFalse(row("Player", p[0].parseSelf.getObjectId()).has("event"));

        // The service refuses a second refund of the same ticket, and amountRefunded stays at
        // 1500.
        rowShowing(list, "Carla Player").performClick();
        pickItem(dialog("Pick a color"), 0);
        press(dialog("Refund this ticket?"), DialogInterface.BUTTON_POSITIVE);
        toast("An error occured while processing the refund: The refund must be more than 0 and at most the amount paid..");
        assertEquals(1500, row("Transaction", tx).optInt("amountRefunded"));
    }

    // A ticket's receipt is e-mailed again to the player.
    @Test
    public void receiptResent() {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Receipts "), 1, 3, null);
        Player[] p = new Player[1];
        ticket(event, "Dmitri", p);
        RecyclerView list = transactions();
        rowShowing(list, "Dmitri Player").performClick();
        pickItem(dialog("Pick a color"), 1);
        toast("Email sent.");
        // Goes from the player to its user row to get the username that the receipt is sent to.
        String email = row("_User", row("Player", p[0].parseSelf.getObjectId()).optJSONObject("user").optString("objectId")).optString("username");
        // Mail arrives asynchronously, so the test polls the subjects.
        TestSupport.waitUntil("receipt mail", () -> subjects(email).contains("Your receipt for " + event.eventName));
    }
}
