package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.OrganizerFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The points shop: vendors and products, redeeming within the limits, reward receipts. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    private User user;
    private EventList home;

    @Before
    public void setUp() {
        user = TestSupport.newUser("Shopper");
        setUser(json("storePoints", 250));
        home = eventList();
    }

    /** Opens the shop from the drawer and the first vendor's products. */
    private RecyclerView products() {
        drawer(home, R.id.nav_shop);
        BCPShopFragment shop = content(home, BCPShopFragment.class);
        TextView points = shop.getView().findViewById(R.id.bcpPoints);
        TestSupport.waitUntil("points shown", () -> points.getText().toString().equals("250 pts"));
        TestSupport.waitUntil("shops loaded", () -> shop.frontline != null);
        shop.getView().findViewById(R.id.vendorButton1).performClick();
        BCPProductsListFragment list = content(home, BCPProductsListFragment.class);
        RecyclerView rv = list.getView().findViewById(R.id.productList);
        rows(rv, 3);
        return rv;
    }

    private BCPProduct product(String name) {
        for (BCPProduct p : ProductsContent.PRODUCTS) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        throw new AssertionError("no product " + name);
    }

    // The drawer's shop shows my points, a vendor's products, and which I can afford.
    @Test
    public void shopShowsPointsAndVendorProducts() {
        RecyclerView rv = products();
        assertTrue(texts(rowShowing(rv, "Dice Set")).contains("100 pts"));
        TestSupport.waitUntil("availability marked", () -> !product("Gaming Mat").available);
        assertEquals("You do not have enough points to purchase this.", product("Gaming Mat").unavailableReason);
        // A cost equal to the points is still within reach.
        assertTrue(product("Measuring Tape").available);
        assertTrue(product("Dice Set").available);
    }

    // Redeeming a product after "Redeem Reward?" takes its points, mails the reward and
    // blocks a second one this month.
    @Test
    public void redeemProductWithinPointsAndMonthlyLimit() {
        RecyclerView rv = products();
        rowShowing(rv, "Dice Set").performClick();
        Dialog ask = dialog("Redeem Reward?");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        toast("Reward redeemed. Check your email for your reward.");
        TestSupport.waitUntil("dice now limited", () -> ProductsContent.PRODUCTS.size() == 3 && !product("Dice Set").available);
        assertEquals("You can only purchase one of this item each month.", product("Dice Set").unavailableReason);
        assertEquals(150, row("_User", user.parseSelf.getObjectId()).optInt("storePoints"));
        TestSupport.waitUntil("receipt mail", () -> subjects(user.email).contains("Your receipt: Dice Set"));

        // Limits: an item bought this month and one above my points only explain why, no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        rowShowing(rv, "Dice Set").performClick();
        toast("You can only purchase one of this item each month.");
        TestSupport.waitUntil("tape limited", () -> !product("Measuring Tape").available);
        rowShowing(rv, "Measuring Tape").performClick();
        toast("You do not have enough points to purchase this.");
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals(1, where("BCPProductReceipt", "user", pointer("_User", user.parseSelf.getObjectId())).length());
    }

    // My rewards list my receipts and resends one by e-mail.
    @Test
    public void rewardReceiptsListedAndResent() throws Exception {
        drawer(home, R.id.nav_receipts);
        RecyclerView empty = content(home, ReceiptFragment.class).getView().findViewById(R.id.receiptList);
        View placeholder = rowShowing(empty, "No Product Receipts Found");
        // The placeholder is no receipt: its resend does nothing.
        placeholder.findViewById(R.id.resendEmailButton).performClick();
        TestSupport.settle(300);
        assertFalse(subjects(user.email).contains("Your receipt: Measuring Tape"));

        TestSupport.Box<String> bought = new TestSupport.Box<>();
        product_("shop.tape").purchaseProductForUser(user, bought::set);
        bought.get("purchase");
        home.onBackPressed();
        drawer(home, R.id.nav_receipts);
        RecyclerView rv = content(home, ReceiptFragment.class).getView().findViewById(R.id.receiptList);
        rowShowing(rv, "Measuring Tape").findViewById(R.id.resendEmailButton).performClick();
        toast("Email resent.");
        TestSupport.waitUntil("two receipt mails", () -> TestSupport.mailTo(user.email).size() == 2);
    }

    private static BCPProduct product_(String identifier) {
        return new BCPProduct("", "", 0, identifier);
    }
}
