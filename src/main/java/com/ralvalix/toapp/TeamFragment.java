/*
 * Shows a list of the teams for one event and lets the user add a team by name. onCreate reads the
 * column count and event id from the arguments. onCreateView inflates the layout, wires the
 * new-team button and finds the RecyclerView among the root's children. It then picks a linear or
 * grid layout, hands that list and this fragment to TeamContent, calls TeamContent.loadTeams for
 * the event and binds an adapter over TeamContent.TEAMS. The host must implement
 * OnListFragmentInteractionListener; onAttach stores it, it is passed to the adapter, and the
 * new-team dialog casts it to EventActivity. Submitting the dialog stores the typed name in
 * TeamContent.selectedTeam and then calls TeamContent.setTeam.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TeamFragment extends DialogFragment implements View.OnClickListener {

    public ProgressDialog progress;
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1, a single-column linear list, when the fragment has no arguments.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Empty until onCreate copies the event id from the arguments; if arguments exist but lack the
     * key, getString puts null here instead.
     */
    private String eventId = "";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamFragment() {
    }

    @SuppressWarnings("unused")
    public static TeamFragment newInstance(int columnCount, String eventId) {
        // The values travel in the arguments bundle, so the fragment manager can restore them when
        // it re-creates the fragment through the empty constructor. The key "eventId" must match
        // the literal read in onCreate.
        TeamFragment fragment = new TeamFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString("eventId", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt yields 0 for a missing key, which onCreateView treats the same as 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString("eventId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_list, container, false);
        Button btn = (Button) view.findViewById(R.id.btnNewTeam);
        btn.setOnClickListener(this);

        // Set the adapter
        View recyclerView = null;
        // Casts the root to ViewGroup, so the layout root must be one. If no child is a
        // RecyclerView, the loop leaves the last child (or null when there are no children) in
        // recyclerView. That is why the type is checked again below, and in that case no list is
        // set up.
        for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) {
            recyclerView = ((ViewGroup) view).getChildAt(x);
            if (recyclerView instanceof RecyclerView) {
                break;
            }
        }

        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView recyclerViewObj = (RecyclerView) recyclerView;
            // Example: a count of 0 or 1 gives a vertical list; 3 gives a three-column grid.
            if (mColumnCount <= 1) {
                recyclerViewObj.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerViewObj.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            TeamContent.setCaller(recyclerViewObj);
            TeamContent.setFragment(this);
            TeamContent.loadTeams(eventId);
            recyclerViewObj.setAdapter(new MyTeamRecyclerViewAdapter(TeamContent.TEAMS, mListener));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNewTeam) {
            // The host must be an EventActivity and the fragment must be attached, because the
            // stored listener doubles as the dialog's context.
            AlertDialog.Builder builder = new AlertDialog.Builder(((EventActivity) mListener));
            builder.setTitle("New Team:");
            final EditText teamName = new EditText(((EventActivity) mListener));
            teamName.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            builder.setView(teamName);
            builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Non-empty text, even only spaces, is stored as typed; empty input stores an
                    // empty string.
                    String playerName = teamName.getText().toString();
                    if (playerName != null && !playerName.equals(""))
                        TeamContent.selectedTeam = playerName;
                    else
                        TeamContent.selectedTeam = "";

                    // Called whether or not a name was typed.
                    TeamContent.setTeam();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the dialog without touching TeamContent.
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails at attach time with a RuntimeException naming the
        // context.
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
        void onListFragmentInteraction(String teamName);
    }
}
