/*
 * Shows each Player of the event roster as a row with the player's name, a team or army label, a
 * delete button and an army-list button. Which label is shown depends on the shared flag
 * TeamRosterContent.currentEvent.teamEvent, so the same list looks different for team and solo
 * events. Deleting goes through the shared TeamRosterContent.p and then reloads the roster for
 * TeamRosterContent.currentEvent.eventId. The army-list button hands the list text to EventBus as
 * a sticky event and then opens PDFActivity.
 */
package com.ralvalix.toapp;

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
 * {@link RecyclerView.Adapter} that can display a {@link Player}.
 */
public class MyTeamRosterRecyclerViewAdapter extends RecyclerView.Adapter<MyTeamRosterRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, so the adapter shows whatever this list holds when it binds or counts
     * rows.
     */
    private final List<Player> mValues;
    private final TeamRosterFragment.OnListFragmentInteractionListener mListener;

    public MyTeamRosterRecyclerViewAdapter(List<Player> items, TeamRosterFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_team_roster, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.playerName.setText(holder.mItem.getFullName());

        // Team events show the team name and other events show the army name. An empty string
        // hides the label with INVISIBLE, which keeps the row height the same.
        if (TeamRosterContent.currentEvent.teamEvent) {
            if ("".equals(holder.mItem.teamName)) {
                holder.playerArmy.setVisibility(View.INVISIBLE);
            } else {
                holder.playerArmy.setVisibility(View.VISIBLE);
                holder.playerArmy.setText(holder.mItem.teamName);
            }
        } else {
            if ("".equals(holder.mItem.armyName)) {
                holder.playerArmy.setVisibility(View.INVISIBLE);
            } else {
                holder.playerArmy.setVisibility(View.VISIBLE);
                holder.playerArmy.setText(holder.mItem.armyName);
            }
		}

        // Listeners are set again on every bind because holders are recycled. The click reads
        // holder.mItem when it fires, so it acts on the player bound at that moment.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamRosterContent.p.deletePlayer(holder.mItem, new BCPStringCallback<String>() {
                    @Override
                    public void done(String playerObjectId, Exception e) {
                        // The roster is reloaded whether or not the delete reported an error,
                        // because e is never checked.
                        TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.p);
                    }
                });
            }
        });

        holder.armyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null list and an empty list are treated the same way, as no list.
                if (holder.mItem.armyList == null || holder.mItem.armyList.equals("")) {
                    // Casting the listener to EventActivity means this adapter requires that
                    // listener to be that activity.
                    Toast.makeText((EventActivity)mListener, "No List Found for " + holder.mItem.getFullName() + ".", Toast.LENGTH_SHORT).show();
                } else {
                    // A sticky post keeps the list text on EventBus after posting, so a subscriber
                    // that registers later, once the activity has started, still gets it.
                    EventBus.getDefault().postSticky(holder.mItem.armyList);

                    try {
                        Intent intent = new Intent((EventActivity)mListener, PDFActivity.class);

                        v.getContext().startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText((EventActivity)mListener, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The icon uses the same null-or-empty test as the click handler: a grey icon means there
        // is no list and a green one means a list exists.
        if (holder.mItem.armyList == null || holder.mItem.armyList.equals("")) {
            holder.armyList.setImageResource(R.drawable.ic_assignment_grey_24dp);
        } else {
            holder.armyList.setImageResource(R.drawable.ic_assignment_green_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's child views once, when the holder is created, so binding does not search
     * the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView playerArmy;
        public final ImageButton armyList;
        public final ImageButton deleteButton;
        /**
         * Not final, because every bind reassigns it to the player at the new position.
         */
        public Player mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerArmy = (TextView) view.findViewById(R.id.playerArmy);
            armyList = (ImageButton) view.findViewById(R.id.placingsArmyList);
            deleteButton = (ImageButton) view.findViewById(R.id.playerDeleteImgBtn);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + playerName.getText() + "'";
        }
    }
}
