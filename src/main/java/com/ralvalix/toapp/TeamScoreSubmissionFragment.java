/*
 * Fragment that lists one pairing's team score entries and submits them. When its view is created
 * it takes the sticky Pairing from EventBus, shows both team names and finds the RecyclerView
 * among the layout's direct children. It registers itself and that list with
 * TeamScoreSubmissionContent and starts loadScores. The adapter gets the shared SCORES list, so
 * entries loaded later appear on refresh. The submit button sends the entries through
 * TeamScoreSubmissionContent and, on success, shows a toast and asks EventActivity to show the
 * pairings.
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
import androidx.fragment.app.FragmentActivity;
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
public class TeamScoreSubmissionFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a single-column list; a larger value gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Public so that TeamScoreSubmissionContent can create and dismiss the loading dialog on this
     * fragment.
     */
    public ProgressDialog progress;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamScoreSubmissionFragment() {
    }

    /**
     * The column count goes into the arguments Bundle, so a copy rebuilt through the empty
     * constructor gets it back in onCreate.
     */
    public static TeamScoreSubmissionFragment newInstance(int columnCount) {
        TeamScoreSubmissionFragment fragment = new TeamScoreSubmissionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the count stays 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String currentEventId;
        // Set the adapter
        View view = inflater.inflate(R.layout.fragment_teamscoresubmission_list, container, false);
        RecyclerView recyclerView = null;
        try{
            // removeStickyEvent returns the posted Pairing and removes it, so a second view
            // creation finds none. With no Pairing the next line throws NullPointerException, and
            // the catch sets event id "0".
            TeamScoreSubmissionContent.p = EventBus.getDefault().removeStickyEvent(Pairing.class);
            currentEventId = TeamScoreSubmissionContent.p.event.eventId;
        }
        catch (Exception e){
            TeamScoreSubmissionContent.p = (Pairing)null;
            currentEventId = "0";
        }

        Button submitButton = (Button)view.findViewById(R.id.btnSubmitScores);
        submitButton.setOnClickListener(this);

        TextView txtTeamOne = (TextView)view.findViewById(R.id.txtTeamOne);
        TextView txtTeamTwo = (TextView)view.findViewById(R.id.txtTeamTwo);

        // Each team name is shown only when the pairing and that team are present; otherwise its
        // text view is hidden but keeps its space.
        if(TeamScoreSubmissionContent.p != null && TeamScoreSubmissionContent.p.teamPlayer1 != null){
            txtTeamOne.setVisibility(View.VISIBLE);
            txtTeamOne.setText(TeamScoreSubmissionContent.p.teamPlayer1.name);
        }
        else{
            txtTeamOne.setVisibility(View.INVISIBLE);
        }

        if(TeamScoreSubmissionContent.p != null && TeamScoreSubmissionContent.p.teamPlayer2 != null){
            txtTeamTwo.setVisibility(View.VISIBLE);
            txtTeamTwo.setText(TeamScoreSubmissionContent.p.teamPlayer2.name);
        }
        else{
            txtTeamTwo.setVisibility(View.INVISIBLE);
        }

        // Only the root's direct children are searched. A RecyclerView nested deeper is not found,
        // and then nothing is loaded.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
            View nextChild = ((ViewGroup) view).getChildAt(i);

            if (nextChild instanceof RecyclerView) {
                recyclerView = (RecyclerView) nextChild;
                break;
            }
        }

        // Also false when the search found nothing, because null fails instanceof.
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView v = (RecyclerView) recyclerView;
            if (mColumnCount <= 1) {
                v.setLayoutManager(new LinearLayoutManager(context));
            } else {
                v.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Caller and fragment are registered before loadScores, because its callbacks use
            // both.
            TeamScoreSubmissionContent.setCaller(v);
            TeamScoreSubmissionContent.setFragment(this);
            TeamScoreSubmissionContent.loadScores(TeamScoreSubmissionContent.p, currentEventId);

            v.setAdapter(new MyTeamScoreSubmissionRecyclerViewAdapter(TeamScoreSubmissionContent.SCORES, mListener));
        }
        return view;
    }



    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btnSubmitScores:
                // Submission only starts when TeamPairingsAssignmentContent.PAIRINGS is non-null;
                // otherwise the tap does nothing.
                if(TeamPairingsAssignmentContent.PAIRINGS != null){
                    submitScores();
                }
        }
    }


    public void submitScores(){
        TeamScoreSubmissionContent.submitScores(new BCPStringCallback<String>() {
            @Override
            public void done(final String object, final Exception e) {
                // Closes the dialog that submitScores opened, before the activity check, so it is
                // dismissed even when no toast follows.
                TeamScoreSubmissionContent.hideLoadingDialog();

                final FragmentActivity activity = getActivity();
                // The callback can arrive after the fragment has been detached; in that case no
                // toast or navigation happens.
                if(activity == null){
                    return;
                }

                if(e == null)
                {
                    // Run on the UI thread whichever thread delivers the callback. The cast
                    // requires the host to be an EventActivity when submission succeeds.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), "Submission successful.", Toast.LENGTH_SHORT).show();
                            ((EventActivity) activity).launchPairings(false);
                        }
                    });
                }
                else
                {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), "An error occured while submitting your results.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from the load callbacks. It reads getActivity() without a null check, so the fragment
     * must still be attached.
     */
    public void sendErrorMessage(final String message){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails as soon as the fragment is attached.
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
        void onListFragmentInteraction(TeamScoreEntry item);
    }
}
