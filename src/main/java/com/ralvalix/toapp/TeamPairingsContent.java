/*
 * Holds the static, process-wide state behind a team pairings list: every pairing of one event,
 * the subset shown for the selected round and search text, the event itself, the highest round
 * seen and the current round timer. loadFirebasePairings reads eventId and caller, so setEventId
 * and setCaller must come first; setFragment is optional and only enables the progress dialog. The
 * load fetches the event, then registers observers whose callbacks rebuild ALL_PAIRINGS and
 * refilter it into PAIRINGS. filterPairings and changeRound rebuild PAIRINGS from ALL_PAIRINGS
 * alone, without reloading, and notify the RecyclerView's adapter.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamPairingsContent {

    /**
     * Pairings of the current round that match the current filter.
     */
    public static final List<BCPPairingListModel> PAIRINGS = new ArrayList<BCPPairingListModel>();
    /**
     * Every pairing from the latest observer delivery, across all rounds; PAIRINGS is always
     * rebuilt from this list, never from the server directly.
     */
    public static final List<BCPPairingListModel> ALL_PAIRINGS = new ArrayList<BCPPairingListModel>();
    public static FullEvent currentEvent;
    /**
     * Largest roundNumber in the latest delivery, reset to 0 at the start of each delivery.
     */
    public static int highestRound;
    public static HashMap<String, Object> currentTimer;
    /**
     * Mirrors the "timerPaused" entry of currentTimer, or false when that key is absent.
     */
    public static Boolean currentTimerPaused = false;

    /**
     * Pairings keyed by table number.
     */
    public static final Map<String, BCPPairingListModel> PAIRINGS_MAP =
            new HashMap<String, BCPPairingListModel>();
    /**
     * Keyed by String.valueOf(tableNumber) across all rounds, so pairings on table 4 in rounds 1
     * and 2 share key "4" and the map keeps only the one added last, while ALL_PAIRINGS keeps
     * both.
     */
    public static final Map<String, BCPPairingListModel> ALL_PAIRINGS_MAP =
            new HashMap<String, BCPPairingListModel>();

    private static RecyclerView caller;
    private static String eventId;
    private static int roundNo;
    private static TeamPairingFragment frag;
    /**
     * Last search text; each load resets it to "", so a fresh load shows the whole round
     * unfiltered.
     */
    public static String filterString;

    /**
     * Stores the round, clears the filter and opens the dialog before calling
     * unobserveAllTeamPairings and unobserveAllTimers, then starts loading the event.
     */
    public static void loadFirebasePairings(final int roundNo) {
        TeamPairingsContent.roundNo = roundNo;
        filterString = "";
        startLoadingDialog("Loading pairings...");

        BCPPairingListModel.unobserveAllTeamPairings();
        FullEvent.unobserveAllTimers();
        // When the event comes back null, only the dialog is hidden; the lists, highestRound and
        // the adapter keep their previous state.
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(final FullEvent event, Exception e) {
                if (event != null) {

                    currentEvent = event;

                    Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList object, Exception e) {
                            if( e == null) {
                                // True when at least one Player record exists for this event and
                                // user; on error the flag is left as it was. This callback and the
                                // pairing observer run independently, so either may finish first.
                                currentEvent.userIsPlayer = object.size() > 0;
                            }
                        }
                    });

                    BCPPairingListModel.observeForTeamPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList objects, Exception e) {
                            // The dialog is hidden on every delivery, including failed ones; on
                            // error the lists keep their previous contents.
                            hideLoadingDialog();
                            if (e == null) {
                                // Both lists are emptied and highestRound reset before refilling,
                                // so each delivery replaces the data instead of adding to it; a
                                // delivery with rounds 1, 2 and 3 leaves highestRound at 3.
                                clearTempPairings();
                                clearAllPairings();
                                highestRound = 0;
                                if (objects.size() > 0) {
                                    for (int index = 0; index < objects.size(); index++) {
                                        addAllPairing((BCPPairingListModel) objects.get(index));
                                        if (((BCPPairingListModel) objects.get(index)).roundNumber > highestRound) {
                                            highestRound = ((BCPPairingListModel) objects.get(index)).roundNumber;
                                        }
                                    }

                                    // Reapplies the stored search text so a live update keeps the
                                    // user's current filter and round.
                                    filterPairings(TeamPairingsContent.filterString);

                                    // Only a non-empty delivery moves currentRound; an empty one
                                    // empties the lists but leaves currentRound unchanged.
                                    currentEvent.currentRound = highestRound;
                                }
                                caller.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });

                    // Observes the timer for the round captured at load time; changeRound does not
                    // re-register this observer.
                    currentEvent.observeTimerForRound(TeamPairingsContent.roundNo, new BCPHashMapCallback<HashMap>() {
                        @Override
                        public void done(HashMap object, Exception e) {
                            if ( e == null) {
                                currentTimer = object;
                                if ( currentTimer.containsKey("timerPaused") ) {
                                    // The stored value is cast to Boolean, so it must be held as a
                                    // Boolean in the timer map.
                                    currentTimerPaused = (Boolean) currentTimer.get("timerPaused");
                                } else {
                                    currentTimerPaused = false;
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

    /**
     * The fragment's progress field hosts the loading dialog; with no fragment set,
     * startLoadingDialog and hideLoadingDialog do nothing.
     */
    public static void setFragment(TeamPairingFragment fragment) {
        frag = fragment;
    }

    /**
     * Creates a new ProgressDialog on each call and stores it in frag.progress, replacing whatever
     * dialog was stored there before.
     */
    public static void startLoadingDialog(String message) {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(message);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null )  {
            if ( frag.progress != null && frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller (RecyclerView rv) {
        caller = rv;
    }

    public static int getRoundNo() {
        return roundNo;
    }

    public static void setEventId(String newEventId) {
        eventId = newEventId;
    }

    /**
     * Keeps PAIRINGS and PAIRINGS_MAP in step; table number 7 is stored under the key "7".
     */
    private static void addTempPairing(BCPPairingListModel item) {
        PAIRINGS.add(item);
        PAIRINGS_MAP.put(String.valueOf(item.tableNumber), item);
    }

    private static void addAllPairing(BCPPairingListModel item) {
        ALL_PAIRINGS.add(item);
        ALL_PAIRINGS_MAP.put(String.valueOf(item.tableNumber), item);
    }

    private static void clearTempPairings() {
        PAIRINGS.clear();
        PAIRINGS_MAP.clear();
    }

    private static void clearAllPairings() {
        ALL_PAIRINGS.clear();
        ALL_PAIRINGS_MAP.clear();
    }

    /**
     * Only changes which round is shown from pairings already loaded, keeping the current search
     * text; nothing is fetched again.
     */
    public static void changeRound(int round) {
        TeamPairingsContent.roundNo = round;

        filterPairings(filterString);
    }

    /**
     * With null or empty text, PAIRINGS gets every pairing of roundNo; otherwise a pairing is kept
     * when it is in roundNo and either player's search string contains the lowercased text, so
     * "Smi" is checked as "smi". The stored search strings are compared exactly as they are
     * stored.
     */
    public static void filterPairings(String searchString) {
        TeamPairingsContent.filterString = searchString;
        clearTempPairings();
        if ( (searchString == null) || searchString.isEmpty() ) {

            for (int ndx = 0; ndx < ALL_PAIRINGS.size(); ndx++) {
                if (ALL_PAIRINGS.get(ndx).roundNumber == roundNo) {
                    addTempPairing(ALL_PAIRINGS.get(ndx));
                }
            }
            // The adapter is notified only when a RecyclerView has been set, so filtering can run
            // before setCaller without failing.
            if (caller != null) {
                caller.getAdapter().notifyDataSetChanged();
            }
        } else {
            for (int index = 0; index < ALL_PAIRINGS.size(); index++) {
                if (ALL_PAIRINGS.get(index) != null) {
                    // A pairing whose two search strings are both null never matches non-empty
                    // search text.
                    if (((ALL_PAIRINGS.get(index).player1SearchString != null) && (ALL_PAIRINGS.get(index).player1SearchString.contains(searchString.toLowerCase()))) ||
                            ((ALL_PAIRINGS.get(index).player2SearchString != null) && (ALL_PAIRINGS.get(index).player2SearchString.contains(searchString.toLowerCase())))) {

                        if (ALL_PAIRINGS.get(index).roundNumber == roundNo) {
                            addTempPairing(ALL_PAIRINGS.get(index));
                        }
                    }
                }
            }
            if(caller != null) {
                caller.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
