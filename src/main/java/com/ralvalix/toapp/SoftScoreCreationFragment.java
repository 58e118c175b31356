/*
 * Lets the user build the event's soft score list inside EventCreationActivity, starting from
 * clones of the list the host holds in its data map. Rows are added with the add button and
 * removed by swiping, through SoftScoreSwipeToDeleteCallback working on the same adapter. Until
 * save the fragment works only on its own list; save writes a new list to the host, sets
 * softScoresChanged and swaps EventCreation1 into flContent.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Edits the event's soft score definitions. Rows are edited on copies; save stores them under
 * "softScores" in the host's data and goes back to EventCreation1, as MetricsFragment does.
 */
public class SoftScoreCreationFragment extends Fragment implements View.OnClickListener {

    private OnListFragmentInteractionListener mListener;
    /**
     * Final and cleared on each view creation, so the adapter built afterwards always wraps this
     * same list instance.
     */
    private final ArrayList<BCPSoftScoreCreationModel> scores = new ArrayList<>();
    private MySoftScoreCreationRecyclerViewAdapter adapter;

    public SoftScoreCreationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_soft_score_creation_list, container, false);

        // A new event has no list yet.
        ArrayList<BCPSoftScoreCreationModel> stored = (ArrayList<BCPSoftScoreCreationModel>) ((EventCreationActivity) getActivity()).data.get("softScores");
        // Cleared first because onCreateView can run again for the same fragment, which would
        // otherwise append the stored scores a second time.
        scores.clear();
        if (stored != null) {
            for (BCPSoftScoreCreationModel score : stored) {
                scores.add(score.clone());
            }
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.softScoreList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new MySoftScoreCreationRecyclerViewAdapter(scores, mListener);
        // The swipe callback is given both the adapter and this fragment.
        new ItemTouchHelper(new SoftScoreSwipeToDeleteCallback(adapter, this)).attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnAddSoftScore).setOnClickListener(this);
        view.findViewById(R.id.btnSaveSoftScores).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddSoftScore) {
            // The new row gets a fresh random UUID string, so each added row differs from every
            // other in that field.
            scores.add(new BCPSoftScoreCreationModel(1, "", UUID.randomUUID().toString(), false, 1, false));
            // Only the last index is announced: with three rows, adding one makes the size 4 and
            // notifies position 3.
            adapter.notifyItemInserted(scores.size() - 1);
        } else if (v.getId() == R.id.btnSaveSoftScores) {
            EventCreationActivity activity = (EventCreationActivity) getActivity();
            // A new ArrayList is stored, so the host's entry is a separate list object from the
            // one this fragment keeps.
            activity.data.put("softScores", new ArrayList<>(scores));
            activity.softScoresChanged = true;
            // Replacing the content fragment returns to the first event creation step; the replace
            // is not added to the back stack.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, EventCreation1.newInstance()).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPSoftScoreCreationModel item);
    }
}
