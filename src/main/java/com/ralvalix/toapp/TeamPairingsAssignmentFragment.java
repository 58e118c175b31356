/*
 * Shows and edits the game assignments within the team pairing held in
 * TeamPairingsAssignmentContent.p. onCreateView wires the save and submit-scores buttons, shows
 * each team's name and finds the RecyclerView among the root's children. It registers that list
 * and this fragment with TeamPairingsAssignmentContent, calls loadPairings for the current event
 * id and binds an adapter over PAIRINGS. Save writes that list through
 * PairingAssignment.createOrSavePairings unless assignments are locked. Submit posts p as a sticky
 * EventBus event and opens a results fragment: AdepticonResultsFragment when adepticonTeamEvent is
 * set, otherwise TeamScoreSubmissionFragment once checkIfReadyForScore reports true.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TeamPairingsAssignmentFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Created and dismissed by the loading-dialog helpers in TeamPairingsAssignmentContent.
     */
    public ProgressDialog progress;
    /**
     * 1 means a single-column list; getInt gives 0 for a missing key, which is treated the same
     * way.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamPairingsAssignmentFragment() {
    }

    @SuppressWarnings("unused")
    public static TeamPairingsAssignmentFragment newInstance(int columnCount) {
        TeamPairingsAssignmentFragment fragment = new TeamPairingsAssignmentFragment();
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
        View view = inflater.inflate(R.layout.fragment_teampairingsassignment_list, container, false);
        // One variable serves both buttons; both dispatch to onClick by id.
        Button btn = (Button) view.findViewById(R.id.btnSave);
        btn.setOnClickListener(this);
        btn = (Button) view.findViewById(R.id.btnSubmitScores);
        btn.setOnClickListener(this);

        TextView teamOne = (TextView)view.findViewById(R.id.txtTeamOne);
        TextView teamTwo = (TextView)view.findViewById(R.id.txtTeamTwo);

        // Without a pairing, the view is returned with its buttons wired but with no team names,
        // list setup or load.
        if (TeamPairingsAssignmentContent.p == null)
            return view;

        if (TeamPairingsAssignmentContent.p.teamPlayer1 != null) {
            teamOne.setVisibility(View.VISIBLE);
            teamOne.setText(TeamPairingsAssignmentContent.p.teamPlayer1.name);
        }
        else {
            // INVISIBLE rather than GONE, so the label keeps its space in the layout.
            teamOne.setVisibility(View.INVISIBLE);
        }

        if (TeamPairingsAssignmentContent.p.teamPlayer2 != null) {
            teamTwo.setVisibility(View.VISIBLE);
            teamTwo.setText(TeamPairingsAssignmentContent.p.teamPlayer2.name);
        }
        else {
            teamTwo.setVisibility(View.INVISIBLE);
        }

        // Set the adapter
        View recyclerView = null;
        // Scans the root's direct children. A root that is not a ViewGroup throws
        // ClassCastException, and when no child is a RecyclerView the check below skips list
        // setup.
        for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) {
            recyclerView = ((ViewGroup) view).getChildAt(x);
            if (recyclerView instanceof RecyclerView) {
                break;
            }
        }

        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerViewObj = (RecyclerView) recyclerView;
            if (mColumnCount <= 1) {
                recyclerViewObj.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerViewObj.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            TeamPairingsAssignmentContent.setCaller(recyclerViewObj);
            TeamPairingsAssignmentContent.setFragment(this);
            // currentEvent must already be set when the view is created, since its eventId is read
            // here; loadPairings then replaces it with the event reloaded by that id.
            TeamPairingsAssignmentContent.loadPairings(TeamPairingsAssignmentContent.currentEvent.eventId);
            // The adapter is given PAIRINGS, which loadPairings fills and then notifies through
            // the registered RecyclerView.
            recyclerViewObj.setAdapter(new MyTeamPairingsAssignmentRecyclerViewAdapter(TeamPairingsAssignmentContent.PAIRINGS, mListener));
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                if (TeamPairingsAssignmentContent.PAIRINGS != null) {
                    submitPairings();
                }
                break;
            case R.id.btnSubmitScores:
                // Without a pairing, the submit button does nothing.
                if (TeamPairingsAssignmentContent.p != null) {
                    if (TeamPairingsAssignmentContent.currentEvent != null && TeamPairingsAssignmentContent.currentEvent.adepticonTeamEvent) {
                        // Sticky, so p stays available to subscribers that register after the
                        // post.
                        EventBus.getDefault().postSticky(TeamPairingsAssignmentContent.p);

                        AdepticonResultsFragment fragment = null;
                        try {
                            fragment = AdepticonResultsFragment.newInstance();
                        }catch(Exception ex){
                        }
                        // Replaces the content area and adds the change to the back stack, so Back
                        // returns to this screen.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                    } else {
                        // For other events the pairing is checked first. Only a true result posts
                        // p and opens score submission; otherwise a toast explains why.
                        TeamPairingsAssignmentContent.p.checkIfReadyForScore(new BCPBoolCallback<Boolean>() {
                            public void done(Boolean objects, Exception error) {
                                if (objects) {
                                    EventBus.getDefault().postSticky(TeamPairingsAssignmentContent.p);
                                    TeamScoreSubmissionFragment fragment = null;

                                    try {
                                        fragment = TeamScoreSubmissionFragment.newInstance(1);
                                    }catch(Exception ex){
                                        ex.printStackTrace();
                                    }
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "You can't submit your team scoring until all games have been scored.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    public void submitPairings() {
        // Example: with adepticonTeamEvent set, round 3 shows the lock toast and round 4 saves.
        // Other events, or no loaded event, always reach the save call.
        if (TeamPairingsAssignmentContent.currentEvent != null && TeamPairingsAssignmentContent.currentEvent.adepticonTeamEvent && TeamPairingsAssignmentContent.currentEvent.currentRound <= 3) {
            Toast.makeText(getActivity().getApplicationContext(), "Sorry, game assignments are locked for the first 3 rounds.", Toast.LENGTH_SHORT).show();
        } else {
            // Sends the whole PAIRINGS list, including any empty slot assignments that
            // loadPairings added as padding.
            PairingAssignment.createOrSavePairings(TeamPairingsAssignmentContent.PAIRINGS, new BCPStringCallback<String>() {
                public void done(String objects, Exception error) {
                    if (getActivity() == null) return;
                    if (error == null) {
                        // getActivity() is read when the save completes; a fragment that is no
                        // longer attached then shows no toast.
                        Toast.makeText(getActivity().getApplicationContext(), "Pairing assignments saved.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while assigning pairings.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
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
        void onListFragmentInteraction(PairingAssignment item);
    }
}
