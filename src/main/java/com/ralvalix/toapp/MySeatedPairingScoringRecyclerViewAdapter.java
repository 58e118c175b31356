/*
 * Shows one row per seated-pairing player, with the name, an editable points field and a win
 * switch, and writes every edit straight back into the model objects of the list handed to the
 * constructor. The adapter keeps that list by reference, so the caller reads the entered points
 * and results from the same objects. In gameResult, 2 marks a win and 0 means no result. A row
 * click passes the bound model to the fragment listener.
 */
package com.ralvalix.toapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MySeatedPairingScoringRecyclerViewAdapter extends RecyclerView.Adapter<MySeatedPairingScoringRecyclerViewAdapter.ViewHolder> {
    private final List<BCPSeatedPairingPlayerModel> mValues;
    private final SeatedPairingScoringFragment.OnListFragmentInteractionListener mListener;

    public MySeatedPairingScoringRecyclerViewAdapter(List<BCPSeatedPairingPlayerModel> items, SeatedPairingScoringFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_seated_pairing_scoring, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder is recycled, so mItem is reassigned on every bind, and the listeners below
        // read it when the event fires rather than when they are created.
        holder.mItem = mValues.get(position);
        holder.playerName.setText(holder.mItem.playerName);
        holder.playerPoints.setText(String.valueOf(holder.mItem.gamePoints));
        // Detaching the listener first stops the setChecked calls below from writing to the model.
        // Without this, restoring an unchecked switch for an item whose gameResult is neither 2
        // nor 0 would reset it to 0.
        holder.swWinner.setOnCheckedChangeListener(null);
        if (holder.mItem.gameResult == 2){
            // Win
            holder.swWinner.setChecked(true);
        } else {
            holder.swWinner.setChecked(false);
        }

        holder.swWinner.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // Win
                    holder.mItem.gameResult = 2;
                } else {
                    // No result
                    holder.mItem.gameResult = 0;
                }
            }
        });

        holder.playerPoints.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int num = 0;
                // Empty text is skipped, so clearing the field keeps the last stored points rather
                // than storing 0.
                if (!"".equals(s.toString())) {
                    try {
                        // For example, "12" stores 12, while "12a" throws, is caught, and leaves
                        // gamePoints at its previous value.
                        num = Integer.parseInt(s.toString());
                        // Only store the points if the text parsed as a number
                        holder.mItem.gamePoints = num;

                    } catch (Exception e) {
                    }
                }
            }
        });
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case row clicks do nothing.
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
        return mValues.size();
    }

    /**
     * Caches the row's views, looked up once when the row is inflated. mItem is the model
     * currently bound to the row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final EditText playerPoints;
        public final Switch swWinner;
        public BCPSeatedPairingPlayerModel mItem;

        public ViewHolder(View view) {
            super(view);
            playerName = view.findViewById(R.id.playerName);
            playerPoints = view.findViewById(R.id.playerPoints);
            swWinner = view.findViewById(R.id.swWinner);
            mView = view;

        }

    }
}
