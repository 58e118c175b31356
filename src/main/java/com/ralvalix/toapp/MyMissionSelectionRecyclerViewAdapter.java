/*
 * Shows a list of rounds, each with a spinner for picking a mission, after any number of header
 * views added through addHeader. getItemViewType, getItemCount and onBindViewHolder all split
 * adapter positions at headers.size(), so a header added later shifts every round row down by one.
 * Each spinner writes its choice straight into the shared MissionSelection object. The header's
 * save button later reads those same objects from mValues, so nothing is copied between picking
 * and saving. On save the listener is cast to EventCreationActivity, so the adapter only works
 * inside that activity.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that shows one {@link MissionSelection} per round, with a spinner
 * over MissionSelectionContent.all_missions, after any headers. The header's save button puts
 * the choices into the host's data and goes back to EventCreation1.
 */
public class MyMissionSelectionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Positions run headers first: position p at or past headers.size() shows
     * mValues.get(p - headers.size()).
     */
    private final List<MissionSelection> mValues;
    private final MissionSelectionFragment.OnListFragmentInteractionListener mListener;
    private final List<View> headers = new ArrayList<>();
    /**
     * Distinct view-type codes: getItemViewType returns one of them and onCreateViewHolder
     * compares against TYPE_HEADER, so only their being unequal matters.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    /**
     * Keeps the caller's list itself rather than a copy, so missions set through a spinner are
     * visible to whoever owns the list.
     */
    public MyMissionSelectionRecyclerViewAdapter(List<MissionSelection> items, MissionSelectionFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header View is attached to this frame on bind, since a View can have one parent.
        if (viewType == TYPE_HEADER) {
            // A fresh, empty frame for each header holder; the actual header view is moved into it
            // in prepareHeader.
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderViewHolder(frameLayout);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_missionselection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Example: with one header, position 0 binds the header and position 3 binds
        // mValues.get(2).
        if (position < headers.size()) {
            prepareHeader((HeaderViewHolder) holder, headers.get(position));
        } else {
            prepareMission((ViewHolder) holder, mValues.get(position - headers.size()));
        }
    }

    /**
     * Detaches the header from whatever frame held it before, such as a recycled holder or an
     * earlier bind, since addView throws if the child already has a parent.
     */
    private void prepareHeader(HeaderViewHolder holder, View header) {
        if (header.getParent() != null) {
            ((ViewGroup) header.getParent()).removeView(header);
        }
        ((FrameLayout) holder.itemView).removeAllViews();
        ((FrameLayout) holder.itemView).addView(header);

        // Set again on every bind, and mValues is read at click time, so the save takes whatever
        // the spinners hold at that moment. The header layout must contain btnSaveMissions, or
        // findViewById returns null here.
        header.findViewById(R.id.btnSaveMissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choices go into data by round, under the Event column FullEvent reads for
                // this game system (null for a round without a mission).
                ArrayList<ParseObject> chosen = new ArrayList<>();
                // One entry per round in mValues order, including rounds left without a mission.
                for (MissionSelection selection : mValues) {
                    chosen.add(selection.mission != null ? selection.mission.parseSelf : null);
                }
                int code = MissionSelectionContent.gameSystem.code;
                ((EventCreationActivity) mListener).data.put(code == 1 ? "ITCMissions" : code == 2 ? "WHMissions" : "AoSMissions", chosen);
                // The host is EventCreationActivity, as in the other creation adapters.
                ((EventCreationActivity) mListener).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContent, EventCreation1.newInstance()).commit();
            }
        });
    }

    /**
     * Spinner position 0 is "No mission"; position i shows all_missions.get(i - 1).
     */
    private void prepareMission(final ViewHolder holder, final MissionSelection item) {
        holder.mItem = item;
        holder.roundNumber.setText("Round " + item.roundNumber);

        // Rebuilt on each bind, so the spinner follows the current contents of all_missions.
        ArrayList<String> names = new ArrayList<>();
        names.add("No mission");
        int selected = 0;
        for (int i = 0; i < MissionSelectionContent.all_missions.size(); i++) {
            names.add(MissionSelectionContent.all_missions.get(i).missionName);
            // Compared by identity, so item.mission must be the very object held in all_missions;
            // an equal but separate object leaves the spinner on "No mission". Example: if
            // item.mission is all_missions.get(2), selected becomes 3.
            if (MissionSelectionContent.all_missions.get(i) == item.mission) {
                selected = i + 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(holder.itemView.getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Removing the previous listener first keeps it from writing into the MissionSelection
        // this holder showed before it was recycled.
        holder.missionSpinner.setOnItemSelectedListener(null);
        holder.missionSpinner.setAdapter(adapter);
        holder.missionSpinner.setSelection(selected);
        holder.missionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The inverse of the mapping above: position 0 clears the mission, and position 3
                // picks all_missions.get(2).
                item.mission = position > 0 ? MissionSelectionContent.all_missions.get(position - 1) : null;
                if (mListener != null) {
                    mListener.onListFragmentInteraction(item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public int getItemCount() {
        // Headers plus rounds; with no headers this is just mValues.size().
        return headers.size() + mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headers.size() ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Duplicates are ignored; a new header goes last among the headers.
     */
    public void addHeader(View header) {
        // The new header lands at headers.size() - 1, just before the first round, so
        // notifyItemInserted at that index shifts the round rows down by one.
        if (!headers.contains(header)) {
            headers.add(header);
            notifyItemInserted(headers.size() - 1);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView roundNumber;
        public final Spinner missionSpinner;
        public MissionSelection mItem;

        public ViewHolder(View view) {
            super(view);
            roundNumber = (TextView) view.findViewById(R.id.missionRound);
            missionSpinner = (Spinner) view.findViewById(R.id.missionSpinner);
        }
    }

    /**
     * Holds only the empty frame; the header view is swapped in on bind.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }
}
