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

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class MissionSelectionFragment extends Fragment {

    /**
     * Created, shown and dismissed by MissionSelectionContent, not by this fragment.
     */
    public ProgressDialog progress;

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MissionSelectionFragment() {
    }

    @SuppressWarnings("unused")
    public static MissionSelectionFragment newInstance(int columnCount) {
        MissionSelectionFragment fragment = new MissionSelectionFragment();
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
        // The layout root itself must be the RecyclerView; otherwise nothing is loaded and no
        // adapter is set.
        View view = inflater.inflate(R.layout.fragment_missionselection_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Both must be registered before loadMissions, which shows its dialog through the
            // fragment and refreshes through caller.
            MissionSelectionContent.setCaller(recyclerView);
            MissionSelectionContent.setFragment(this);

            // Without usable data this falls back to one round and no game system. The (int) cast
            // works only for a stored Integer; any other type, or no round count yet, throws and
            // keeps one round.
            int numberOfRounds = 1;
            BCPGameSystem gameSyst = null;
            try {
                EventCreationActivity eventActivity = (EventCreationActivity)getActivity();
                gameSyst = (BCPGameSystem)eventActivity.data.get("gameSystem");
                int rounds = (int)eventActivity.data.get("numberOfRounds");
                // The round count is only taken once the game system has loaded too
                numberOfRounds = rounds;
            } catch (Exception e) {}

            MissionSelectionContent.loadMissions(numberOfRounds, gameSyst);

            // The adapter wraps MISSIONS, so the per-round rows exist at once. Fetched missions go
            // to all_missions and appear after notifyDataSetChanged. The header is inflated from
            // container, so container must not be null.
            MyMissionSelectionRecyclerViewAdapter headerAdapter = new MyMissionSelectionRecyclerViewAdapter(MissionSelectionContent.MISSIONS, mListener);
            View headerView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_mission_list_header, container, false);
            headerAdapter.addHeader(headerView);
            recyclerView.setAdapter(headerAdapter);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnListFragmentInteractionListener, or attaching throws.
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
        void onListFragmentInteraction(MissionSelection item);
    }

}
