/*
 * Builds the list of team names for a team picker and passes the chosen team to a player detail
 * screen. It does this through static state shared with TeamFragment, PlayerDetailFragment and the
 * list's RecyclerView. loadTeams fetches an event's players asynchronously, keeps each distinct
 * non-empty team name, sorts the names and puts "No Team" first. setTeam hands selectedTeam to the
 * player screen and closes the picker.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The team names that the TeamFragment uses for its list.
 */

public class TeamContent {

    /**
     * A list of team names.
     */
    public static final List<String> TEAMS = new ArrayList();

    public static RecyclerView caller;
    public static TeamFragment frag;
    public static PlayerDetailFragment playerFrag;
    public static String selectedTeam;

    /**
     * Loads the team names of the players of an event.
     */

    public static void loadTeams(String eventId){
        clearTeams();
        startLoadingDialog();
        FullEvent.loadPlayers(eventId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList parsePlayers, Exception e) {
                hideLoadingDialog();
                // On error or with no data the list stays empty and the adapter is not notified.
                if(e != null || parsePlayers == null) {
                    return;
                }
                for(int i = 0; i < parsePlayers.size(); i++){
                    // Names that repeat exactly, case included, are skipped, so each name appears
                    // once.
                    if(((Player)parsePlayers.get(i)).teamName != null && !((Player)parsePlayers.get(i)).teamName.equals("") && !TEAMS.contains(((Player)parsePlayers.get(i)).teamName)) {
                        TeamContent.addTeam(((Player)parsePlayers.get(i)).teamName);
                    }
                }
                Collections.sort(TEAMS, new Comparator<String>() {
                    @Override
                    public int compare(final String object1, final String object2) {
                        if(object1 == null || object2 == null) {
                            return 0;
                        }
                        return object1.compareTo(object2);
                    }
                } );
                // Inserted after sorting so it stays first: names B and A become No Team, A, B.
                TEAMS.add(0, "No Team");
                caller.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public static void setTeam(){
        // Nothing happens unless both fragments are registered. A null selection is passed on as
        // an empty string.
        if(playerFrag != null && frag != null) {
            if(selectedTeam == null) {
                selectedTeam = "";
            }
            playerFrag.setTeam(selectedTeam);
            frag.dismiss();
        }
    }

    public static void setFragment(TeamFragment thisFrag) {
        frag = thisFrag;
    }

    public static void setPlayerFragment(PlayerDetailFragment pFrag) {
        playerFrag = pFrag;
    }

    public static void startLoadingDialog() {
        if(frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading factions...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog(){
        if(frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView caller){
        TeamContent.caller = caller;
    }

    private static void addTeam(String item) {
        TEAMS.add(item);
    }

    private static void clearTeams(){
        TEAMS.clear();
    }
}
