/*
 * Loads the products of a shop for the current user and marks the ones that can't be bought. It
 * refreshes the user first, then loads the shop's products and flags any whose points cost exceeds
 * the user's store points. After that it loads the shop's receipts from the start of this month
 * and flags the products they refer to. Results live in static collections read by the adapter of
 * the registered RecyclerView. setFragment and setCaller come before loadProducts, so that the
 * dialog can show and the final notify finds an adapter.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductsContent {
    public final static List<BCPProduct> PRODUCTS = new ArrayList<>();
    public final static List<BCPProductReceipt> RECEIPTS = new ArrayList<>();
    public static final Map<String, BCPProduct> PRODUCT_MAP = new HashMap<>();
    public static BCPProductsListFragment frag;
    /**
     * Last shop id passed to loadProducts.
     */
    public static String shop;
    public static RecyclerView caller;

    public static void loadProducts(final String shopId) {
        shop = shopId;
        // The collections are emptied up front, so a failed user refresh leaves no products from
        // an earlier load.
        PRODUCTS.clear();
        RECEIPTS.clear();
        PRODUCT_MAP.clear();
        startLoadingDialog();
        // The points check below reads storePoints only after this refresh has finished without
        // error.
        User.getCurrentUser().refresh(new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                if (e == null) {
                    BCPProduct.loadAllProductsForShop(shopId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList result, Exception e) {
                            hideLoadingDialog();
                            for (int i = 0; i < result.size(); i++) {
                                // Strictly greater: with 50 store points, a 50-point product stays
                                // available, while a 51-point product is marked unavailable.
                                if (((BCPProduct)result.get(i)).pointsCost > User.getCurrentUser().storePoints) {
                                    ((BCPProduct)result.get(i)).available = false;
                                    ((BCPProduct)result.get(i)).unavailableReason = "You do not have enough points to purchase this.";
                                }
                                // Map keys start at "1", so the first product returned is stored
                                // under "1".
                                addProduct(String.valueOf(i + 1), (BCPProduct)result.get(i));
                            }
                            // A shop with no products gets a single zero-cost placeholder so the
                            // list is not blank; the receipt pass still runs over it.
                            if (ProductsContent.PRODUCTS.size() == 0) {
                                addProduct("1", new BCPProduct("No Products Found", "", 0, ""));
                            }
                            // Only the day of month is set to 1, and the time of day keeps the
                            // current clock time. At 14:30 on the 20th, for example, the window
                            // runs from 14:30 on the 1st to now.
                            Calendar firstDateOfMonth = Calendar.getInstance();
                            firstDateOfMonth.set(Calendar.DAY_OF_MONTH, 1);
                            Calendar currentDate = Calendar.getInstance();
                            BCPProductReceipt.loadProductReceiptsForShopId(shopId, firstDateOfMonth.getTime(), currentDate.getTime(), new BCPArrayCallback<ArrayList>() {
                                @Override
                                public void done(ArrayList result, Exception e) {
                                    for (int i = 0; i < result.size(); i++) {
                                        // Every receipt is checked against every product, so
                                        // several receipts for one product just set the same flag
                                        // again.
                                        for (int x = 0; x < ProductsContent.PRODUCTS.size(); x++) {
                                            // Products are matched through BCPProduct.compareTo
                                            // (same productIdentifier). A receipt in the window
                                            // replaces any points reason with the once-a-month
                                            // reason.
                                            if (((BCPProductReceipt)result.get(i)).product.compareTo(ProductsContent.PRODUCTS.get(x))) {
                                                ProductsContent.PRODUCTS.get(x).available = false;
                                                ProductsContent.PRODUCTS.get(x).unavailableReason = "You can only purchase one of this item each month.";
                                            }
                                        }
                                    }
                                    // The adapter is notified only after the receipts arrive, so
                                    // no products appear until both loads have finished.
                                    ProductsContent.caller.getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    });
                } else {
                    // On a failed refresh the collections stay empty and the adapter is not
                    // notified.
                    hideLoadingDialog();
                }
            }
        });
    }

    public static void setFragment(BCPProductsListFragment f) {
        ProductsContent.frag = f;
    }

    public static void startLoadingDialog() {
        if (ProductsContent.frag != null) {
            ProductsContent.frag.progress = new ProgressDialog(ProductsContent.frag.getActivity());
            ProductsContent.frag.progress.setTitle("Loading");
            ProductsContent.frag.progress.setMessage("Loading products...");
            ProductsContent.frag.progress.setCancelable(false);
            ProductsContent.frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (ProductsContent.frag != null) {
            if ((ProductsContent.frag.progress != null) && (ProductsContent.frag.progress.isShowing())) {
                ProductsContent.frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView c) {
        ProductsContent.caller = c;
    }

    /**
     * PRODUCTS keeps the display order, and PRODUCT_MAP finds the same object by its string key.
     */
    private static void addProduct(String id, BCPProduct item) {
        PRODUCTS.add(item);
        PRODUCT_MAP.put(id, item);
    }
}
