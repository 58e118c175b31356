/*
 * Keeps the soft score entry screen's data in static fields shared with SoftScoreEntryFragment,
 * which registers itself through setFragment and its list through setCaller. loadInitialPlayers
 * fetches the event, then its players, and builds one row per player and soft score; filterPlayers
 * then copies the matching rows into SOFT_SCORES and refreshes the list. triggerSave writes a
 * player's values back and asks for the event recount, with showSyncing switching the fragment's
 * two status labels around it. The dialog helpers and labels do nothing while no fragment is
 * registered.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static state for soft score entry: one row per player and soft score of currentEvent.
 * SOFT_SCORES holds the rows the list shows, filtered by player name (filterString) and by score
 * id (filterScore, null for all).
 */
public class SoftScoreEntryContent {

    /**
     * The filtered rows shown by the list; rebuilt in place by filterPlayers so the list object
     * stays the same.
     */
    public static final List<BCPSoftScoreEntryModel> SOFT_SCORES = new ArrayList<>();
    /**
     * Every row from the last load, in player order and, within a player, in the event's score
     * order.
     */
    private static final List<BCPSoftScoreEntryModel> ALL_SOFT_SCORES = new ArrayList<>();
    /**
     * The player each row belongs to, by row.
     */
    private static final HashMap<BCPSoftScoreEntryModel, Player> PLAYERS = new HashMap<>();
    public static FullEvent currentEvent;
    public static String filterString;
    public static String filterScore;
    public static SoftScoreEntryFragment frag;
    /**
     * The list whose adapter filterPlayers refreshes after rebuilding SOFT_SCORES.
     */
    private static RecyclerView caller;

    /**
     * A player's stored value is used where there is one; otherwise the row starts empty. The
     * score spinner gets "All Scores" and then the event's scores in order.
     */
    public static void loadInitialPlayers(final String eventId) {
        // All three collections and the score filter are reset first so a reload for another event
        // starts from nothing; filterString is kept and reapplied at the end.
        ALL_SOFT_SCORES.clear();
        SOFT_SCORES.clear();
        PLAYERS.clear();
        filterScore = null;
        startLoadingDialog();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {
                // A failed event load leaves the lists empty and only closes the dialog.
                if (event == null) {
                    hideLoadingDialog();
                    return;
                }
                currentEvent = event;
                if (currentEvent.softScores == null) {
                    currentEvent.softScores = new ArrayList<>();
                }
                ArrayList<String> scoreNames = new ArrayList<>();
                scoreNames.add("All Scores");
                for (BCPSoftScoreCreationModel score : currentEvent.softScores) {
                    scoreNames.add(score.scoreName);
                }
                // The spinner is only set while a fragment with a spinner and a context is
                // registered; its position 0 is "All Scores" and position i is softScores[i - 1].
                if (frag != null && frag.scoreSpinner != null && frag.getContext() != null) {
                    frag.scoreSpinner.setAdapter(new ArrayAdapter<String>(frag.getContext(), android.R.layout.simple_spinner_item, scoreNames));
                }
                FullEvent.loadPlayers(eventId, new BCPArrayCallback<ArrayList>() {
                    @Override
                    public void done(ArrayList players, Exception e) {
                        hideLoadingDialog();
                        // On a player load error no rows are added, but the filter below still
                        // runs so the list shows empty.
                        if (e == null) {
                            for (int i = 0; i < players.size(); i++) {
                                Player player = (Player) players.get(i);
                                for (BCPSoftScoreCreationModel score : currentEvent.softScores) {
                                    // Looked up by score id: with two players and three scores
                                    // this yields six rows, each either the player's stored entry
                                    // or a fresh blank one.
                                    BCPSoftScoreEntryModel entry = player.softScores.get(score.scoreId);
                                    if (entry == null) {
                                        entry = new BCPSoftScoreEntryModel(score.scoreId, score.scoreName, score.effectsOverall, player.getFullName(), player.playerId);
                                    }
                                    ALL_SOFT_SCORES.add(entry);
                                    PLAYERS.put(entry, player);
                                }
                            }
                        }
                        // Reapplying the kept filter makes a reload show the same name search as
                        // before.
                        filterPlayers(filterString);
                    }
                });
            }
        });
    }

    /**
     * Keeps the filter for later calls. A null or empty filter matches every player; otherwise the
     * player name must contain it, ignoring case.
     */
    public static void filterPlayers(String filter) {
        filterString = filter;
        SOFT_SCORES.clear();
        for (BCPSoftScoreEntryModel entry : ALL_SOFT_SCORES) {
            // Example: filter "an" keeps rows of "Dana" and "ANNA"; rows with no player name never
            // match a non-empty filter.
            boolean nameMatches = filter == null || filter.isEmpty()
                    || (entry.playerName != null && entry.playerName.toLowerCase().contains(filter.toLowerCase()));
            if (nameMatches && (filterScore == null || filterScore.equals(entry.scoreId))) {
                SOFT_SCORES.add(entry);
            }
        }
        if (caller != null && caller.getAdapter() != null) {
            caller.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Saves all entered values of the entry's player (Player.saveSoftScores empties the player's
     * map, so it is refilled first), then has the server recount the event's soft scores. The
     * fragment shows "syncing" until both finish.
     */
    public static void triggerSave(BCPSoftScoreEntryModel entry) {
        final Player player = PLAYERS.get(entry);
        if (player == null) {
            return;
        }
        for (BCPSoftScoreEntryModel other : ALL_SOFT_SCORES) {
            // Rows are matched to the player by reference, and rows with no entered value are
            // skipped, so untouched scores are not added to the player's map.
            if (PLAYERS.get(other) == player && other.scoreValue != null) {
                player.softScores.put(other.scoreId, other);
            }
        }
        showSyncing(true);
        player.saveSoftScores(new BCPStringCallback<String>() {
            @Override
            public void done(String playerId, Exception e) {
                // On an error, or when the fragment is gone, the recount is not requested.
                if (e != null || frag == null || frag.getContext() == null) {
                    showSyncing(false);
                    // After showSyncing(false) shows the synced label, an error hides it again so
                    // neither label is shown.
                    if (e != null && frag != null && frag.txtSynced != null) {
                        frag.txtSynced.setVisibility(View.GONE);
                    }
                    if (e != null && frag != null && frag.getContext() != null) {
                        Toast.makeText(frag.getContext(), "Soft scores could not be saved", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                currentEvent.updatePlayerSoftScores(frag.getContext(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String result, Exception e) {
                        // The recount's own result is not checked; the labels switch back either
                        // way.
                        showSyncing(false);
                    }
                });
            }
        });
    }

    private static void showSyncing(boolean syncing) {
        // Does nothing unless both labels exist; otherwise the two labels always show opposite
        // states.
        if (frag != null && frag.txtSyncing != null && frag.txtSynced != null) {
            frag.txtSyncing.setVisibility(syncing ? View.VISIBLE : View.GONE);
            frag.txtSynced.setVisibility(syncing ? View.GONE : View.VISIBLE);
        }
    }

    public static void setFragment(SoftScoreEntryFragment fragment) {
        frag = fragment;
    }

    public static void setCaller(RecyclerView recyclerView) {
        caller = recyclerView;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            // A new dialog is made each time and stored in the fragment, which is where
            // hideLoadingDialog looks for it.
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }
}
