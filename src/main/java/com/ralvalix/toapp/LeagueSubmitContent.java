/*
 * Holds the token list for LeagueSubmitFragment. loadTokens fetches every token of the current
 * user and keeps those that are active and belong to the event in the shared static event field.
 * The fragment registers itself and its RecyclerView first, since the callback uses frag for
 * dialogs and toasts and caller to refresh the adapter that wraps TOKENS. The loading and submit
 * dialogs share the fragment's progress field, so hideLoadingDialog closes whichever one was
 * opened last.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LeagueSubmitContent {

    public static final List<BCPLeagueToken> TOKENS = new ArrayList<BCPLeagueToken>();
    public static FullEvent event;

    public static LeagueSubmitFragment frag;
    public static RecyclerView caller;

    /**
     * Load the current user's active tokens for the event.
     */
    public static void loadTokens() {
        // Cleared before the request so a reload never stacks entries from an earlier load.
        TOKENS.clear();
        startLoadingDialog();
        BCPLeagueToken.loadTokensForCurrentUser(new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList array, Exception e) {
                if (e == null) {
                    hideLoadingDialog();
                    for (int i = 0; i < array.size(); i++) {
                        // Matching is by event name, not id; when event is null no token is kept,
                        // and only a status of exactly "active" passes.
                        if (event != null && event.eventName.equals(((BCPLeagueToken)array.get(i)).eventName)
                                && "active".equals(((BCPLeagueToken)array.get(i)).status)) {
                            TOKENS.add((BCPLeagueToken) array.get(i));
                        }
                    }
                    // The adapter is refreshed only on success. On error the list stays empty and
                    // an error message is shown.
                    caller.getAdapter().notifyDataSetChanged();
                } else {
                    hideLoadingDialog();
                    if (frag != null && frag.getActivity() != null) {
                        Toast.makeText(frag.getActivity(), "Could not load tokens. Please try again.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public static void setFragment(LeagueSubmitFragment frag) {
        LeagueSubmitContent.frag = frag;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading tokens...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void startSubmitDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Submitting");
            frag.progress.setMessage("Submitting token...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView caller) {
        LeagueSubmitContent.caller = caller;
    }
}
