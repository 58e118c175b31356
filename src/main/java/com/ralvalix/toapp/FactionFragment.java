/*
 * Builds a dialog that lists the armies for one game-system code and offers a save button.
 * newInstance stores the column count and game system in the arguments bundle, and onCreate reads
 * them back. onCreateView then registers the recycler view and this fragment with FactionContent
 * and builds the adapter over FactionContent.FACTIONS. Only after that does it start loadFactions.
 * Saving depends on FactionContent.selectedArmy, which this file reads but never sets.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Faction picker for the player form: the armies of one game system under their headers. Save
 * hands the selected army back to the form through FactionContent.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class FactionFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These are the bundle keys that newInstance writes and onCreate reads; the two must stay in
     * step.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_GAME_SYSTEM = "game-system";
    /**
     * The default of 1 gives a single-column linear list when no arguments were supplied.
     */
    private int mColumnCount = 1;
    /**
     * This stays 0 when the fragment was created without arguments.
     */
    private int gameSystemCode;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * Shown and hidden by FactionContent.
     */
    public ProgressDialog progress;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; use
     * newInstance to pass settings.
     */
    public FactionFragment() {
    }

    /**
     * Settings go into the arguments bundle rather than fields, so they survive when the framework
     * recreates the fragment.
     */
    public static FactionFragment newInstance(int columnCount, int gameSystemCode) {
        FactionFragment fragment = new FactionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt(ARG_GAME_SYSTEM, gameSystemCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            gameSystemCode = getArguments().getInt(ARG_GAME_SYSTEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faction_list, container, false);
        ((Button) view.findViewById(R.id.btnSaveFaction)).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.factionList);
        Context context = recyclerView.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The view and fragment are registered before loadFactions is called, so FactionContent
        // already holds both when loading starts.
        FactionContent.setCaller(recyclerView);
        FactionContent.setFragment(this);
        // mListener was set in onAttach, which the fragment lifecycle runs before onCreateView.
        recyclerView.setAdapter(new MyFactionRecyclerViewAdapter(FactionContent.FACTIONS, mListener));
        FactionContent.loadFactions(gameSystemCode);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSaveFaction) {
            // With nothing selected, only a toast is shown and the dialog stays open.
            if (FactionContent.selectedArmy != null) {
                // Puts the army into the player form and closes this dialog.
                FactionContent.setFaction();
            } else {
                Toast.makeText(getActivity(), "You must select a faction to save.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails right away at attach time rather than later on a
        // list tap.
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
        // Dropping the reference keeps the detached activity from being held by this fragment.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(FactionEntry item);
    }
}
