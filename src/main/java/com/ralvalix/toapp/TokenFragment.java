/*
 * Shows the league and token list in a RecyclerView that TokenContent fills. When the view is
 * built, the fragment hands TokenContent itself, its EventList host and the list, sets an adapter
 * over TokenContent.ALL_ITEMS and then starts the load. That order gives TokenContent the
 * fragment's progress field and the list to refresh before any data arrives.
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

/**
 * Lists the active public leagues, each followed by a "new token" row and the user's tokens for
 * that league.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class TokenFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 unless the arguments bring another count.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Shown and hidden by TokenContent.
     */
    public ProgressDialog progress;

    public TokenFragment() {
    }

    /**
     * Passing the count in the arguments bundle lets it survive the framework recreating the
     * fragment.
     */
    public static TokenFragment newInstance(int columnCount) {
        TokenFragment fragment = new TokenFragment();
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
        View view = inflater.inflate(R.layout.fragment_token_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.tokenList);
        Context context = recyclerView.getContext();
        // 1 or less gives a single vertical list; larger values give that many grid columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        // The token rows open LeagueEventFragment through the host, which must be the EventList.
        TokenContent.setFragment(this);
        // The cast fails with a ClassCastException if the fragment is placed in any other
        // activity.
        TokenContent.setActivity((EventList) getActivity());
        TokenContent.setCaller(recyclerView);
        recyclerView.setAdapter(new MyTokenRecyclerViewAdapter(TokenContent.ALL_ITEMS, mListener));
        // Called last, after the fragment, activity and list are registered with TokenContent.
        TokenContent.loadLeaguesAndTokens();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching throws a RuntimeException.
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
        void onListFragmentInteraction(TokenItem item);
    }
}
