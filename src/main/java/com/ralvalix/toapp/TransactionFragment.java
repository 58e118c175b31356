/*
 * Shows the transaction list with a search box and a clear button. onCreateView inflates the
 * layout, finds the RecyclerView among the root's direct children, registers it and this fragment
 * with TransactionContent, starts the load, then binds an adapter to
 * TransactionContent.TRANSACTIONS. The keyboard's search action and the clear button both rebuild
 * that list through TransactionContent.filterPlayers. The hosting context must implement
 * OnListFragmentInteractionListener; onAttach enforces this, and the listener is handed to the
 * adapter.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link TransactionFragment.OnListFragmentInteractionListener}
 * interface.
 */
public class TransactionFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a vertical list, and anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    private TransactionFragment.OnListFragmentInteractionListener mListener;
    public EditText playerSearch;
    /**
     * TransactionContent creates, shows and dismisses this dialog.
     */
    public ProgressDialog progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TransactionFragment() {
    }

    @SuppressWarnings("unused")
    public static TransactionFragment newInstance(int columnCount) {
        TransactionFragment fragment = new TransactionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 if the key is missing, which still selects the linear layout.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_list, container, false);

        // The layout must contain cancelFilterButton and playerSearch, because both are used
        // without null checks.
        ImageButton clearFilterButton = (ImageButton) view.findViewById(R.id.cancelFilterButton);
        clearFilterButton.setOnClickListener(this);

        playerSearch = (EditText) view.findViewById(R.id.playerSearch);
        // The keyboard's search action filters the rows by player name.
        playerSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                TransactionContent.filterPlayers(playerSearch.getText().toString());
                // Returning true consumes the search action; any other action falls through to
                // default handling.
                return true;
            }
            return false;
        });

        // Find the RecyclerView among the root's children and set the adapter
        View recycler = null;
        // Only the root's direct children are searched, and the root is assumed to be a ViewGroup.
        // Without a RecyclerView child, nothing is loaded and the view is returned without an
        // adapter.
        int childCount = ((ViewGroup) view).getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = ((ViewGroup)view).getChildAt(i);
            if (child instanceof RecyclerView)
            {
                recycler = child;
                break;
            }
        }
        if (recycler instanceof RecyclerView) {
            Context context = recycler.getContext();
            RecyclerView recyclerView = (RecyclerView) recycler;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The caller and fragment are registered before loadPlayers so its dialog can show and
            // its callback can reach the RecyclerView.
            TransactionContent.setCaller(recyclerView);
            TransactionContent.setFragment(this);
            TransactionContent.loadPlayers();
            // The adapter receives the shared TRANSACTIONS list, which TransactionContent clears
            // and refills in place before notifying it.
            recyclerView.setAdapter(new MyTransactionRecyclerViewAdapter(TransactionContent.TRANSACTIONS, mListener));
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelFilterButton)
        {
            // Empties the box and shows all rows again.
            playerSearch.setText("");
            TransactionContent.filterPlayers("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransactionFragment.OnListFragmentInteractionListener) {
            mListener = (TransactionFragment.OnListFragmentInteractionListener) context;
        } else {
            // Fails at attach time when the host cannot receive item interactions.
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
        void onListFragmentInteraction(TransactionListModel item);
    }
}
