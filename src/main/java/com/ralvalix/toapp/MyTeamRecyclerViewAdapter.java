/*
 * Lists team names as tappable rows. A tap stores the chosen team in the shared
 * TeamContent.selectedTeam, tells the listener and then calls TeamContent.setTeam. The listener
 * receives the stored value rather than the row text, so the "No Team" row reports an empty
 * string.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a team name and makes a call to the
 * specified {@link TeamFragment.OnListFragmentInteractionListener}.
 */
public class MyTeamRecyclerViewAdapter extends RecyclerView.Adapter<MyTeamRecyclerViewAdapter.ViewHolder> {

    private final List<String> mValues;
    private final TeamFragment.OnListFragmentInteractionListener mListener;

    public MyTeamRecyclerViewAdapter(List<String> items, TeamFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_team, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Kept on the holder so that the click listener, created on each bind, reads the name of
        // the row currently shown.
        holder.mItem = mValues.get(position);
        holder.teamName.setText(holder.mItem);

        // A new listener on each bind replaces the old one, so a recycled row never reports the
        // team it showed before.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "No Team" (the first row) clears the player's team.
                TeamContent.selectedTeam = "No Team".equals(holder.mItem) ? "" : holder.mItem;
                // selectedTeam is assigned before both the listener and setTeam run, so each of
                // them sees the new value.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(TeamContent.selectedTeam);
                }
                // Hands the name to the player form and closes the picker.
                TeamContent.setTeam();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView teamName;
        public String mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            teamName = (TextView) view.findViewById(R.id.teamName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + teamName.getText() + "'";
        }
    }
}
