/*
 * Turns a list of roster rows into a RecyclerView with two kinds of row: a team header when the
 * entry has a teamPlayer, and a player row otherwise. getItemViewType picks the kind for each
 * position, onCreateViewHolder inflates the matching layout, and onBindViewHolder passes the
 * holder to prepareTeamHeader or preparePlayer. A player row shows the army, one status badge and
 * an army-list icon coloured by list state. Tapping the icon opens an options dialog that leads to
 * the upload menu, an upload email, or loadListForPlayer, which fetches the player and opens
 * either an HTML list fragment or the PDF activity. The listener is cast to EventActivity for
 * every dialog, toast and fragment transaction, and RosterContent.currentEvent and
 * RosterContent.frag are read as shared state.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RosterEntry} and makes a call to the
 * specified {@link RosterFragment.OnListFragmentInteractionListener}.
 */
public class MyRosterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; the two values
     * only need to differ from each other.
     */
    public static final int TYPE_TEAM_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    /**
     * Rows in display order; the adapter keeps the reference it is given, so the caller's list and
     * this one are the same object.
     */
    private final List<RosterEntry> mValues;
    /**
     * Gets player-row taps, and is also cast to EventActivity for dialogs, toasts and fragment
     * transactions, so it must be that activity or those casts throw ClassCastException.
     */
    private final RosterFragment.OnListFragmentInteractionListener mListener;

    public MyRosterRecyclerViewAdapter(List<RosterEntry> items, RosterFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.

        if (viewType == TYPE_TEAM_HEADER) {
            // attachToRoot is false because RecyclerView attaches the returned view itself.
            View teamHeaderView = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.fragment_roster_team_header, parent, false);
            return new TeamHeaderViewHolder(teamHeaderView);
        }

        //else, make a standard player view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_roster, parent, false);
        // Every view type other than the header code gets a player row.
        return new PlayerViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header exactly when teamPlayer is set; onBindViewHolder uses the same test,
        // so the holder it casts matches the one created here.
        if (mValues.get(position).teamPlayer != null) {
            return TYPE_TEAM_HEADER;
        }

        return TYPE_ITEM;
    }

    private void preparePlayer(final PlayerViewHolder holder, final int position) {
        // The holder keeps the bound Player so the click listeners set below act on whichever
        // player the recycled holder now shows.
        holder.mItem = mValues.get(position).player;
        holder.playerName.setText(holder.mItem.getFullName());

        // In team events no status badge is shown, and whether the army text appears depends on
        // the player's team name.
        if (RosterContent.currentEvent.teamEvent) {
            // A null team name counts as present here, because "".equals(null) is false, so the
            // army text is shown.
            if ("".equals(holder.mItem.teamName)) {
                // INVISIBLE still reserves the text's space, so the row layout keeps the same size
                // as rows that show an army.
                holder.playerArmy.setVisibility(View.INVISIBLE);
            }
            else {
                holder.playerArmy.setVisibility(View.VISIBLE);
                holder.playerArmy.setText(holder.mItem.armyName);
            }

            holder.dropped.setVisibility(View.GONE);

            holder.checkedIn.setVisibility(View.GONE);
            holder.notCheckedIn.setVisibility(View.GONE);

        }
        else {
            // In individual events both a null and an empty army name hide the army text.
            if(holder.mItem.armyName == null || "".equals(holder.mItem.armyName)) {
                holder.playerArmy.setVisibility(View.INVISIBLE);
            }
            else {
                holder.playerArmy.setVisibility(View.VISIBLE);
                holder.playerArmy.setText(holder.mItem.armyName);
            }

            // Exactly one badge is visible, and dropped wins over checked in: a player who is both
            // dropped and checked in shows only the dropped badge.
            if(holder.mItem.dropped) {
                holder.dropped.setVisibility(View.VISIBLE);
                holder.checkedIn.setVisibility(View.GONE);
                holder.notCheckedIn.setVisibility(View.GONE);
            }
            else if(holder.mItem.checkedIn) {
                holder.dropped.setVisibility(View.GONE);
                holder.checkedIn.setVisibility(View.VISIBLE);
                holder.notCheckedIn.setVisibility(View.GONE);
            }
            else {
                holder.dropped.setVisibility(View.GONE);
                holder.checkedIn.setVisibility(View.GONE);
                holder.notCheckedIn.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are set again on every bind, replacing the ones a recycled holder had for an
        // earlier player.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });

        holder.armyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a list the menu has two options; with one, "View List" is added as a
                // third. Each switch case index must match the order of the items array.
                if (holder.mItem.armyList == null || "".equals(holder.mItem.armyList)) {

                    CharSequence[] items = {"Add List", "Send Upload Email" };
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                    builder.setTitle("Options");

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // RosterContent.frag must be set before this option is used.
                                    RosterContent.frag.showListUploadMenu(holder.mItem);
                                    break;
                                case 1:
                                    // The callback only shows a toast, choosing the message by
                                    // whether an exception came back, and uses the application
                                    // context.
                                    holder.mItem.sendListUploadEmail(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String response, Exception e) {
                                            if(e == null) {
                                                Toast.makeText(((EventActivity) mListener).getApplicationContext(), "Email sent.", Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                Toast.makeText(((EventActivity) mListener).getApplicationContext(), "An error occured while sending the email.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // Same first two options as above, so cases 0 and 1 behave identically in both
                    // menus.
                    CharSequence[] items = {"Add List", "Send Upload Email", "View List"};
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                    builder.setTitle("Options");

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    RosterContent.frag.showListUploadMenu(holder.mItem);
                                    break;
                                case 1:
                                    holder.mItem.sendListUploadEmail(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String response, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(((EventActivity) mListener).getApplicationContext(), "Email sent.", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(((EventActivity) mListener).getApplicationContext(), "An error occured while sending the email.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    break;
                                case 2:
                                    // Looks the list up again by player id rather than using the
                                    // bound Player's own fields.
                                    loadListForPlayer(holder.mItem.playerId);
                                    break;
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Icon colour: red when there is no list, green when listStatus equals "passed" ignoring
        // case (for example "Passed"), and yellow otherwise, including a null status.
        if(holder.mItem.armyList == null || holder.mItem.armyList.equals("")) {
            holder.armyList.setBackgroundResource(R.drawable.ic_assignment_red_24dp);
        }
        else {
            if (holder.mItem.listStatus != null && holder.mItem.listStatus.toLowerCase().equals("passed")) {
                holder.armyList.setBackgroundResource(R.drawable.ic_assignment_green_24dp);
            } else {
                holder.armyList.setBackgroundResource(R.drawable.ic_assignment_yellow_24dp);
            }
        }
    }

    /**
     * Loads the player for the given id asynchronously and, in the callback, prefers the HTML
     * list, falls back to the armyList value through the PDF activity, and shows a toast when
     * there is neither or the player is null.
     */
    public void loadListForPlayer(String playerId) {
        Player.loadPlayerForPlayerId(playerId, new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player player, Exception e) {
                if (player != null) {
                    // A non-empty HTML list takes precedence over armyList.
                    if (player.armyListHtml != null && !player.armyListHtml.equals("")) {
                        HtmlListFragment frag = null;

                        try {
                            // An exception here is only printed and does not prevent the
                            // transaction attempt below.
                            frag = HtmlListFragment.newInstance(player.armyListHtml);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Replaces the content in flContent and adds to the back stack so Back
                        // returns to the roster; any exception becomes a toast.
                        try {
                            ((EventActivity) mListener).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.flContent, frag)
                                    .addToBackStack(null)
                                    .commit();
                        } catch (Exception ex) {
                            Toast.makeText((EventActivity) mListener, "An error occured while opening this list.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        if (player.armyList == null || player.armyList.equals("")) {
                            Toast.makeText((EventActivity) mListener, "No army list found for " + player.getFullName() + ".", Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Posting sticky keeps the value on the bus for subscribers that
                            // register later, which is why the post comes before startActivity.
                            EventBus.getDefault().postSticky(player.armyList);

                            try {
                                Intent intent = new Intent((EventActivity) mListener, PDFActivity.class);
                                ((EventActivity) mListener).startActivity(intent);
                            }
                            catch (Exception ex) {
                                Toast.makeText((EventActivity) mListener, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText((EventActivity) mListener, "An error occured while loading this player's information.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Header status follows the same order as player rows: dropped first, then checked in,
     * otherwise not checked in.
     */
    private void prepareTeamHeader(final TeamHeaderViewHolder holder, final int position) {
        holder.mItem = mValues.get(position).teamPlayer;
        holder.teamName.setText(holder.mItem.name);

        if (holder.mItem != null) {
            if (holder.mItem.dropped) {
                holder.dropped.setVisibility(View.VISIBLE);
                holder.checkedIn.setVisibility(View.GONE);
                holder.notCheckedIn.setVisibility(View.GONE);
            } else {
                if (holder.mItem.checkedIn) {
                    holder.checkedIn.setVisibility(View.VISIBLE);
                    holder.dropped.setVisibility(View.GONE);
                    holder.notCheckedIn.setVisibility(View.GONE);
                } else {
                    holder.notCheckedIn.setVisibility(View.VISIBLE);
                    holder.dropped.setVisibility(View.GONE);
                    holder.checkedIn.setVisibility(View.GONE);
                }
            }
        }

        // Tapping a header opens the team's roster for the current event, keyed by the team's
        // object id, in flContent with a back-stack entry.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.mItem != null) {
                    //open a fragment that shows the roster for this team
                    TeamRosterFragment nextFragment = TeamRosterFragment.newInstance(1, RosterContent.currentEvent.eventId, holder.mItem.parseSelf.getObjectId());
                    RosterContent.frag.getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.flContent, nextFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Uses the same teamPlayer test as getItemViewType so each cast matches the holder created
        // for that position.
        RosterEntry entry = mValues.get(position);

        if (entry != null && entry.teamPlayer != null) {
            prepareTeamHeader((TeamHeaderViewHolder) viewHolder, position);
        } else {
            //actually fill in the player info for your list
            preparePlayer((PlayerViewHolder) viewHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the child views once per inflated row; mItem is replaced on each bind by
     * preparePlayer.
     */
    public class PlayerViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView playerArmy;
        public final TextView dropped;
        public final TextView checkedIn;
        public final TextView notCheckedIn;
        public final ImageButton armyList;
        public Player mItem;

        public PlayerViewHolder(View view) {
            super(view);
            mView = view;
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerArmy = (TextView) view.findViewById(R.id.playerArmy);
            dropped = (TextView) view.findViewById(R.id.dropped);
            checkedIn = (TextView) view.findViewById(R.id.checkedIn);
            notCheckedIn = (TextView) view.findViewById(R.id.notCheckedIn);
            armyList = (ImageButton) view.findViewById(R.id.rosterArmyList);
        }

        @Override
        public String toString() {
            // Appends the displayed player name in quotes to the default description.
            return super.toString() + " '" + playerName.getText() + "'";
        }
    }

    /**
     * Header row holder; mItem is set by prepareTeamHeader on each bind.
     */
    public class TeamHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView teamName;
        public final TextView dropped;
        public final TextView checkedIn;
        public final TextView notCheckedIn;
        public TeamPlayer mItem;

        public TeamHeaderViewHolder(View view) {
            super(view);
            mView = view;
            teamName = (TextView) view.findViewById(R.id.txtTeamName);
            dropped = (TextView) view.findViewById(R.id.dropped);
            checkedIn = (TextView) view.findViewById(R.id.checkedIn);
            notCheckedIn = (TextView) view.findViewById(R.id.notCheckedIn);
        }
    }
}
