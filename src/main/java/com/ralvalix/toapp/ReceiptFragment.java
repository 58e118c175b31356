/*
 * Shows the receipts held in the shared ReceiptsContent.RECEIPTS, as a list or a grid, and asks
 * ReceiptsContent to load them. The adapter gets that shared list itself. The RecyclerView and
 * this fragment are handed to ReceiptsContent before loadReceipts is called, so both are in place
 * when loading starts. The host activity is the listener: it is checked in onAttach and cleared in
 * onDetach.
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
 * Lists the current user's product receipts; each row can resend its receipt email.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ReceiptFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the column count for onCreate to read back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Shown and hidden by ReceiptsContent.
     */
    public ProgressDialog progress;

    public ReceiptFragment() {
    }

    /**
     * The count travels in the arguments Bundle, which the framework keeps when it re-creates the
     * fragment; a constructor parameter would not survive that.
     */
    public static ReceiptFragment newInstance(int columnCount) {
        ReceiptFragment fragment = new ReceiptFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, the default of one column stays.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.receiptList);
        Context context = recyclerView.getContext();
        // A count of zero, a negative count or one gives a vertical list, and two or more gives a
        // grid; for example, 3 makes a three-column grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        ReceiptsContent.setCaller(recyclerView);
        ReceiptsContent.setFragment(this);
        // onAttach runs before onCreateView, so mListener already holds the host activity when the
        // adapter is built.
        recyclerView.setAdapter(new MyReceiptRecyclerViewAdapter(ReceiptsContent.RECEIPTS, mListener));
        ReceiptsContent.loadReceipts();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the interface is caught at once rather than on
        // the first tap.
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
        void onListFragmentInteraction(BCPProductReceipt item);
    }
}
