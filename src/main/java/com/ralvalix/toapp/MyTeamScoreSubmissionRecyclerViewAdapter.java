/*
 * Shows each TeamScoreEntry as a row with the metric name and the two team values, which are
 * truncated to whole numbers. Binding only reads the entry at that position, and the row has no
 * click handling.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TeamScoreEntry}.
 */
public class MyTeamScoreSubmissionRecyclerViewAdapter extends RecyclerView.Adapter<MyTeamScoreSubmissionRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, so the row count and bound values follow this list as it is when the
     * adapter reads it.
     */
    private final List<TeamScoreEntry> mValues;
    private final TeamScoreSubmissionFragment.OnListFragmentInteractionListener mListener;

    public MyTeamScoreSubmissionRecyclerViewAdapter(List<TeamScoreEntry> items, TeamScoreSubmissionFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_teamscoresubmission, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // A missing metric name shows "???" rather than an empty label.
        if (holder.mItem.metricName != null) {
            holder.scoreMetric.setText(holder.mItem.metricName);
        } else {
            holder.scoreMetric.setText("???");
        }


        // Double.intValue truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1. Values
        // beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        int t1score = new Double(holder.mItem.team1Value).intValue();
        int t2score = new Double(holder.mItem.team2Value).intValue();

        holder.team1Score.setText(String.valueOf(t1score));
        holder.team2Score.setText(String.valueOf(t2score));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView team1Score;
        public final TextView team2Score;
        public final TextView scoreMetric;
        /**
         * Reassigned on every bind, because holders are reused for other positions.
         */
        public TeamScoreEntry mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            team1Score = (TextView) view.findViewById(R.id.team1Score);
            team2Score = (TextView) view.findViewById(R.id.team2Score);
            scoreMetric = (TextView) view.findViewById(R.id.scoreMetric);
        }
    }
}
