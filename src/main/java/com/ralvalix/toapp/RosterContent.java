/*
 * Builds the roster list for an event. ALL_PLAYERS holds every entry, and PLAYERS holds the
 * entries that pass the current name filter, which the registered RecyclerView's adapter shows.
 * loadPlayers loads the event, then either its teams, each followed by its members, or its single
 * players, and then reapplies the last filter. filterPlayers reads only the loaded ALL_PLAYERS and
 * can run again whenever the filter text changes. setCaller must come before any load or filter,
 * since both notify its adapter; setFragment lets the loader show a dialog, label the new-entry
 * button and report player counts.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RosterContent {

    /**
     * Entries currently shown: a subset of ALL_PLAYERS in the same order, rebuilt by each
     * filterPlayers call.
     */
    public static final List<RosterEntry> PLAYERS = new ArrayList<>();
    /**
     * In team events, each team entry is directly followed by the entries of its members;
     * filterPlayers depends on this order.
     */
    public static final List<RosterEntry> ALL_PLAYERS = new ArrayList<>();
    public static RecyclerView caller;
    public static FullEvent currentEvent;
    /**
     * Last filter given to filterPlayers, reapplied after each load; null and "" both show every
     * entry.
     */
    public static String filterString;
    public static RosterFragment frag;

    /**
     * Needs currentEvent from an earlier successful load, or this throws.
     */
    public static void refresh() {
        RosterContent.loadPlayers(RosterContent.currentEvent.eventId, true);
    }

    public static void loadPlayers(final String eventId, final boolean refresh) {
        startLoadingDialog();
        // Both lists are emptied at once; if the event then fails to load, the adapter is not
        // notified on that path.
        clearAllPlayers();
        clearTempPlayers();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {
                if (event != null) {
                    RosterContent.currentEvent = event;
                    // Team events and single-player events use different loaders and build
                    // different kinds of RosterEntry.
                    if (RosterContent.currentEvent.teamEvent) {
                        if ((RosterContent.frag != null) && (RosterContent.frag.newPlayerButton != null)) {
                            RosterContent.frag.newPlayerButton.setText("New Team");
                        }
                        FullEvent.loadTeamPlayers(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(final ArrayList result, Exception e) {
                                hideLoadingDialog();
                                if (e == null) {
                                    // Teams are sorted by name, with null names first; names null,
                                    // "B", "A" end up as null, "A", "B". The compareTo call is
                                    // case-sensitive, so "Zeta" comes before "alpha".
                                    Collections.sort(result, new Comparator<TeamPlayer>() {
                                        @Override
                                        public int compare(TeamPlayer o1, TeamPlayer o2) {
                                            if (o1.name == null) {
                                                return (o2.name == null) ? 0 : -1;
                                            }
                                            if (o2.name == null) {
                                                return 1;
                                            }
                                            return o1.name.compareTo(o2.name);
                                        }
                                    });
                                    for (int i = 0; i < result.size(); i++) {
                                        // Each team entry is added first and then its members, in
                                        // the order the team lists them; members are not sorted.
                                        RosterContent.addAllPlayer(new RosterEntry(((TeamPlayer)result.get(i))));
                                        for (int j = 0; j < ((TeamPlayer)result.get(i)).players.size(); j++) {
                                            RosterContent.addAllPlayer(new RosterEntry(((TeamPlayer)result.get(i)).players.get(j)));
                                            if (((TeamPlayer)result.get(i)).players.get(j).checkedIn) {
                                            }
                                        }
                                    }
                                }
                                RosterContent.filterPlayers(RosterContent.filterString);
                                RosterContent.caller.getAdapter().notifyDataSetChanged();
                                hideLoadingDialog();
                            }
                        });
                    } else {
                        if ((RosterContent.frag != null) && (RosterContent.frag.newPlayerButton != null)) {
                            RosterContent.frag.newPlayerButton.setText("New Player");
                        }
                        FullEvent.loadPlayers(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(final ArrayList result, Exception e) {
                                if (e == null) {
                                    // Each loaded player adds one to registered, and checked-in
                                    // players also add one to checkedIn; five players with three
                                    // checked in give 3 and 5.
                                    int checkedIn = 0;
                                    int registered = 0;
                                    if (result.size() > 0) {
                                        for (int i = 0; i < result.size(); i++) {
                                            RosterContent.addAllPlayer(new RosterEntry(((Player)result.get(i))));
                                            if (((Player) result.get(i)).checkedIn) {
                                                ++checkedIn;
                                            }
                                            ++registered;
                                        }
                                        // Reached only when at least one player loaded, so an
                                        // empty event leaves the fragment's earlier counts
                                        // unchanged; frag must be registered here.
                                        RosterContent.frag.setCheckedInPlayers(checkedIn);
                                        RosterContent.frag.setRegisteredPlayers(registered);
                                    }
                                }
                                // Runs even after a load error, in which case the roster shown is
                                // empty.
                                RosterContent.filterPlayers(RosterContent.filterString);
                                RosterContent.caller.getAdapter().notifyDataSetChanged();
                                hideLoadingDialog();
                            }
                        });
                    }
                } else {
                    hideLoadingDialog();
                }
            }
        });
    }

    /**
     * Empties both lists without notifying the adapter.
     */
    public static void clearPlayers() {
        RosterContent.PLAYERS.clear();
        RosterContent.ALL_PLAYERS.clear();
    }

    public static void setFragment(RosterFragment f) {
        RosterContent.frag = f;
    }

    public static void startLoadingDialog() {
        if (RosterContent.frag != null) {
            RosterContent.frag.progress = new ProgressDialog(RosterContent.frag.getActivity());
            RosterContent.frag.progress.setTitle("Loading");
            RosterContent.frag.progress.setMessage("Loading players...");
            RosterContent.frag.progress.setCancelable(false);
            RosterContent.frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (RosterContent.frag != null) {
            // Dismisses any dialog that exists, without checking whether it is showing.
            if (RosterContent.frag.progress != null) {
                RosterContent.frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView c) {
        RosterContent.caller = c;
    }

    private static void addAllPlayer(RosterEntry entry) {
        ALL_PLAYERS.add(entry);
    }

    private static void addTempPlayer(RosterEntry entry) {
        PLAYERS.add(entry);
    }

    private static void clearTempPlayers() {
        RosterContent.PLAYERS.clear();
    }
    private static void clearAllPlayers() {
        RosterContent.ALL_PLAYERS.clear();
    }

    /**
     * Matching is a case-insensitive substring test, so "ann" matches a player whose full name is
     * "Joanna Smith". Player and member entries are tested by full name, and team entries by team
     * name. A member whose own name matches is added without its team.
     */
    public static void filterPlayers(String filterString) {
        RosterContent.filterString = filterString;
        RosterContent.clearTempPlayers();
        if (("".equals(filterString)) || (filterString == null)) {
            for (int i = 0; i < RosterContent.ALL_PLAYERS.size(); i++) {
                RosterContent.addTempPlayer(RosterContent.ALL_PLAYERS.get(i));
            }
            RosterContent.caller.getAdapter().notifyDataSetChanged();
        } else {
            for (int i = 0; i < RosterContent.ALL_PLAYERS.size(); i++) {
                if (RosterContent.ALL_PLAYERS.get(i) != null) {
                    // An entry with player set is a single player or a team member; any other
                    // entry is a team.
                    if (RosterContent.ALL_PLAYERS.get(i).player != null) {
                        if (RosterContent.ALL_PLAYERS.get(i).player.getFullName().toLowerCase().contains(filterString.toLowerCase())) {
                            RosterContent.addTempPlayer(RosterContent.ALL_PLAYERS.get(i));
                        }
                    } else {
                        // A team with a null name never matches.
                        if ((RosterContent.ALL_PLAYERS.get(i).teamPlayer.name != null) && RosterContent.ALL_PLAYERS.get(i).teamPlayer.name.toLowerCase().contains(filterString.toLowerCase())) {
                            RosterContent.addTempPlayer(RosterContent.ALL_PLAYERS.get(i));
                            // A matching team also brings in all of its members that follow it
                            while ((i + 1 < RosterContent.ALL_PLAYERS.size()) && (RosterContent.ALL_PLAYERS.get(i + 1).teamPlayer == null)) {
                                RosterContent.addTempPlayer(RosterContent.ALL_PLAYERS.get(i + 1));
                                // Advancing i makes the outer loop resume after the last member,
                                // so those members are not tested again or added twice.
                                ++i;
                            }
                        }
                    }
                }
            }
            RosterContent.caller.getAdapter().notifyDataSetChanged();
        }
    }

}
