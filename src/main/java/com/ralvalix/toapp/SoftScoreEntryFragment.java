/*
 * Shows the soft-score entries for one event as a list, with a name search box, a clear button and
 * a score spinner that narrow it. The column count and event id travel in the arguments bundle
 * that newInstance sets, and onCreate reads them before the view is built. onCreateView wires each
 * filter control to static state in SoftScoreEntryContent. It then registers the list view and
 * this fragment there, starts the player load for the event, and attaches an adapter over
 * SoftScoreEntryContent.SOFT_SCORES. The host activity must implement
 * OnListFragmentInteractionListener; onAttach stores it and the adapter is handed that reference.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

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
public class SoftScoreEntryFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    /**
     * Stays "0" when no arguments bundle was supplied; a bundle without the key makes it null in
     * onCreate.
     */
    private String eventId = "0";
    public Spinner scoreSpinner;
    /**
     * A value of 1 or less gives a vertical list; larger values give a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    public ProgressDialog progress;
    public TextView txtSynced;
    public TextView txtSyncing;
    private OnListFragmentInteractionListener mListener;
    private ImageButton cancelFilterButton;
    private TextView playerSearch;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SoftScoreEntryFragment() {
    }

    /**
     * Packs both values into the arguments bundle so they survive the framework recreating the
     * fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static SoftScoreEntryFragment newInstance(int columnCount, String eventId) {
        SoftScoreEntryFragment fragment = new SoftScoreEntryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stay; a missing column key reads as 0, which still
        // picks the single-column layout.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_soft_score_entry_list, container, false);

        playerSearch = (TextView) view.findViewById(R.id.softScoreNameSearch);
        txtSynced = (TextView) view.findViewById(R.id.txtSynced);
        txtSyncing = (TextView) view.findViewById(R.id.txtSyncing);
        // The syncing label starts hidden while the synced label keeps its layout visibility.
        txtSyncing.setVisibility(View.GONE);
        playerSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action filters; returning false for any other action
                // leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SoftScoreEntryContent.filterPlayers(playerSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });

        cancelFilterButton = (ImageButton) view.findViewById(R.id.cancelFilterButton);
        cancelFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the box and reapplies the filter with an empty string, keeping the text
                // and the filter in step.
                playerSearch.setText("");
                SoftScoreEntryContent.filterPlayers("");
            }
        });

        scoreSpinner = (Spinner) view.findViewById(R.id.scoreSpinner);
        scoreSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the no-filter entry, and later positions map one back into
                // currentEvent.softScores, e.g. position 3 selects softScores[2]; while
                // currentEvent is null a non-zero pick leaves the previous filterScore in place.
                if(position == 0){
                    SoftScoreEntryContent.filterScore = null;
                } else if(SoftScoreEntryContent.currentEvent != null){
                    SoftScoreEntryContent.filterScore = SoftScoreEntryContent.currentEvent.softScores.get(position - 1).scoreId;
                }
                // Reapplies the current name filter so the new score choice takes effect without
                // another search.
                SoftScoreEntryContent.filterPlayers(SoftScoreEntryContent.filterString);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Set the adapter
        View recyclerView = null;
        // Takes the first direct child that is a RecyclerView; the root must be a ViewGroup or
        // this cast throws, and if no child matches, the check below fails and no adapter or load
        // is set up.
        ViewGroup vg = (ViewGroup)view;
        for (int i=0; i < vg.getChildCount(); i++) {
            recyclerView = vg.getChildAt(i);
            if(recyclerView instanceof RecyclerView){
                break;
            }
        }
        if(recyclerView instanceof RecyclerView){
            Context context = recyclerView.getContext();
            RecyclerView castRecyclerView = (RecyclerView)recyclerView;
            // E.g. a column count of 3 gives a three-column grid, while 0 or 1 gives a vertical
            // list.
            if (mColumnCount <= 1) {
                castRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                castRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The list view and fragment are registered with the content class before the event's
            // players are requested.
            SoftScoreEntryContent.setCaller(castRecyclerView);
            SoftScoreEntryContent.setFragment(this);
            SoftScoreEntryContent.loadInitialPlayers(eventId);
            // The adapter gets the static SOFT_SCORES list and the listener held at this moment;
            // clearing mListener later does not change the reference the adapter already received.
            castRecyclerView.setAdapter(new MySoftScoreEntryRecyclerViewAdapter(SoftScoreEntryContent.SOFT_SCORES, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host activity cannot receive item interactions.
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
        // Drops the host reference so the fragment stops pointing at the activity after detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPSoftScoreEntryModel item);
    }
}
