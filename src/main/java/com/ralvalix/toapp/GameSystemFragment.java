/*
 * Shows the game system picker. onCreateView inflates the layout, takes the first direct
 * RecyclerView child and gives it a linear or grid layout by column count. It registers that view
 * and this fragment with GameSystemContent, starts the load, and attaches an adapter over
 * GameSystemContent.GAMESYSTEMS. The host activity must implement
 * OnListFragmentInteractionListener; that listener goes to the adapter, and onAttach throws
 * without it. The save button passes GameSystemContent.selectedGameSystem to the registered
 * EventCreationActivity, or shows a toast when nothing is selected or no activity is registered.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class GameSystemFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Keeps 1 when no arguments are set; any value of 1 or less gives a single-column list, larger
     * values a grid.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Created and shown by GameSystemContent.startLoadingDialog and dismissed by
     * hideLoadingDialog.
     */
    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GameSystemFragment() {
    }

    @SuppressWarnings("unused")
    public static GameSystemFragment newInstance(int columnCount) {
        GameSystemFragment fragment = new GameSystemFragment();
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
        View view = inflater.inflate(R.layout.fragment_gamesystem_list, container, false);

        Button btn = (Button) view.findViewById(R.id.btnSaveGamesystem);
        btn.setOnClickListener(this);

        // Set the adapter
        RecyclerView recyclerView = null;

        // Only direct children of the inflated root are searched. If none is a RecyclerView, no
        // adapter is set and no load starts.
        for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
        {
            View nextChild = ((ViewGroup)view).getChildAt(i);
            if (nextChild instanceof RecyclerView) {
                recyclerView = (RecyclerView)nextChild;
                break;
            }
        }

        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();

            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Registration precedes loadGameSystems because the load shows its dialog on frag and
            // refreshes caller's adapter.
            GameSystemContent.setCaller(recyclerView);
            GameSystemContent.setFragment(this);
            GameSystemContent.loadGameSystems();

            recyclerView.setAdapter(new MyGameSystemRecyclerViewAdapter(GameSystemContent.GAMESYSTEMS, mListener));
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

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.btnSaveGamesystem:
                // A selection is required first; with one but no registered activity, the user
                // gets an error toast instead.
                if(GameSystemContent.selectedGameSystem != null){
                    if(GameSystemContent.creationActivity != null){
                        GameSystemContent.creationActivity.setGameSystem(GameSystemContent.selectedGameSystem);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while selecting your game system.", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getActivity().getApplicationContext(), "You must select a game system to save.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Delivers the entry for a row the user interacted with to the host activity.
         */
        void onListFragmentInteraction(GameSystemEntry item);
    }
}
