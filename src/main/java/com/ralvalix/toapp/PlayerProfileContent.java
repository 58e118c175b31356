/*
 * Holds the pairings shown by the player profile dialog in a shared static list and fills it from
 * the event backend. The dialog registers its RecyclerView and itself through the setters before
 * it calls loadFirebasePairings. The order matters because the load callback notifies that
 * RecyclerView's adapter, and the loading dialog methods act only on a registered fragment. A load
 * first checks that the event exists, then observes every pairing of the event and keeps only
 * those where the player sits on either side.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PlayerProfileContent {

    public static final List<PlayerProfileMetricsItem> METRICS = new ArrayList<PlayerProfileMetricsItem>();
    /**
     * Final, so the adapter built over this same list object keeps seeing it; each load clears and
     * refills it in place.
     */
    public static final List<BCPPairingListModel> PAIRINGS = new ArrayList<BCPPairingListModel>();
    private static PlayerProfile frag;
    private static RecyclerView pairingsCaller;
    private static RecyclerView metricsCaller;

    public static void loadFirebasePairings(final String eventId, final String playerId) {
        startLoadingDialog("Loading pairings...");
        BCPPairingListModel.unobserveAllPairings();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent fullEvent, Exception error) {
                // A null event ends the load: the dialog is hidden and PAIRINGS keeps whatever it
                // held before.
                if (fullEvent != null) {
                    BCPPairingListModel.observeForPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(final ArrayList result, Exception e) {
                            hideLoadingDialog();
                            // Each run of this callback rebuilds PAIRINGS from the whole result
                            // instead of appending to it. On an error the list and adapter stay
                            // untouched, though the dialog is already hidden.
                            if (e == null) {
                                PlayerProfileContent.PAIRINGS.clear();
                                // An empty result still clears PAIRINGS, and the adapter is
                                // notified either way.
                                if (result.size() > 0) {
                                    for (int i = 0; i < result.size(); i++) {
                                        BCPPairingListModel pairing = (BCPPairingListModel) result.get(i);
                                        // Calling equals on playerId means a pairing with a null
                                        // side id simply fails to match, but playerId itself must
                                        // not be null.
                                        if (playerId.equals(pairing.player1Id) || playerId.equals(pairing.player2Id)) {
                                            PlayerProfileContent.PAIRINGS.add(pairing);
                                        }
                                    }
                                }
                                // Needs setPairingsCaller to have been given a RecyclerView that
                                // already has its adapter set.
                                PlayerProfileContent.pairingsCaller.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    hideLoadingDialog();
                }
            }
        });
    }

    /**
     * Does nothing until setFragment has registered a fragment. Otherwise it builds a
     * non-cancelable dialog on that fragment's activity and stores it in the fragment's progress
     * field, where hideLoadingDialog finds it.
     */
    public static void startLoadingDialog(String message) {
        if (PlayerProfileContent.frag != null) {
            PlayerProfileContent.frag.progress = new ProgressDialog(PlayerProfileContent.frag.getActivity());
            PlayerProfileContent.frag.progress.setTitle("Loading");
            PlayerProfileContent.frag.progress.setMessage(message);
            PlayerProfileContent.frag.progress.setCancelable(false);
            PlayerProfileContent.frag.progress.show();
        }
    }

    /**
     * Dismisses only a dialog that is still showing, so a second call, or a call with no dialog
     * created, does nothing.
     */
    public static void hideLoadingDialog() {
        if (PlayerProfileContent.frag != null) {
            if ((PlayerProfileContent.frag.progress != null) && (PlayerProfileContent.frag.progress.isShowing())) {
                PlayerProfileContent.frag.progress.dismiss();
            }
        }
    }

    /**
     * The reference stays here until another fragment replaces it.
     */
    public static void setFragment(PlayerProfile f) {
        PlayerProfileContent.frag = f;
    }

    public static void setMetricsCaller(RecyclerView caller) {
        PlayerProfileContent.metricsCaller = caller;
    }
    public static void setPairingsCaller(RecyclerView caller) {
        PlayerProfileContent.pairingsCaller = caller;
    }

}
