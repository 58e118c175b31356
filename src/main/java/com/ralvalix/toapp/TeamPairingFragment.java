/*
 * Lists the team pairings of one event round in a RecyclerView topped by a header row. onCreate
 * copies the column count, event id and round string from the arguments. onCreateView requires the
 * inflated root to be the RecyclerView itself and parses the round. It hands the event id, the
 * list and this fragment to TeamPairingsContent, calls loadFirebasePairings for that round and
 * binds an adapter over TeamPairingsContent.PAIRINGS. The host must implement
 * OnListFragmentInteractionListener, which the adapter receives.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TeamPairingFragment extends Fragment {

    public ProgressDialog progress;
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_EVENT_ROUND = "event-round";

    /**
     * The defaults "0" and "1" apply only when the fragment has no arguments; with arguments, a
     * missing key turns them into null.
     */
    private String eventId = "0";
    private String round = "1";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamPairingFragment() {
    }

    @SuppressWarnings("unused")
    public static TeamPairingFragment newInstance(int columnCount, String eventId, String round) {
        TeamPairingFragment fragment = new TeamPairingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            round = getArguments().getString(ARG_EVENT_ROUND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If the root is not a RecyclerView, the method returns the view with no layout manager,
        // adapter or load.
        View view = inflater.inflate(R.layout.fragment_teampairing_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            // A column count of 1 or less gives a vertical list; more gives a grid with that many
            // columns.
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Falls back to round 1 when the string is not an integer. For example, "2" gives 2,
            // while "abc" or null throws inside parseInt; the exception is swallowed and 1
            // remains.
            int roundInt = 1;
            try {
                roundInt = Integer.parseInt(round);
            }
            catch (Exception e){}

            // loadFirebasePairings receives only the round, so the event id is set on
            // TeamPairingsContent before it is called.
            TeamPairingsContent.setEventId(eventId);
            TeamPairingsContent.setCaller(recyclerView);
            TeamPairingsContent.setFragment(this);
            TeamPairingsContent.loadFirebasePairings(roundInt);

            MyTeamPairingRecyclerViewAdapter pairingsAdapter = new MyTeamPairingRecyclerViewAdapter(TeamPairingsContent.PAIRINGS, mListener);
            // Uses the container's context, so the fragment must be added into a parent view. The
            // header is inflated without being attached, and the adapter receives it before the
            // adapter is set on the list.
            LayoutInflater vi = LayoutInflater.from(container.getContext());
            View v = vi.inflate(R.layout.fragment_teampairing_list_header, container, false);
            pairingsAdapter.addHeader(v);
            recyclerView.setAdapter(pairingsAdapter);
        }
        return view;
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPPairingListModel pairing, boolean selectedPlayer1);
    }
}
