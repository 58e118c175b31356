/*
 * Shows one pairing per row from a list of BCPPairingListModel entries, writing the table number,
 * both player names and their result strings into a single row layout. Null entries are allowed
 * and show a not-found row, worded by whether the shared PairingsContent.currentEvent is a team
 * event. Each bind stores the entry in holder.mItem.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPPairingListModel}.
 */
public class MyPlayerProfilePairingsRecyclerViewAdapter extends RecyclerView.Adapter<MyPlayerProfilePairingsRecyclerViewAdapter.PairingViewHolder> {

    /**
     * The caller's list is kept by reference; entries may be null, and row positions follow its
     * order.
     */
    private final List<BCPPairingListModel> mValues;
    private final PlayerProfile.OnListFragmentInteractionListener mListener;

    public MyPlayerProfilePairingsRecyclerViewAdapter(List<BCPPairingListModel> items, PlayerProfile.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public PairingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pairing, parent, false);
        return new MyPlayerProfilePairingsRecyclerViewAdapter.PairingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyPlayerProfilePairingsRecyclerViewAdapter.PairingViewHolder holder, int position) {
        // Assigned before the null check, so a null entry also leaves mItem null.
        holder.mItem = mValues.get(position);
        if (mValues.get(position) != null) {
            // The table number is written only for non-null entries.
            holder.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));
            // Faction labels are hidden for every non-null pairing, on both sides.
            holder.player1Faction.setVisibility(View.INVISIBLE);

            // A name needs both first and last names; if either is null the slot shows "------"
            // and its result is hidden.
            if (mValues.get(position).player1FirstName != null && mValues.get(position).player1LastName != null) {
                holder.player1.setText(mValues.get(position).player1FirstName + " " + mValues.get(position).player1LastName);

                // The result text shows only when present; otherwise the view is hidden, so text
                // left from a recycled row stays out of sight.
                if (mValues.get(position).player1ResultString == null) {
                    holder.player1Points.setVisibility(View.INVISIBLE);
                } else {
                    holder.player1Points.setVisibility(View.VISIBLE);
                    holder.player1Points.setText(mValues.get(position).player1ResultString);
                }
            } else {
                holder.player1.setText("------");
                holder.player1Points.setVisibility(View.INVISIBLE);
            }
            holder.player2Faction.setVisibility(View.INVISIBLE);
            // Player 2 follows the same rules as player 1: full name required, result shown only
            // when non-null.
            if (mValues.get(position).player2FirstName != null && mValues.get(position).player2LastName != null) {
                holder.player2.setText(mValues.get(position).player2FirstName + " " + mValues.get(position).player2LastName);

                if (mValues.get(position).player2ResultString == null) {
                    holder.player2Points.setVisibility(View.INVISIBLE);
                } else {
                    holder.player2Points.setVisibility(View.VISIBLE);
                    holder.player2Points.setText(mValues.get(position).player2ResultString);

                }

            } else {
                holder.player2.setText("------");
                holder.player2Points.setVisibility(View.INVISIBLE);
            }


        }
        else{

            // The wording follows the shared event's teamEvent flag; both sides get the same
            // message, and their result and secondary fields are hidden.
            if(PairingsContent.currentEvent.teamEvent){
                holder.player1.setText("Team Not Found");
                holder.player2.setText("Team Not Found");
                holder.player1Points.setVisibility(View.INVISIBLE);
                holder.player2Points.setVisibility(View.INVISIBLE);
                holder.player12ndary.setVisibility(View.INVISIBLE);
                holder.player22ndary.setVisibility(View.INVISIBLE);

            }else {
                holder.player1.setText("Player Not Found");
                holder.player2.setText("Player Not Found");
                holder.player1Points.setVisibility(View.INVISIBLE);
                holder.player2Points.setVisibility(View.INVISIBLE);
                holder.player12ndary.setVisibility(View.INVISIBLE);
                holder.player22ndary.setVisibility(View.INVISIBLE);
            }
        }


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the views of one pairing row, looked up once here so binding does not repeat
     * findViewById.
     */
    public class PairingViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        public final TextView player1;
        public final TextView player1Points;
        public final TextView player1Faction;

        public final TextView player2;
        public final TextView player2Points;
        public final TextView player2Faction;

        public final TextView player12ndary;
        public final TextView player22ndary;

        public final TextView tableNo;

        public final ImageButton listButton;

        public BCPPairingListModel mItem;

        public PairingViewHolder(View view) {
            super(view);

            mView = view;

            player1Faction = (TextView) view.findViewById(R.id.factionLabelP1);
            player2Faction = (TextView) view.findViewById(R.id.factionLabelP2);
            player1 = (TextView) view.findViewById(R.id.player1);
            player2 = (TextView) view.findViewById(R.id.player2);
            player1Points = (TextView) view.findViewById(R.id.player1Points);
            player2Points = (TextView) view.findViewById(R.id.player2Points);
            player12ndary = (TextView) view.findViewById(R.id.player12ndary);
            player22ndary = (TextView) view.findViewById(R.id.player22ndary);
            tableNo = (TextView) view.findViewById(R.id.tableNo);
            listButton = (ImageButton) view.findViewById(R.id.pairingsArmyList);

        }

        @Override
        public String toString() {
            // Identifies the holder by the table number text it is showing.
            return super.toString() + " '" + tableNo.getText() + "'";
        }
    }
}
