/*
 * Holds the static state for a team roster screen: the event, the TeamPlayer being shown and its
 * members in PLAYERS and PLAYER_MAP. loadPlayers clears the lists, loads the event, then fetches
 * the team again by objectId and fills the lists in team order. Every completing path calls
 * caller.getAdapter(), so setCaller must run before loading; setFragment is optional and only
 * enables the dialog.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamRosterContent {

    /**
     * Players of the loaded team.
     */
    public static final List<Player> PLAYERS = new ArrayList<Player>();
    /**
     * Team from the latest load, or null when no saved team was passed; on a failed or empty fetch
     * it keeps its previous value.
     */
    public static TeamPlayer p;
    public static FullEvent currentEvent;

    /**
     * Players of the loaded team, keyed by their position in the team.
     */
    public static final Map<String, Player> PLAYER_MAP =
            new HashMap<String, Player>();

    public static RecyclerView caller;

    private static TeamRosterFragment frag;

    /**
     * The lists are cleared before any fetch, so they stay empty if the event or the team fails to
     * load.
     */
    public static void loadPlayers(final String eventId, final TeamPlayer player) {
        startLoadingDialog();
        clearPlayers();

        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent object, Exception e) {
                if (object != null) {
                    currentEvent = object;
                    // With no team, or one with no backing record, p is cleared and the empty
                    // roster is shown without querying.
                    if (player == null || player.parseSelf == null) {
                        p = null;
                        hideLoadingDialog();
                        caller.getAdapter().notifyDataSetChanged();
                    } else {
                        TeamPlayer.loadTeamPlayerForId(player.parseSelf.getObjectId(), new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList object, Exception e) {
                                hideLoadingDialog();
                                if (e == null) {
                                    if (object.size() > 0) {
                                        // The lookup is by objectId, so only the first result is
                                        // used.
                                        p = (TeamPlayer) object.get(0);
                                        for (int index = 0; index < p.players.size(); index++) {
                                            addPlayer(p.players.get(index), index);
                                        }
                                    }
                                }
                                caller.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    hideLoadingDialog();
                    caller.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public static void setFragment(TeamRosterFragment fragment) {
        frag = fragment;
    }

    /**
     * Not cancelable, so it stays on screen until hideLoadingDialog dismisses it.
     */
    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null) {
            if (frag.progress != null && frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView rv) {
        caller = rv;
    }

    /**
     * The key is the player's position in the team, so the third member is stored under "2".
     */
    private static void addPlayer(Player item, int index) {
        PLAYERS.add(item);
        PLAYER_MAP.put(String.valueOf(index), item);
    }

    private static void clearPlayers() {
        PLAYERS.clear();
        PLAYER_MAP.clear();
    }
}
