/*
 * Shows one row per PairingAssignment with two spinners for picking a player from each team of the
 * static TeamPairingsAssignmentContent.p. Each bind rebuilds both spinner lists from the current
 * team rosters, preselects the assignment's players by name, and attaches listeners that write the
 * chosen player objects back into that row's PairingAssignment. Tapping a row passes the edited
 * assignment to the listener, which is also cast to EventActivity to serve as the spinner
 * adapters' context.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link PairingAssignment}
 */
public class MyTeamPairingsAssignmentRecyclerViewAdapter extends RecyclerView.Adapter<MyTeamPairingsAssignmentRecyclerViewAdapter.ViewHolder> {

    private final List<PairingAssignment> mValues;
    private final TeamPairingsAssignmentFragment.OnListFragmentInteractionListener mListener;

    public MyTeamPairingsAssignmentRecyclerViewAdapter(List<PairingAssignment> items, TeamPairingsAssignmentFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_teampairingsassignment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A recycled holder is rebound here, so mItem, both spinner adapters and both listeners
        // are replaced for this position.
        holder.mItem = mValues.get(position);

        List<String> spinnerArray =  new ArrayList<String>();
        // Entry 0 is the placeholder, so roster player j sits at spinner position j + 1; with no
        // roster, only the placeholder is offered.
        spinnerArray.add("--No Player Selected--");

        if (com.ralvalix.toapp.TeamPairingsAssignmentContent.p != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1 != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players != null) {
            for (int j = 0; j < com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players.size(); j++)
            {
                spinnerArray.add(com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players.get(j).getFullName());
            }
        }

        List<String> spinnerArray2 =  new ArrayList<String>();
        spinnerArray2.add("--No Player Selected--");

        if (com.ralvalix.toapp.TeamPairingsAssignmentContent.p != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2 != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players != null) {
            for (int j = 0; j < com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players.size(); j++)
            {
                spinnerArray2.add(com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players.get(j).getFullName());
            }
        }

        // The listener supplies the context, so it must be an EventActivity.
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>((EventActivity) mListener, android.R.layout.simple_spinner_item, spinnerArray);
        ArrayAdapter<String> adapter2 =  new ArrayAdapter<String>((EventActivity) mListener, android.R.layout.simple_spinner_item, spinnerArray2);

        holder.team1Spinner.setAdapter(adapter);
        holder.team2Spinner.setAdapter(adapter2);

        // Selects the first entry whose text matches the assigned player's name, ignoring case, or
        // the placeholder at 0 if none matches. Example: roster [Ann, Bo] with player bo selects
        // position 2.
        if (holder.mItem.player1 != null) {
            int selection = 0;

            for(int i = 0; i < holder.team1Spinner.getCount(); i++)
            {
                if(holder.team1Spinner.getItemAtPosition(i).toString().equalsIgnoreCase(holder.mItem.player1.getFullName()))
                {
                    selection = i;
                    break;
                }
            }
            holder.team1Spinner.setSelection(selection);
        }

        if (holder.mItem.player2 != null) {
            int selection = 0;

            for(int i = 0; i < holder.team2Spinner.getCount(); i++)
            {
                if(holder.team2Spinner.getItemAtPosition(i).toString().equalsIgnoreCase(holder.mItem.player2.getFullName()))
                {
                    selection = i;
                    break;
                }
            }
            holder.team2Spinner.setSelection(selection);
        }

        // Position 0 clears player1; a later position is matched back to a roster player by exact,
        // case-sensitive name, and if several players share that name the last one wins. With no
        // roster, the assignment is left unchanged.
        holder.team1Spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (com.ralvalix.toapp.TeamPairingsAssignmentContent.p != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1 != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players != null) {
                    if (position > 0) {
                        for (int j = 0; j < com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players.size(); j++) {

                            if (com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players.get(j).getFullName().equals(holder.team1Spinner.getItemAtPosition(position).toString())) {
                                holder.mItem.player1 = com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer1.players.get(j);
                            }
                        }
                    } else {
                        holder.mItem.player1 = null;
                    }
                }
            }

            // The assignment has no team 1 player while nothing is selected.
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                holder.mItem.player1 = null;
                return;
            }
        });

        // Works like the team 1 listener, applied to teamPlayer2 and player2.
        holder.team2Spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (com.ralvalix.toapp.TeamPairingsAssignmentContent.p != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2 != null && com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players != null) {
                    if (position > 0) {
                        for (int j = 0; j < com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players.size(); j++) {
                            com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players.get(j).getFullName();
                            holder.team2Spinner.getItemAtPosition(position).toString();
                            if (com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players.get(j).getFullName().equals(holder.team2Spinner.getItemAtPosition(position).toString())) {
                                holder.mItem.player2 = com.ralvalix.toapp.TeamPairingsAssignmentContent.p.teamPlayer2.players.get(j);
                            }
                        }
                    } else {
                        holder.mItem.player2 = null;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                holder.mItem.player2 = null;
                return;
            }
        });

        // Passes the row's current assignment, including any spinner changes, to the listener when
        // one is set.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per assignment; there are no header rows here.
        return mValues.size();
    }

    /**
     * Looks up the two spinners once; mItem is the assignment bound last and the object the
     * spinner listeners edit.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Spinner team1Spinner;
        public final Spinner team2Spinner;
        public PairingAssignment mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            team1Spinner = (Spinner) view.findViewById(R.id.team1Spinner);
            team2Spinner = (Spinner) view.findViewById(R.id.team2Spinner);
        }
    }
}
