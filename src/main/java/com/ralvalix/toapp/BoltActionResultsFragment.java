package com.ralvalix.toapp;

import android.net.Uri;

/**
 * Result dialog for Bolt Action games: the same form and rule as GWGameResultsFragment (each
 * player's victory points; the higher score wins, equal scores draw).
 */
public class BoltActionResultsFragment extends GWGameResultsFragment {

    public BoltActionResultsFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
