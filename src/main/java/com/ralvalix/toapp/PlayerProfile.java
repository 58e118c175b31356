package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A dialog fragment showing the pairings of a player.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PlayerProfile extends DialogFragment {

    private static final String ARG_PARAM1 = "playerId";
    private static final String ARG_PARAM2 = "eventId";
    private String mParam1, mParam2;
    public ProgressDialog progress;

    private OnListFragmentInteractionListener mListener, mSecondListener;

    /**
     * Builds the dialog with both ids in its arguments bundle, so they survive the fragment
     * manager recreating it through the empty constructor.
     */
    public static PlayerProfile newInstance(String playerId, String eventId) {
        PlayerProfile fragment = new PlayerProfile();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, playerId);
        args.putString(ARG_PARAM2, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlayerProfile() {
    }

    /**
     * Reads the ids back under the same keys newInstance wrote. Without arguments both fields stay
     * null and are passed to the pairing load as null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_profile, container, false);

        // Set the adapter
        RecyclerView pairingsRecyclerView = (RecyclerView) view.findViewById(R.id.pairingsList);
        pairingsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list and this fragment are registered before the load starts, because the load opens
        // its progress dialog through the registered fragment and later notifies the registered
        // list's adapter.
        PlayerProfileContent.setPairingsCaller(pairingsRecyclerView);
        PlayerProfileContent.setFragment(this);
        PlayerProfileContent.loadFirebasePairings(mParam2, mParam1);
        // The adapter wraps the shared PAIRINGS list itself, so pairings the load adds appear once
        // it calls notifyDataSetChanged.
        pairingsRecyclerView.setAdapter(new MyPlayerProfilePairingsRecyclerViewAdapter(PlayerProfileContent.PAIRINGS, mListener));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, rather than later on
        // a click.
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
        // Drops the host reference so the detached fragment no longer holds the activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * The two overloads are told apart only by argument type.
         */
        void onListFragmentInteraction(BCPPairingListModel pairing);
        void onListFragmentInteraction(PlayerProfileMetricsItem item);
    }
}
