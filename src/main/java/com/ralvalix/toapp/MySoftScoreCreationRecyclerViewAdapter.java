/*
 * Edits the list of soft score definitions during event creation: each row's name, multiplier,
 * maximum value and affects-overall switch, with every change written directly into its
 * BCPSoftScoreCreationModel. deleteItem asks for confirmation before removing a row from the
 * shared list. The toasts and the dialog use the listener cast to EventCreationActivity, so the
 * listener passed in must be that activity, or the cast throws ClassCastException.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

public class MySoftScoreCreationRecyclerViewAdapter extends RecyclerView.Adapter<MySoftScoreCreationRecyclerViewAdapter.ViewHolder> {
    private final List<BCPSoftScoreCreationModel> mValues;
    private final SoftScoreCreationFragment.OnListFragmentInteractionListener mListener;

    public MySoftScoreCreationRecyclerViewAdapter(List<BCPSoftScoreCreationModel> items, SoftScoreCreationFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_soft_score_creation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // The views are filled only when the list entry is non-null. The watchers and the switch
        // listener are attached in both cases.
        if (holder.mItem != null){
            holder.softScoreName.setText(holder.mItem.scoreName);
            holder.valueScoreMultiplier.setText(String.valueOf(holder.mItem.multiplier));
            holder.valueScoreMax.setText(String.valueOf(holder.mItem.maxValue));
            holder.switch1.setChecked(holder.mItem.effectsOverall);
        }

        holder.softScoreName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke copies the whole text, including an empty string, into scoreName.
                holder.mItem.scoreName = s.toString();
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        holder.valueScoreMultiplier.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                // Empty text is skipped, so the field can be cleared while a new number is typed.
                if (!value.equals("")){
                    try{
                        // Negative numbers such as "-5" parse and are stored. Text such as "-" or
                        // "2x" throws and falls to the catch block.
                        int result = Integer.parseInt(s.toString());
                        holder.mItem.multiplier = result;

                    }

                    catch(Exception e){
                        Toast.makeText((EventCreationActivity) mListener, "Your score multiplier must be a number.", Toast.LENGTH_SHORT).show();
                        // Setting "1" re-enters this watcher, which parses it and stores a
                        // multiplier of 1. The model and the field therefore agree after bad
                        // input.
                        holder.valueScoreMultiplier.setText("1");
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        holder.valueScoreMax.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                if (!value.equals("")){
                    try{
                        int result = Integer.parseInt(s.toString());
                        holder.mItem.maxValue = result;

                    }

                    catch(Exception e){
                        Toast.makeText((EventCreationActivity) mListener, "Your maximum value must be a number.", Toast.LENGTH_SHORT).show();
                        // As with the multiplier, this setText re-enters the watcher and stores 1
                        // as maxValue.
                        holder.valueScoreMax.setText("1");
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        holder.switch1.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // true
                    holder.mItem.effectsOverall = true;
                }
                else {
                    // false
                    holder.mItem.effectsOverall = false;
                }
            }
        });
    }

    /**
     * Shows a Yes/No dialog. The which index matches the options array, so 0 is Yes and 1 is No.
     * The position is captured when the dialog opens and is used unchanged when Yes is tapped.
     */
    public void deleteItem (final int position){
        CharSequence options[] = new CharSequence[] {"Yes", "No"};
        final AlertDialog.Builder builder = new AlertDialog.Builder((EventCreationActivity) mListener);
        builder.setTitle("Delete this Soft Score?");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // YES
                        mValues.remove(position);
                        notifyItemRemoved(position);
                        break;
                    case 1:
                        // Choosing No rebinds every row without changing the list.
                        notifyDataSetChanged();
                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's input views, looked up once per inflated row. mItem is the definition
     * currently bound and is read by the listeners when they fire.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        TextInputEditText softScoreName;
        Switch switch1;
        EditText valueScoreMax;
        EditText valueScoreMultiplier;

        public BCPSoftScoreCreationModel mItem;

        public ViewHolder(View view) {
            super(view);
            softScoreName = view.findViewById(R.id.softScoreName);
            valueScoreMultiplier = view.findViewById(R.id.valueScoreMultiplier);
            valueScoreMax = view.findViewById(R.id.valueScoreMax);
            switch1 = view.findViewById(R.id.switch1);
            mView = view;
        }

    }
}
