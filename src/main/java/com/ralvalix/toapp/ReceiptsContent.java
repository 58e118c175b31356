/*
 * Loads the current user's product receipts into a static list and a map keyed from "1", for the
 * adapter of the registered RecyclerView. Both collections are cleared first. An empty result is
 * replaced by one placeholder receipt so the list is not blank.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiptsContent {
    public final static List<BCPProductReceipt> RECEIPTS = new ArrayList<>();
    public static final Map<String, BCPProductReceipt> RECEIPT_MAP = new HashMap<>();
    public static ReceiptFragment frag;
    public static RecyclerView caller;

    public static void loadReceipts() {
        RECEIPTS.clear();
        RECEIPT_MAP.clear();
        startLoadingDialog();
        // The current user's email is the id this receipt lookup is given.
        BCPProductReceipt.loadProductReceiptsForUserId(User.getCurrentUser().email, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList result, Exception e) {
                // The dialog is hidden before the results are processed.
                hideLoadingDialog();
                for (int i = 0; i < result.size(); i++) {
                    addReceipt(String.valueOf(i + 1), (BCPProductReceipt)result.get(i));
                }
                if (ReceiptsContent.RECEIPTS.size() == 0) {
                    // The placeholder wraps a zero-cost product whose name carries the empty-state
                    // text, tied to the current user.
                    addReceipt("1", new BCPProductReceipt(new BCPProduct("No Product Receipts Found", "", 0, ""), User.getCurrentUser(), "", null, null));
                }
                // Needs setCaller to have registered a RecyclerView with its adapter.
                ReceiptsContent.caller.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public static void setFragment(ReceiptFragment f) {
        ReceiptsContent.frag = f;
    }

    public static void startLoadingDialog() {
        if (ReceiptsContent.frag != null) {
            ReceiptsContent.frag.progress = new ProgressDialog(ReceiptsContent.frag.getActivity());
            ReceiptsContent.frag.progress.setTitle("Loading");
            ReceiptsContent.frag.progress.setMessage("Loading your product receipts...");
            ReceiptsContent.frag.progress.setCancelable(false);
            ReceiptsContent.frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (ReceiptsContent.frag != null) {
            if ((ReceiptsContent.frag.progress != null) && (ReceiptsContent.frag.progress.isShowing())) {
                ReceiptsContent.frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView c) {
        ReceiptsContent.caller = c;
    }

    /**
     * Called with keys from "1" upward, so the first receipt is stored under "1".
     */
    private static void addReceipt(String id, BCPProductReceipt item) {
        RECEIPTS.add(item);
        RECEIPT_MAP.put(id, item);
    }
}
