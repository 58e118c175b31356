/*
 * Keeps, in static fields, the game assignments of one team pairing for the assignment screen and
 * its adapter. The pairing p must be set before loadPairings, and the fragment supplies the
 * RecyclerView and itself through setCaller and setFragment. loadPairings shows a progress dialog,
 * clears both collections, reloads the event and loads the sub-pairings of p. It wraps each one as
 * a PairingAssignment, pads the list with empty assignments up to a slot count and notifies the
 * list's adapter.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the game assignments of the selected team pairing.
 */
public class TeamPairingsAssignmentContent {
    /**
     * Read for its event id before loadPairings runs, then replaced by the event that loadPairings
     * loads.
     */
    public static FullEvent currentEvent;
    /**
     * Must be non-null before loadPairings; its sub-pairings and team rosters decide the entries
     * and the slot count.
     */
    public static Pairing p;
    /**
     * An array of pairings.
     */
    public static final ArrayList<PairingAssignment> PAIRINGS = new ArrayList<PairingAssignment>();

    /**
     * A map of pairings, by position.
     */
    public static final Map<String, PairingAssignment> PAIRING_MAP = new HashMap<String, PairingAssignment>();

    public static RecyclerView caller;

    private static TeamPairingsAssignmentFragment frag;

    public static void loadPairings(String eventId) {
        startLoadingDialog();
        // Clearing first means a failed load leaves empty lists rather than the previous pairing's
        // entries.
        clearPairings();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            public void done(FullEvent full, Exception error) {
                if (full != null) {
                    currentEvent = full;
                    p.loadSubPairingsForTeamPairing(new BCPArrayCallback<ArrayList>() {
                        public void done(ArrayList objects, Exception error) {
                            // Hidden before the error check, so the dialog also closes on failure;
                            // on failure the adapter is not notified.
                            hideLoadingDialog();
                            if (error == null) {
                                int i;
                                int numPairings = 0;
                                for (i = 0; i < objects.size(); ++i) {
                                    PairingAssignment recordObj = new PairingAssignment((Pairing) objects.get(i));
                                    addPairing(recordObj, i);
                                }

                                // The slot count is 2 when adepticonTeamEvent is set, otherwise
                                // the larger roster. Example: 5 players against 4 gives 5; with 3
                                // sub-pairings loaded, i is 3 and the loop below adds empty slots
                                // 3 and 4. If at least as many sub-pairings load as there are
                                // slots, nothing is added.
                                if (currentEvent.adepticonTeamEvent) {
                                    numPairings = 2;
                                } else {
                                    int numTeam1Players = 0;
                                    int numTeam2Players = 0;
                                    if (p.teamPlayer1 != null && p.teamPlayer1.players != null)
                                    {
                                        numTeam1Players = p.teamPlayer1.players.size();
                                    }

                                    if (p.teamPlayer2 != null && p.teamPlayer2.players != null)
                                    {
                                        numTeam2Players = p.teamPlayer2.players.size();
                                    }

                                    if (numTeam1Players > numTeam2Players) {
                                        numPairings = numTeam1Players;
                                    } else
                                    {
                                        numPairings = numTeam2Players;
                                    }
                                }

                                // Fill the remaining slots with empty assignments
                                PairingAssignment obj;
                                for (int y = i; y < numPairings; ++y) {
                                    obj = new PairingAssignment();
                                    addPairing(obj, y);
                                }

                                caller.getAdapter().notifyDataSetChanged();
                            }

                        }
                    });
                } else {
                    hideLoadingDialog();
                }

            }
        });
    }


    public static void setFragment(TeamPairingsAssignmentFragment fragment) {
        frag = fragment;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            // Not cancelable, so the user cannot close it before hideLoadingDialog runs; nothing
            // is shown until setFragment has been called.
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }

    }

    public static void hideLoadingDialog() {
        // Does nothing when no dialog is showing, so it can be called on every completion path.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }

    }

    public static void setCaller(RecyclerView recyclerView) {
        caller = recyclerView;
    }

    private static void addPairing(PairingAssignment item, int i) {
        PAIRINGS.add(item);
        // Keys are the decimal index, so position 0 maps to "0".
        PAIRING_MAP.put(String.valueOf(i), item);
    }

    private static void clearPairings() {
        PAIRINGS.clear();
        PAIRING_MAP.clear();
    }

}
