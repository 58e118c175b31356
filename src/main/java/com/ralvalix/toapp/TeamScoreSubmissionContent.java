/*
 * Keeps the state of the team score screen in static fields that the fragment and its list share:
 * the pairing, the loaded event, the fragment used for dialogs and toasts, the list to refresh,
 * and the two team totals. loadScores clears the entries and loads the event by id. It then asks
 * the pairing to calculate team scores, fills SCORES and SCORES_MAP from the returned "metrics",
 * and refreshes the adapter. submitScores turns SCORES into one map of values per team plus an
 * ordered key list and hands them to the pairing's saveTeamAsync. saveResults creates or updates
 * each team's Game in turn, team 1 first, then marks the pairing done and saves it. setFragment
 * and setCaller must run before loadScores, because its callbacks use frag and caller without null
 * checks.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamScoreSubmissionContent {
    /**
     * The pairing being scored. loadScores sets it, the fragment may also assign it directly, and
     * submitScores and saveResults read it.
     */
    public static Pairing p;
    /**
     * Set only when the event load returns an object. loadScores does not reset it, so after a
     * failed load it still holds the previous event.
     */
    public static FullEvent currentEvent;
    /**
     * Fragment that hosts the progress dialog and shows error toasts. startLoadingDialog and
     * hideLoadingDialog do nothing while it is null.
     */
    public static TeamScoreSubmissionFragment frag;
    /**
     * List view whose adapter is notified after every load outcome, successful or not.
     */
    private static RecyclerView caller;
    /**
     * The totals are reset to 0 at the start of each load and replaced only when the calculation
     * result contains the matching key.
     */
    public static double team1Result = 0;
    public static double team2Result = 0;

    /**
     * One entry per metric, in the order of the returned metrics list. The fragment hands this
     * same list to its adapter, so clear and add show up after notifyDataSetChanged.
     */
    public static final List<TeamScoreEntry> SCORES = new ArrayList<TeamScoreEntry>();

    /**
     * Keyed by each entry's position as text, "0", "1", "2", ..., mirroring SCORES.
     */
    public static final Map<String, TeamScoreEntry> SCORES_MAP = new HashMap<String, TeamScoreEntry>();

    public static void setFragment(TeamScoreSubmissionFragment f){
        frag = f;
    }

    /**
     * roundNo is passed to loadEventWithEventId as the event id. The fragment supplies the
     * pairing's event id, or "0" when it has no pairing. Both network steps run in callbacks, so
     * this returns before any score is loaded.
     */
    public static void loadScores(Pairing pair, String roundNo){
        startLoadingDialog("Loading scores...");

        // Cleared before the async load, so the list is empty while loading and stays empty if
        // either step fails.
        clearAllScores();

        p = pair;
        team1Result = 0;
        team2Result = 0;

        FullEvent.loadEventWithEventId(roundNo, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent object, Exception e) {
                // A failed event load hides the dialog, shows a toast and refreshes the list,
                // which then shows the cleared, empty list.
                if(object == null){
                    TeamScoreSubmissionContent.hideLoadingDialog();
                    frag.sendErrorMessage("An error occured while loading the event.");
                    caller.getAdapter().notifyDataSetChanged();
                    return;
                }
                if(object != null){
                    currentEvent = object;

                    // The score calculation only starts after the event has loaded, so
                    // currentEvent is set whenever scores arrive.
                    p.calculateTeamScoreWithPairings(frag.getContext(), new BCPHashMapCallback<HashMap>() {
                        @Override
                        public void done(HashMap data, Exception e) {
                            // Hidden before e is checked, so the dialog closes on both success and
                            // failure.
                            TeamScoreSubmissionContent.hideLoadingDialog();
                            if(e == null)
                            {
                                if(data.containsKey("team1Result")){
                                    // Casting an Object to double unboxes it as a Double, so the
                                    // stored value must be a Double; an Integer there would throw
                                    // ClassCastException.
                                    team1Result =(double)data.get("team1Result");
                                }

                                if(data.containsKey("team2Result")){
                                    team2Result =(double)data.get("team2Result");
                                }

                                if(data.containsKey("metrics")){
                                    // Each metric is a Gson LinkedTreeMap of parsed JSON fields,
                                    // and TeamScoreEntry builds itself from one. The cast is
                                    // unchecked.
                                    ArrayList<LinkedTreeMap<String,Object>> metrics =
                                            (ArrayList<LinkedTreeMap<String,Object>>)data.get("metrics");

                                    for(int i = 0; i < metrics.size(); i++){
                                        // The loop index becomes the map key, so the third metric
                                        // is stored under "2".
                                        addScore(new TeamScoreEntry(metrics.get(i)), i);
                                    }
                                }

                                caller.getAdapter().notifyDataSetChanged();
                            }
                            else
                            {
                                frag.sendErrorMessage("An error occured while preparing your scores for submission.");
                                caller.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    public static void startLoadingDialog(String message){
        if(frag != null){
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(message);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if(frag != null){
            if(frag.progress != null && frag.progress.isShowing()){
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView r){
        caller = r;
    }

    /**
     * Appends to SCORES in call order but keys SCORES_MAP by the index argument. Reusing an index
     * replaces the map entry while SCORES still gains a second entry.
     */
    public static void addScore(TeamScoreEntry score, int index) {
        SCORES.add(score);
        SCORES_MAP.put(String.valueOf(index), score);
    }

    private static void clearAllScores(){
        SCORES.clear();
        SCORES_MAP.clear();
    }


    /**
     * Values are sent as ints truncated toward zero: 12.7 becomes 12 and -3.5 becomes -3.
     * keysArray keeps the metric order of SCORES. Without a pairing, the callback gets "ERROR"
     * with an exception.
     */
    public static void submitScores(BCPStringCallback<String> callback){
        // The dialog is shown before the pairing check. On the no-pairing path the caller's
        // callback has to hide it, which the fragment's callback does.
        startLoadingDialog("Submitting scores...");
        if(p != null)
        {
            HashMap<String, Object> p1Data = new HashMap<>();

            HashMap<String, Object> p2Data = new HashMap<>();

            ArrayList<String> keysArray = new ArrayList<>();

            // When two entries share a metricKey, each map keeps the later value while keysArray
            // lists the key twice.
            for(int i = 0; i < SCORES.size(); i++)
            {
                p1Data.put(SCORES.get(i).metricKey, new Double(SCORES.get(i).team1Value).intValue());
                p2Data.put(SCORES.get(i).metricKey, new Double(SCORES.get(i).team2Value).intValue());
                keysArray.add(SCORES.get(i).metricKey);
            }

            p.saveTeamAsync(p1Data, p2Data, keysArray, frag.getContext(), callback);
        }
        else
        {
            callback.done("ERROR", new Exception("No pairing to submit."));
        }
    }

    /**
     * Builds a chain of callbacks: team 1's Game is created or updated first, then team 2's, then
     * isDone is set, both games are linked and the pairing is saved. An error at any step ends the
     * chain and goes to callback. p must be set, and when p.teamPlayer1 is null nothing is done
     * and callback is never called.
     */
    public static void saveResults(HashMap p1Data, HashMap p2Data, BCPStringCallback<String> callback) {
        //get game data
        Game p1MR = p.player1Game;
        // Both games are read before the async work starts; the nested callbacks use these
        // captured values.
        Game p2MR = p.player2Game;

        //updates or creates game data for team 1
        if(p.teamPlayer1 != null){

            if(p1MR == null){
                Game.createNewTeamGameWithPairing(p, p1Data, p.teamPlayer1, new BCPGameCallback<Game>() {
                    @Override
                    public void done(final Game p1g, Exception e) {
                        // A failure creating team 1's game returns before team 2's game is
                        // touched.
                        if(e != null){
                            callback.done("status", e);
                            return;
                        }

                        //updates or creates game data for team 2
                        if(p2MR == null){
                            Game.createNewTeamGameWithPairing(p, p2Data, p.teamPlayer2, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game p2g, Exception e) {
                                    if(e == null){
                                        p.isDone = true;
                                        p.player1Game = p1g;
                                        p.player2Game = p2g;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String object, Exception e) {
                                                // This path forwards the string from saveAsync;
                                                // every other path passes "status".
                                                callback.done(object, e);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Team 2 already has a game, so that game is updated with p2Data and
                            // saved before the pairing is saved.
                            p2MR.updateWithDataTeam(p2Data, new BCPStringCallback<String>() {
                                @Override
                                public void done(String object, Exception e) {
                                    p2MR.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String object, Exception e) {
                                            if(e == null){
                                                p.isDone = true;
                                                p.player1Game = p1g;
                                                p.player2Game = p2MR;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String object, Exception e) {
                                                        callback.done("status", e);
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                callback.done("status", e);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
            else
            {
                // Team 1's existing game is updated in place. An error here stops the chain before
                // team 2.
                p1MR.updateWithDataTeam(p1Data, new BCPStringCallback<String>() {
                    @Override
                    public void done(String object, Exception e) {
                        if(e != null){
                            callback.done("status", e);
                            return;
                        }

                        //update or create game record for p2
                        if(p2MR == null){
                            Game.createNewTeamGameWithPairing(p, p2Data, p.teamPlayer2, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game p2g, Exception e) {
                                    if(e == null){
                                        p.isDone = true;
                                        p.player1Game = p1MR;
                                        p.player2Game = p2g;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String object, Exception e) {
                                                callback.done("status", e);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        }
                        else
                        {
                            p2MR.updateWithDataTeam(p2Data, new BCPStringCallback<String>() {
                                @Override
                                public void done(String object, Exception e) {
                                    if(e == null){
                                        p.isDone = true;
                                        p.player1Game = p1MR;
                                        p.player2Game = p2MR;
                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String object, Exception e) {
                                                callback.done("status", e); }
                                        });
                                    }
                                    else
                                    {
                                        callback.done("status", e);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
