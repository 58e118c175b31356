/*
 * Keeps the league and token data for a token screen in shared static lists and state, and
 * rebuilds them on demand. loadLeaguesAndTokens fetches public leagues, then the current user's
 * tokens, and flattens both into ALL_ITEMS. It then notifies the adapter of the RecyclerView set
 * through setCaller. The loading dialog and error toasts go through the TokenFragment set with
 * setFragment, which stores the dialog in that fragment's progress field, so without a fragment
 * they are skipped silently. Because every field is static, the last fragment, activity and view
 * registered are the ones used.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TokenContent {

    /**
     * Only ALL_ITEMS gets the grouped order; LEAGUES and TOKENS are intermediate copies of what
     * each load returned, also refilled on every call.
     */
    public static final List<TokenItem> ALL_ITEMS = new ArrayList<TokenItem>();
    public static final List<TokenItem> LEAGUES = new ArrayList<TokenItem>();
    public static final List<TokenItem> TOKENS = new ArrayList<TokenItem>();

    public static String selectedLeague;
    public static int selectedGameSystem;
    public static BCPLeagueToken selectedToken;

    public static LeagueEventFragment selectionFragment;
    public static TokenFragment frag;
    public static EventList activity;
    public static RecyclerView caller;

    /**
     * All three lists are cleared first, and the adapter told, so a repeated call does not
     * duplicate entries and a failed one shows the empty list. Tokens are requested only after
     * leagues load without error, because grouping needs both. caller must be set through
     * setCaller first.
     */
    public static void loadLeaguesAndTokens() {
        ALL_ITEMS.clear();
        LEAGUES.clear();
        TOKENS.clear();
        caller.getAdapter().notifyDataSetChanged();
        startLoadingDialog();
        BCPLeague.loadActivePublicLeagues(new BCPArrayCallback<ArrayList<BCPLeague>>() {
            @Override
            public void done(ArrayList<BCPLeague> objects, Exception e) {
                // If the league load fails, the dialog is hidden, all lists stay empty and a message is shown.
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        LEAGUES.add(new TokenItem(objects.get(i)));
                    }

                    BCPLeagueToken.loadTokensForCurrentUser(new BCPArrayCallback<ArrayList<BCPLeagueToken>>() {
                        @Override
                        public void done(ArrayList<BCPLeagueToken> objects, Exception e) {
                            // Hidden before the error check so the dialog closes whether or not
                            // the token load succeeds.
                            hideLoadingDialog();
                            if (e == null) {
                                for (int i = 0; i < objects.size(); i++) {
                                    TOKENS.add(new TokenItem(objects.get(i)));
                                }

                                // Each league is followed by an item carrying its id and game system,
                                // then by the user's tokens for that league.
                                for (int i = 0; i < LEAGUES.size(); i++) {
                                    ALL_ITEMS.add(LEAGUES.get(i));
                                    ALL_ITEMS.add(new TokenItem(LEAGUES.get(i).league.parseSelf.getObjectId(), LEAGUES.get(i).league.gameSystem));
                                    // Every token is checked against every league, so 3 leagues
                                    // and 10 tokens cost 30 comparisons; a token whose leagueId
                                    // matches no loaded league is left out of ALL_ITEMS.
                                    for (int j = 0; j < TOKENS.size(); j++) {
                                        if (LEAGUES.get(i).league.parseSelf.getObjectId().equals(TOKENS.get(j).token.leagueId)) {
                                            ALL_ITEMS.add(TOKENS.get(j));
                                        }
                                    }
                                }

                                caller.getAdapter().notifyDataSetChanged();
                            } else if (frag != null && frag.getActivity() != null) {
                                Toast.makeText(frag.getActivity(), "Could not load tokens. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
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

    public static void setSelectionFragment(LeagueEventFragment fragment) { selectionFragment = fragment; }

    public static void setFragment(TokenFragment fragment) { frag = fragment; }

    public static void setActivity(EventList activityToSet) { activity = activityToSet; }

    /**
     * Creates a new dialog on each call and overwrites frag.progress, so only the latest one can
     * be dismissed by hideLoadingDialog.
     */
    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading factions...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null) {
            // Checks for null and isShowing, so calling this when no dialog was started or it is
            // already closed does nothing.
            if (frag.progress != null && frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView set) { caller = set; }
}
