/*
 * Builds a dialog that lists league events in one or more columns. onCreateView registers the
 * recycler view and this fragment with LeagueEventContent and also registers this fragment with
 * TokenContent. It then builds the adapter over LeagueEventContent.EVENTS and starts loading
 * events for TokenContent.selectedGameSystem. That value must therefore be set before this dialog
 * is shown.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dialog listing the user's league events of the game system selected in TokenContent. Tapping
 * an event creates or attaches a league token (MyLeagueEventRecyclerViewAdapter).
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class LeagueEventFragment extends DialogFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * The default of 1 gives a linear list when no arguments were supplied.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Shown and hidden by LeagueEventContent.
     */
    public ProgressDialog progress;

    public LeagueEventFragment() {
    }

    /**
     * The column count goes into the arguments bundle so it survives recreation by the framework.
     */
    public static LeagueEventFragment newInstance(int columnCount) {
        LeagueEventFragment fragment = new LeagueEventFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_league_event_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.leagueEventList);
        Context context = recyclerView.getContext();
        // A count of 1 or less gives a linear list; for example, 2 gives a two-column grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        // All registrations happen before loadEvents, so both content holders already know this
        // view and fragment when loading starts.
        LeagueEventContent.setCaller(recyclerView);
        LeagueEventContent.setFragment(this);
        TokenContent.setSelectionFragment(this);
        recyclerView.setAdapter(new MyLeagueEventRecyclerViewAdapter(LeagueEventContent.EVENTS, mListener));
        // This reads whatever game system TokenContent holds at the moment the view is created.
        LeagueEventContent.loadEvents(TokenContent.selectedGameSystem);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails right away at attach time.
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
        // Clearing the reference keeps the detached activity from being held by this fragment.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(EventItem item);
    }
}
