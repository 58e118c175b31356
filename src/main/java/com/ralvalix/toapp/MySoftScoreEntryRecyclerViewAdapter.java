/*
 * Lets the user enter each player's soft score as text, or change it with minus, plus and max
 * buttons, storing the value as a string in BCPSoftScoreEntryModel. Each score's maximum is found
 * by matching the model's scoreId against SoftScoreEntryContent.currentEvent.softScores. Typed
 * values above that maximum are clamped before being stored. Changes are persisted through
 * SoftScoreEntryContent.triggerSave, mostly from inside the text watcher, so the buttons save by
 * routing their edits through setText. Each holder keeps its own watcher so it can be swapped on
 * rebind.
 */
package com.ralvalix.toapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MySoftScoreEntryRecyclerViewAdapter extends RecyclerView.Adapter<MySoftScoreEntryRecyclerViewAdapter.ViewHolder> {

    private final List<BCPSoftScoreEntryModel> mValues;
    private final SoftScoreEntryFragment.OnListFragmentInteractionListener mListener;

    public MySoftScoreEntryRecyclerViewAdapter(List<BCPSoftScoreEntryModel> items, SoftScoreEntryFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_soft_score_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The previous watcher is removed before setText below. Otherwise filling the field for
        // the newly bound item would fire it and save, and watchers would pile up on a recycled
        // row.
        if (holder.scoreWatcher != null) {
            holder.scoreValue.removeTextChangedListener(holder.scoreWatcher);
        }
        holder.mItem = mValues.get(position);
        if (holder.mItem != null){
            holder.playerName.setText(holder.mItem.playerName);
            holder.scoreName.setText(holder.mItem.scoreName);
            holder.scoreValue.setText(holder.mItem.scoreValue);
        }

        holder.scoreWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The empty check runs first, so clearing the field neither looks up the maximum
                // nor saves anything.
                if (!"".equals(s.toString())) {
                    int currentScore = 0;
                    // If several entries share the scoreId, the last one wins. With no match,
                    // currentScore stays 0, so any positive value is clamped to 0. currentEvent
                    // must be set whenever non-empty text arrives here.
                    for (int i  = 0; i < SoftScoreEntryContent.currentEvent.softScores.size(); i++ ){
                        if (holder.mItem != null) {
                            if (holder.mItem.scoreId != null &&
                                    holder.mItem.scoreId.equals(SoftScoreEntryContent.currentEvent.softScores.get(i).scoreId)) {
                                currentScore = SoftScoreEntryContent.currentEvent.softScores.get(i).maxValue;
                            }
                        }
                    }
                    int num;
                    try {
                        num = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        // Text that is not a number is ignored, and the model keeps its previous
                        // value.
                        return;
                    }
                    // When the text already equals the stored string, nothing is saved. This
                    // avoids a second save when the model was updated before the view.
                    if (!s.toString().equals(holder.mItem.scoreValue)){
                        // For example, with a maximum of 10, typing "7" stores and saves "7",
                        // while typing "12" shows a toast and stores and saves "10".
                        if (num > currentScore){
                            // mListener must be an EventActivity for this cast to succeed.
                            Toast.makeText((EventActivity) mListener, "The score can't be higher than the maximum.", Toast.LENGTH_SHORT).show();
                            holder.mItem.scoreValue = String.valueOf(currentScore);
                            SoftScoreEntryContent.triggerSave(holder.mItem);
                        } else {
                            // String.valueOf normalises the text, so "007" is stored as "7".
                            holder.mItem.scoreValue = String.valueOf(num);
                            SoftScoreEntryContent.triggerSave(holder.mItem);
                        }
                    }

                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }

        };
        holder.scoreValue.addTextChangedListener(holder.scoreWatcher);
        // Fills the field with the matching maximum. setText runs the watcher first, while the
        // model still holds the old value, so the maximum is stored and saved there. With no
        // match, currentScore stays "" and the watcher skips the save. Nothing happens when
        // currentEvent is null.
        holder.maxPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentScore = "";
                if (SoftScoreEntryContent.currentEvent != null){
                    for (int i  = 0; i < SoftScoreEntryContent.currentEvent.softScores.size(); i++ ){
                        if (holder.mItem != null) {
                            if (holder.mItem.scoreId != null &&
                                    holder.mItem.scoreId.equals(SoftScoreEntryContent.currentEvent.softScores.get(i).scoreId)) {
                                currentScore = Integer.toString(SoftScoreEntryContent.currentEvent.softScores.get(i).maxValue);
                            }
                        }
                    }
                    holder.scoreValue.setText(currentScore);
                    holder.mItem.scoreValue = currentScore;
                }
            }
        });
        // Subtracts one by setting the text, so the watcher stores and saves the new value. There
        // is no lower bound: "0" becomes "-1", which the watcher accepts because it is not above
        // the maximum. Non-numeric text leaves currentPoints at 0.
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holder.scoreValue.getText().toString().equals("")){
                    int currentPoints = 0;
                    try{
                        currentPoints = Integer.valueOf(holder.scoreValue.getText().toString()) - 1;
                    } catch (Exception e){}
                    holder.scoreValue.setText(String.valueOf(currentPoints));

                } else {
                    // An empty field becomes "0". The model is also set here, and triggerSave
                    // below runs after the watcher's own save.
                    holder.scoreValue.setText("0");
                    holder.mItem.scoreValue = "0";
                }
                SoftScoreEntryContent.triggerSave(holder.mItem);
            }
        });
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A maxPoints of -1 means no currentEvent or no matching scoreId, and then no
                // upper limit is applied.
                int maxPoints = -1;
                if (SoftScoreEntryContent.currentEvent != null){
                    for (int i = 0; i < SoftScoreEntryContent.currentEvent.softScores.size(); i++ ){
                        if (holder.mItem != null) {
                            if (holder.mItem.scoreId != null &&
                                    holder.mItem.scoreId.equals(SoftScoreEntryContent.currentEvent.softScores.get(i).scoreId)) {
                                maxPoints = SoftScoreEntryContent.currentEvent.softScores.get(i).maxValue;
                            }
                        }
                    }
                }

                if (!holder.scoreValue.getText().toString().equals("")){
                    int currentPoints = 0;
                    try{
                        currentPoints = Integer.valueOf(holder.scoreValue.getText().toString()) + 1;

                    } catch (Exception e){}
                    // For example, with a maximum of 10, "10" would become 11, so a toast is shown
                    // and the value stays. "9" becomes "10", which the watcher saves.
                    if (maxPoints != -1 && currentPoints > maxPoints){
                        String error = "Sorry, that score is already at its maximum.";
                        Toast.makeText(SoftScoreEntryContent.frag.getContext(), error, Toast.LENGTH_SHORT).show();
                    } else {
                        holder.scoreValue.setText(String.valueOf(currentPoints));
                        holder.mItem.scoreValue = String.valueOf(currentPoints);
                    }

                } else {
                    // An empty field starts at 1. That value is stored on the model but is not
                    // checked against the maximum.
                    holder.scoreValue.setText("1");
                    holder.mItem.scoreValue = "1";
                }
            }
        });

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
        return mValues.size();
    }

    /**
     * Holds the row's views, the currently bound model, and scoreWatcher, which keeps the watcher
     * installed on scoreValue so the next bind can remove it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView scoreName;
        public final TextView plusButton;
        public final TextView minusButton;
        public final EditText scoreValue;
        public final Button maxPointsButton;


        public BCPSoftScoreEntryModel mItem;
        private TextWatcher scoreWatcher;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            playerName = view.findViewById(R.id.playerName);
            maxPointsButton = view.findViewById(R.id.maxPointsButton);
            scoreName = view.findViewById(R.id.scoreName);
            minusButton = view.findViewById(R.id.minusButton);
            plusButton = view.findViewById(R.id.plusButton);
            scoreValue = view.findViewById(R.id.scoreValue);
        }
    }
}
