/*
 * Keeps the placings list for an event as static state shared by the screen's fragment and its
 * RecyclerView. loadFirebasePlacings loads the event, then picks one of three placing loaders.
 * Each loader's callback sorts the results, rebuilds ALL_PLACINGS, adding bracket headers when
 * pods apply, and hands off to filterPlacings. filterPlacings copies the matching entries into
 * PLACINGS and notifies the RecyclerView's adapter. setFragment and setCaller must run before a
 * load finishes, because the callbacks use frag and caller without checking them for null.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacingsContent {
    /**
     * Filtered subset of ALL_PLACINGS, rebuilt on each filterPlacings call; it holds the same
     * entry objects as ALL_PLACINGS rather than copies.
     */
    public static final List<PlacingEntry> PLACINGS = new ArrayList<>();
    /**
     * Full rebuilt list: header entries, placing entries, and a single placeholder entry when the
     * event has no placings.
     */
    public static final List<PlacingEntry> ALL_PLACINGS = new ArrayList<>();
    /**
     * Last filter passed to filterPlacings; each reload reapplies it, so a search survives
     * refreshes.
     */
    public static String filterString;
    /**
     * Set through setFragment; used for the progress dialog and for updateHeader after each
     * rebuild.
     */
    private static PlacingsFragment frag;
    public static RecyclerView caller;
    /**
     * Set once the event loads; its hidePlacings, teamEvent, podRound and currentRound fields
     * choose the loader and whether brackets are shown.
     */
    public static FullEvent currentEvent;
    public static boolean viewingPods = false;
    /**
     * Read inside the callbacks when results arrive: it switches sorting to overallPlacing and
     * turns off bracket splitting.
     */
    public static boolean viewingOverall = false;
    /**
     * Chooses the team loader, but only for team events whose placings are not hidden.
     */
    public static boolean viewingTeams = true;


    /**
     * Shows the dialog and drops earlier placing observers, so an older event's listeners stop
     * rebuilding the shared lists, then loads the event. If the event comes back null, only the
     * dialog is closed and the lists stay as they were.
     */
    public static void loadFirebasePlacings(final String eventId) {
        startLoadingDialog();
        Placing.unobserveAllPlacings();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent obj, Exception e) {
                if (obj != null) {
                    currentEvent = obj;
                    // Checked before the team case, so an event with hidden placings uses this
                    // loader even when it is a team event.
                    if (currentEvent.hidePlacings) {
                        Placing.loadAllPlacingsForEventIdCloudCode(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList placings, Exception error) {
                                // The dialog closes before the error check, so a failed load still
                                // dismisses it; on error the lists and the screen are left
                                // unchanged.
                                hideLoadingDialog();
                                if (error == null) {
                                    //has to sort before splitting into pods
                                    if (viewingOverall) {
                                        // Ascending by overallPlacing: 3, 1, 2 becomes 1, 2, 3.
                                        // Collections.sort is stable, so tied values keep the
                                        // order the server returned.
                                        Collections.sort(placings, new Comparator<Placing>() {
                                            @Override
                                            public int compare(Placing p1, Placing p2) {
                                                if (p1.overallPlacing > p2.overallPlacing) {
                                                    return 1;
                                                }
                                                else if (p1.overallPlacing < p2.overallPlacing) {
                                                    return -1;
                                                }
                                                return 0;
                                            }
                                        });
                                    }
                                    else { //sort by division placings
                                        // Same ordering, keyed on the division placing.
                                        Collections.sort(placings, new Comparator<Placing>() {
                                            @Override
                                            public int compare(Placing p1, Placing p2) {
                                                if (p1.placing > p2.placing) {
                                                    return 1;
                                                }
                                                else if (p1.placing < p2.placing) {
                                                    return -1;
                                                }
                                                return 0;
                                            }
                                        });
                                    }
                                    // Both lists are emptied before the rebuild, so results from
                                    // an earlier callback never mix with new ones.
                                    clearAllPlacings();
                                    clearTempPlacings();
                                    if (placings.size() > 0) {
                                        // Brackets start once the pod round has been reached:
                                        // podRound 3 with currentRound 4 splits the list, while
                                        // podRound 0 never does.
                                        if (currentEvent.podRound != 0 && currentEvent.podRound <= currentEvent.currentRound && viewingOverall == false) { //split into pods
                                            // podNum only rises, so each pod gets at most one
                                            // header. Entries with podNum zero or below share one
                                            // "No Bracket" header, placed above the first of them
                                            // only, even if later ones are not next to it.
                                            boolean addedNoPod = false;
                                            int podNum = 0;
                                            for (int i = 0; i < placings.size(); i++) {
                                                Placing placing = (Placing) placings.get(i);
                                                // The header counter copies the entry's podNum. For
                                                // example, podNums 1, 1, 3 give "Top Cut" and then
                                                // "Bracket 3" above the pod-3 entry.
                                                if (placing.podNum > podNum) { //greater than last pod num, so this is a new pod
                                                    // Because the counter only rises, a lower pod seen
                                                    // later gets no header: podNums 2, 1 give "Bracket
                                                    // 2" with the pod-1 entry under it.
                                                    podNum = (int) placing.podNum;
                                                    if (podNum == 1) addAllPlacing(new PlacingEntry("Top Cut")); //pod #1 is always the top cut
                                                    else addAllPlacing(new PlacingEntry("Bracket " + podNum));
                                                } else if (placing.podNum <= 0f) {
                                                    if (addedNoPod == false) {
                                                        addAllPlacing(new PlacingEntry("No Bracket"));
                                                        addedNoPod = true;
                                                    }
                                                }
                                                addAllPlacing(new PlacingEntry(placing));
                                            }
                                        } else {
                                            for (int i = 0; i < placings.size(); i++) {
                                                Placing placing = (Placing) placings.get(i);
                                                addAllPlacing(new PlacingEntry(placing));
                                            }
                                        }
                                    }

                                    //no one registered yet
                                    if (ALL_PLACINGS.size() == 0) {
                                        // Placeholder entry for an event with no placings yet, so
                                        // the list is never empty after a successful load.
                                        Placing placing = new Placing(null, 0, 1, 1, 1, 1, null, 0, 0, false, 0, 0);
                                        addAllPlacing(new PlacingEntry(placing));
                                    }

                                    // Reapplies the saved filter, which refills PLACINGS and
                                    // notifies the adapter; the header is refreshed after that.
                                    filterPlacings(filterString);
                                    //filtering updates recycler
                                    frag.updateHeader();
                                }
                            }
                        });
                    }
                    else if (currentEvent.teamEvent && viewingTeams) {
                        // Team results skip the overall sort and the bracket split and are always
                        // ordered by placing.
                        Placing.observeTeamPlacingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList placings, Exception error) {
                                hideLoadingDialog();
                                if (error == null) {
                                    // Ascending by placing; ties keep their incoming order.
                                    Collections.sort(placings, new Comparator<Placing>() { //sort team placings by team placings
                                        @Override
                                        public int compare(Placing p1, Placing p2) {
                                            if (p1.placing > p2.placing) {
                                                return 1;
                                            } else if (p1.placing < p2.placing) {
                                                return -1;
                                            }
                                            return 0;
                                        }
                                    });
                                    // Cleared for the same reason as in the hidden-placings
                                    // branch.
                                    clearAllPlacings();
                                    clearTempPlacings();
                                    if (placings.size() > 0) {
                                        for (int i = 0; i < placings.size(); i++) {
                                            Placing placing = (Placing) placings.get(i);
                                            addAllPlacing(new PlacingEntry(placing));
                                        }
                                    }

                                    //no one registered yet
                                    if (ALL_PLACINGS.size() == 0) {
                                        // Same placeholder as the other branches, so an empty team
                                        // list still shows one row.
                                        Placing placing = new Placing(null, 0, 1, 1, 1, 1, null, 0, 0, false, 0, 0);
                                        addAllPlacing(new PlacingEntry(placing));
                                    }

                                    filterPlacings(filterString);
                                    //filtering updates recycler
                                    frag.updateHeader();
                                }
                            }
                        });
                    }
                    else {
                        // Individual placings, handled the same way as the hidden-placings branch,
                        // including the overall sort and bracket split.
                        Placing.observeForPlacingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList placings, Exception error) {
                                hideLoadingDialog();
                                if (error == null) {
                                    //has to sort before splitting into pods
                                    if (viewingOverall) {
                                        Collections.sort(placings, new Comparator<Placing>() {
                                            @Override
                                            public int compare(Placing p1, Placing p2) {
                                                if (p1.overallPlacing > p2.overallPlacing) {
                                                    return 1;
                                                } else if (p1.overallPlacing < p2.overallPlacing) {
                                                    return -1;
                                                }
                                                return 0;
                                            }
                                        });
                                    } else { //sort by division placings
                                        Collections.sort(placings, new Comparator<Placing>() {
                                            @Override
                                            public int compare(Placing p1, Placing p2) {
                                                if (p1.placing > p2.placing) {
                                                    return 1;
                                                } else if (p1.placing < p2.placing) {
                                                    return -1;
                                                }
                                                return 0;
                                            }
                                        });
                                    }
                                    clearAllPlacings();
                                    clearTempPlacings();
                                    if (placings.size() > 0) {
                                        // Pods are only shown once podRound is set and reached,
                                        // and only outside the overall view.
                                        if (currentEvent.podRound != 0 && currentEvent.podRound <= currentEvent.currentRound && viewingOverall == false) { //split into pods
                                            // Same header logic as the hidden-placings branch: one
                                            // header per rising podNum and one shared "No Bracket"
                                            // header.
                                            boolean addedNoPod = false;
                                            int podNum = 0;
                                            for (int i = 0; i < placings.size(); i++) {
                                                Placing placing = (Placing) placings.get(i);
                                                if (placing.podNum > podNum) { //greater than last pod num, so this is a new pod
                                                    podNum = (int) placing.podNum;
                                                    if (podNum == 1)
                                                        addAllPlacing(new PlacingEntry("Top Cut")); //pod #1 is always the top cut
                                                    else
                                                        addAllPlacing(new PlacingEntry("Bracket " + podNum));
                                                } else if (placing.podNum <= 0f) {
                                                    if (!addedNoPod) {
                                                        addAllPlacing(new PlacingEntry("No Bracket"));
                                                        addedNoPod = true;
                                                    }
                                                }
                                                addAllPlacing(new PlacingEntry(placing));
                                            }
                                        } else {
                                            for (int i = 0; i < placings.size(); i++) {
                                                Placing placing = (Placing) placings.get(i);
                                                addAllPlacing(new PlacingEntry(placing));
                                            }
                                        }
                                    }

                                    //no one registered yet
                                    if (ALL_PLACINGS.size() == 0) {
                                        // Placeholder for an event with no individual placings
                                        // yet.
                                        Placing placing = new Placing(null, 0, 1, 1, 1, 1, null, 0, 0, false, 0, 0);
                                        addAllPlacing(new PlacingEntry(placing));
                                    }

                                    // Refreshes the list and then the header, as in the other
                                    // branches.
                                    filterPlacings(filterString);
                                    //filtering updates recycler
                                    frag.updateHeader();
                                }
                            }
                        });
                    }
                }
                else {
                    // No event was returned, so only the dialog is closed.
                    hideLoadingDialog();
                }
            }
        });
    }

    /**
     * Must be set before loading; without it no dialog is shown, and the load callbacks fail at
     * updateHeader.
     */
    public static void setFragment(PlacingsFragment f){
        frag = f;
    }

    /**
     * Replaces frag.progress with a new non-cancelable dialog, so the user cannot dismiss it while
     * waiting; hideLoadingDialog closes only this latest one. Does nothing while no fragment is
     * set.
     */
    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading placings...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    /**
     * Safe to call when no fragment or dialog exists, or when the dialog is already closed.
     */
    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null) {
            if (frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    /**
     * Must be set before filterPlacings runs, since it notifies this view's adapter without a null
     * check.
     */
    public static void setCaller(RecyclerView c){
        caller = c;
    }

    private static void addAllPlacing(PlacingEntry item){
        ALL_PLACINGS.add(item);
    }

    private static void addTempPlacing(PlacingEntry item) {
        PLACINGS.add(item);
    }

    private static void clearAllPlacings() { ALL_PLACINGS.clear(); }

    private static void clearTempPlacings() { PLACINGS.clear(); }

    /**
     * Rebuilds PLACINGS from ALL_PLACINGS using a case-insensitive substring match on the player
     * name, so "ann" matches "Joanne". A null or empty filter restores every entry, including
     * headers. With any other filter, entries lacking a placing, player or name are dropped, which
     * removes header rows.
     */
    public static void filterPlacings(String filter){
        // Stored first so the next reload applies the same filter.
        filterString = filter;
        // PLACINGS is always rebuilt from scratch, so results of an earlier filter never carry
        // over.
        clearTempPlacings();

        if (filter == null || filter.isEmpty()){
            for (int i = 0; i < ALL_PLACINGS.size(); i++){
                addTempPlacing(ALL_PLACINGS.get(i));
            }
            // Either path ends by notifying the adapter, so the view always shows the new
            // PLACINGS.
            caller.getAdapter().notifyDataSetChanged();
            return;
        }

        for (int i = 0; i < ALL_PLACINGS.size(); i++){
            // Each null check short-circuits before the name is read, so entries with missing data
            // are skipped rather than causing a crash.
            if (ALL_PLACINGS.get(i) != null && ALL_PLACINGS.get(i).placing != null && ALL_PLACINGS.get(i) != null &&
                    ALL_PLACINGS.get(i).placing.player != null && ALL_PLACINGS.get(i).placing.player.name != null &&
                    (ALL_PLACINGS.get(i).placing.player.name.toLowerCase().contains(filter.toLowerCase()))){
                addTempPlacing(ALL_PLACINGS.get(i));
            }
        }

        caller.getAdapter().notifyDataSetChanged();
    }

    /**
     * Empties both lists and stops observers, but does not notify the adapter or reset
     * filterString and currentEvent.
     */
    public static void clearData(){
        PLACINGS.clear();
        ALL_PLACINGS.clear();
        Placing.unobserveAllPlacings();
    }
}
