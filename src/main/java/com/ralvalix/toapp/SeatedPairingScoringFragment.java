/*
 * Shows a dialog for scoring one seated table, reading the pairing from the static
 * SeatedPairingContent.toScore when its view is built, so that field must be set before the dialog
 * is shown. Each player of the pairing becomes a row of the list. The save button marks the table
 * done, sends all players in one savePlayers call and keeps a blocking progress dialog up until
 * the callback returns. On success the dialog closes; on failure the button is enabled again so
 * the user can retry.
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

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Dialog for scoring one seated (board-game) table: the points and the win switch of each player
 * of SeatedPairingContent.toScore, saved together.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SeatedPairingScoringFragment extends DialogFragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to one column when no arguments were given.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private ProgressDialog progress;
    private Button saveButton;

    public SeatedPairingScoringFragment() {
    }

    /**
     * The count goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so onCreate reads it back instead of relying on a constructor parameter.
     */
    public static SeatedPairingScoringFragment newInstance(int columnCount) {
        SeatedPairingScoringFragment fragment = new SeatedPairingScoringFragment();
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
        View view = inflater.inflate(R.layout.fragment_seated_pairing_scoring_list, container, false);

        final BCPSeatedPairingListModel pairing = SeatedPairingContent.toScore;
        ((TextView) view.findViewById(R.id.txtScoringTable)).setText("Table " + pairing.tableNumber);
        saveButton = (Button) view.findViewById(R.id.btnSaveScores);
        saveButton.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.seatedScoringList);
        Context context = recyclerView.getContext();
        // A count of 1 or less gives a plain vertical list; 2 or more lays the rows out in that
        // many grid columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The rows edit the players of toScore in place.
        recyclerView.setAdapter(new MySeatedPairingScoringRecyclerViewAdapter(pairing.players, mListener));
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSaveScores) {
            // Disabling the button first stops a second tap from sending the same scores twice
            // while the request runs.
            saveButton.setEnabled(false);
            progress = new ProgressDialog(getActivity());
            progress.setTitle("Saving");
            progress.setMessage("Submitting your results...");
            // The dialog can't be cancelled, so it stays up until the save callback dismisses it.
            progress.setCancelable(false);
            progress.show();
            // A scored table is done; the seated pairings list follows the saved data.
            SeatedPairingContent.toScore.isDone = true;
            SeatedPairingContent.toScore.savePlayers(getActivity(), new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception e) {
                    // Dismissed before the activity check so the dialog never outlives the
                    // request, even when the fragment has been detached.
                    progress.dismiss();
                    // The fragment may have left its activity while the request ran; without an
                    // activity there is nothing to toast, so the callback stops here.
                    if (getActivity() == null) {
                        return;
                    }
                    if (e == null) {
                        Toast.makeText(getActivity(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        // Only the failure path re-enables the button; on success the dialog goes
                        // away instead.
                        saveButton.setEnabled(true);
                        Toast.makeText(getActivity(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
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
        void onListFragmentInteraction(BCPSeatedPairingPlayerModel item);
    }
}
