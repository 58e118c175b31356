/*
 * Holds the static state behind the pairings list screen. Two observers fill ONLY_PAIRINGS and
 * ONLY_TEAMPAIRINGS, and populatePairingsArray merges them into ALL_PAIRINGS. filterPairings then
 * narrows ALL_PAIRINGS into PAIRINGS, the list the RecyclerView adapter shows. The event id, the
 * RecyclerView and the fragment are set first. loadFirebasePairings then loads the event, starts
 * the observers and watches the round timer, and each callback refreshes the adapter, the button
 * and the header. Round changes and search text only refilter rows already held.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PairingsContent {

    /**
     * The rows the adapter shows: ALL_PAIRINGS narrowed by round, search text and the done filter.
     * filterPairings rebuilds it on every call.
     */
    public static final List<BCPPairingListModel> PAIRINGS = new ArrayList<BCPPairingListModel>();

    /**
     * The merged list built by populatePairingsArray. filterPairings reads only this list.
     */
    public static final List<BCPPairingListModel> ALL_PAIRINGS = new ArrayList<BCPPairingListModel>();

    /**
     * The latest individual pairings from the pairing observer.
     */
    public static final List<BCPPairingListModel> ONLY_PAIRINGS = new ArrayList<BCPPairingListModel>();

    /**
     * The latest team pairings from the team observer. It stays empty for events that are not team
     * events.
     */
    public static final List<BCPPairingListModel> ONLY_TEAMPAIRINGS = new ArrayList<BCPPairingListModel>();

    /**
     * When true, filterPairings leaves out rows whose isDone is set.
     */
    public static boolean filteringDonePairings = false;

    private static String eventId;

    private static RecyclerView caller;

    public static PairingFragment frag;

    /**
     * The round whose rows filterPairings keeps and whose timer loadFirebasePairings starts
     * observing.
     */
    private static int roundNo;

    public static FullEvent currentEvent;

    /**
     * The largest roundNumber in whichever observer callback ran last. Each callback resets it to
     * 0 and scans only its own results.
     */
    public static int highestRound;
    public static HashMap<String, Object> currentTimer;

    public static String filterString;

    public static Boolean currentTimerPaused = false;

    /**
     * A one-shot flag. When true, the next loadFirebasePairings keeps the current roundNo instead
     * of taking its argument, then clears the flag.
     */
    public static Boolean ignoreRoundNumber = false;

    /**
     * Needs setEventId, setCaller and setFragment first, because the callbacks use eventId, caller
     * and frag without null checks.
     */
    public static void loadFirebasePairings(int roundNo) {
        if(!ignoreRoundNumber) {
            PairingsContent.roundNo = roundNo;
        } else {
            ignoreRoundNumber = false;
        }

        filterString = "";
        // Show a loading dialog
        startLoadingDialog("Loading pairings...");

        // Stop the old pairing observers and empty every list before observing again, so rows from
        // a previous load are not mixed into the new ones.
        BCPPairingListModel.unobserveAllPairings();
        PairingsContent.PAIRINGS.clear();
        PairingsContent.ALL_PAIRINGS.clear();
        PairingsContent.ONLY_PAIRINGS.clear();
        PairingsContent.ONLY_TEAMPAIRINGS.clear();

        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent returnedFullEvent, Exception error) {
                if(returnedFullEvent != null) {
                    currentEvent = returnedFullEvent;
                    // Team pairings are observed only for team events, while individual pairings
                    // are observed for every loaded event.
                    if (currentEvent.teamEvent) {
                        BCPPairingListModel.observeForTeamPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList returnedPairings, Exception error) {
                                hideLoadingDialog();
                                if(error == null) {
                                    ONLY_TEAMPAIRINGS.clear();
                                    highestRound = 0;
                                    boolean allDone = true;
                                    // An empty result still rebuilds ALL_PAIRINGS, and allDone
                                    // stays true for setupPairingsButton.
                                    if(returnedPairings.size() > 0) {
                                        for(int i = 0; i < returnedPairings.size(); i++) {
                                            ONLY_TEAMPAIRINGS.add((BCPPairingListModel)returnedPairings.get(i));

                                            if(((BCPPairingListModel)returnedPairings.get(i)).roundNumber > highestRound) {
                                                highestRound = ((BCPPairingListModel)returnedPairings.get(i)).roundNumber;
                                            }
                                        }
                                    }

                                    // Each callback merges both lists, so whichever one arrives
                                    // later rebuilds ALL_PAIRINGS using the other list's latest
                                    // rows.
                                    allDone = populatePairingsArray() || returnedPairings.size() == 0;

                                    filterPairings(filterString);
                                    caller.getAdapter().notifyDataSetChanged();

                                    frag.setupPairingsButton(allDone, currentEvent.currentRound);

                                    frag.updateHeader();
                                }
                            }
                        });
                    }

                    BCPPairingListModel.observeForPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList returnedPairings, Exception error) {
                            hideLoadingDialog();
                            if(error == null) {
                                ONLY_PAIRINGS.clear();
                                highestRound = 0;
                                boolean allDone = true;
                                if(returnedPairings.size() > 0) {
                                    // We found these pairings, so lets store them in the general array list
                                    for(int i = 0; i < returnedPairings.size(); i++) {
                                        ONLY_PAIRINGS.add((BCPPairingListModel)returnedPairings.get(i));

                                        if(((BCPPairingListModel)returnedPairings.get(i)).roundNumber > highestRound) {
                                            highestRound = ((BCPPairingListModel)returnedPairings.get(i)).roundNumber;
                                        }
                                    }
                                }

                                // Example: with no team pairings and zero pairings returned,
                                // populatePairingsArray returns false, but the size check still
                                // sets allDone to true.
                                allDone = populatePairingsArray() || returnedPairings.size() == 0;

                                filterPairings(filterString);
                                caller.getAdapter().notifyDataSetChanged();

                                frag.setupPairingsButton(allDone, currentEvent.currentRound);

                                frag.updateHeader();
                            }
                        }
                    });

                    // The timer is watched for the stored roundNo. This can differ from the
                    // argument when ignoreRoundNumber was set.
                    observeTimer(PairingsContent.roundNo);
                } else {
                     // Couldn't load the event
                    hideLoadingDialog();
                }
            }
        });
    }

    /**
     * Rebuilds ALL_PAIRINGS and returns true only if every row it adds is done. When both sources
     * are empty it returns false.
     */
    public static boolean populatePairingsArray() {
        boolean allDone = true;

        clearAllPairings();

        // If there are no pairings just return false and do nothing
        if(ONLY_PAIRINGS.size() == 0 && ONLY_TEAMPAIRINGS.size() == 0) {
            allDone = false;
        } else if(ONLY_PAIRINGS.size() == 0) { // No pairings, only team
            for(int i = 0; i < ONLY_TEAMPAIRINGS.size(); i++) {
                ALL_PAIRINGS.add(ONLY_TEAMPAIRINGS.get(i));

                allDone = (allDone && ONLY_TEAMPAIRINGS.get(i).isDone);
            }
        } else if(ONLY_TEAMPAIRINGS.size() == 0) { // No team pairings, only pairings
            for(int i = 0; i < ONLY_PAIRINGS.size(); i++) {
                ALL_PAIRINGS.add(ONLY_PAIRINGS.get(i));

                allDone = (allDone && ONLY_PAIRINGS.get(i).isDone);
            }
        } else { // Both pairings and team pairings exist
            // Each team pairing is followed by the pairings whose teamPairingId equals its
            // objectId. Example: team T with objectId "a", and pairings P1 (teamPairingId "a") and
            // P2 ("b"), give [T, P1]. P2 is not added, and its isDone is not counted.
            for(int i = 0; i < ONLY_TEAMPAIRINGS.size(); i++) {
                ALL_PAIRINGS.add(ONLY_TEAMPAIRINGS.get(i));
                allDone = (allDone && ONLY_TEAMPAIRINGS.get(i).isDone);

                for(int j = 0; j < ONLY_PAIRINGS.size(); j++) {
                    if(ONLY_TEAMPAIRINGS.get(i).objectId != null && ONLY_TEAMPAIRINGS.get(i).objectId.equals(ONLY_PAIRINGS.get(j).teamPairingId)) {
                        ALL_PAIRINGS.add(ONLY_PAIRINGS.get(j));
                        allDone = (allDone && ONLY_PAIRINGS.get(j).isDone);
                    }
                }
            }
        }

        return allDone;
    }

    /**
     * Replaces every timer observer with a single one for the given round. Nothing is observed
     * until an event has loaded.
     */
    public static void observeTimer(int roundNo) {
        FullEvent.unobserveAllTimers();

        if(PairingsContent.currentEvent != null) {
            PairingsContent.currentEvent.observeTimerForRound(roundNo, new BCPHashMapCallback<HashMap>() {
                @Override
                public void done(HashMap returnedObject, Exception error) {
                    if(error == null) {
                        PairingsContent.currentTimer = returnedObject;
                        // A missing timerPaused key counts as a running timer.
                        if (currentTimer.containsKey("timerPaused")) {
                            currentTimerPaused = ((Boolean) PairingsContent.currentTimer.get("timerPaused"));
                        } else {
                            currentTimerPaused = false;
                        }

                        PairingsContent.frag.updateTimer(PairingsContent.currentTimer);
                    }
                }
            });
        }
    }
    public static void setFragment(PairingFragment frag) {
        PairingsContent.frag = frag;
    }
    //Call this function to start a "Loading" dialog
    public static void startLoadingDialog(String message){
        // The dialog is kept on frag.progress so that hideLoadingDialog can dismiss it. The user
        // cannot cancel it, and nothing is shown while no fragment is set.
        if(frag != null) {
            frag.progress = new ProgressDialog(PairingsContent.frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(message);
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog(){
        // Dismisses only a dialog that is showing, so when the second observer callback arrives
        // this does nothing.
        if(frag != null) {
            if (frag.progress != null) {
                if (frag.progress.isShowing()) {
                    frag.progress.dismiss();
                }
            }
        }
    }

    public static void setCaller(RecyclerView caller) {
        PairingsContent.caller = caller;
    }

    public static int getRoundNo() {
        return roundNo;
    }

    public static void setEventId(String eventId) {
        PairingsContent.eventId = eventId;
    }

    private static void clearTempPairings() {
        PairingsContent.PAIRINGS.clear();
    }

    private static void clearAllPairings() {
        PairingsContent.ALL_PAIRINGS.clear();
    }

    /**
     * Changes only the shown round and refilters. The timer keeps observing the old round until
     * observeTimer is called again.
     */
    public static void changeRound(int newRound) {
        PairingsContent.roundNo = newRound;
        filterPairings(filterString);
    }

    /**
     * Sets or clears the done filter and reapplies the current search text.
     */
    public static void filterPairings(boolean searchDone) {
        PairingsContent.filteringDonePairings = searchDone;
        filterPairings(filterString);
    }

    /**
     * A row matches when either player's search string contains the lowercased filter and its
     * roundNumber equals roundNo. Example: the filter "Ann" becomes "ann" and matches the search
     * string "anna lee" in the current round. A null or empty filter keeps every row of the round.
     */
    public static void filterPairings(String filterString) {
        PairingsContent.filterString = filterString;
        clearTempPairings();
        int i = 0;
        if(filterString != null && !filterString.isEmpty()) {
            for(; i < ALL_PAIRINGS.size(); i++) {
                if(ALL_PAIRINGS.get(i) != null && ((ALL_PAIRINGS.get(i).player1SearchString != null && ALL_PAIRINGS.get(i).player1SearchString.contains(filterString.toLowerCase())) || (ALL_PAIRINGS.get(i).player2SearchString != null && ALL_PAIRINGS.get(i).player2SearchString.contains(filterString.toLowerCase()))) && ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                    // With filteringDonePairings set, rows that are done are dropped.
                    if(filteringDonePairings) {
                        if(!ALL_PAIRINGS.get(i).isDone) {
                            PairingsContent.PAIRINGS.add(ALL_PAIRINGS.get(i));
                        }
                    } else {
                        PairingsContent.PAIRINGS.add(ALL_PAIRINGS.get(i));
                    }
                }
            }

            caller.getAdapter().notifyDataSetChanged();
        } else {
            for(; i < ALL_PAIRINGS.size(); i++) {
                if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                    if(filteringDonePairings) {
                        if(!ALL_PAIRINGS.get(i).isDone) {
                            PairingsContent.PAIRINGS.add(ALL_PAIRINGS.get(i));
                        }
                    } else {
                        PairingsContent.PAIRINGS.add(ALL_PAIRINGS.get(i));
                    }
                }
            }

            caller.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Unlike loadFirebasePairings, this also stops the team pairing observers. It leaves
     * currentEvent, the timer and the round unchanged.
     */
    public static void clearData() {
        PAIRINGS.clear();
        ALL_PAIRINGS.clear();
        ONLY_PAIRINGS.clear();
        ONLY_TEAMPAIRINGS.clear();
        BCPPairingListModel.unobserveAllPairings();
        BCPPairingListModel.unobserveAllTeamPairings();
    }
}
