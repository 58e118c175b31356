/*
 * Shows and reorders the metrics of one type inside EventCreationActivity. When its view is built,
 * it loads the host's pairing or placing metrics into MetricsContent. It then links the activity
 * back for saving and attaches an adapter over MetricsContent.ITEMS with drag support. The save
 * button writes the edits into the host's data and replaces itself with EventCreation1 in
 * flContent. The host must be an EventCreationActivity and implement
 * OnListFragmentInteractionListener.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MetricsFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_METRICS_TYPE = "metrics-type";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private int metricsType;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MetricsFragment() {
    }

    /**
     * Column count and type go into the arguments bundle so the framework can restore them when it
     * recreates the fragment.
     */
    @SuppressWarnings("unused")
    public static MetricsFragment newInstance(int columnCount, int mType) {
        MetricsFragment fragment = new MetricsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt(ARG_METRICS_TYPE, mType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the type stays 0, which matches neither metric type.
        // MetricsContent.ITEMS then keeps whatever an earlier load left in it.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            metricsType = getArguments().getInt(ARG_METRICS_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_metrics_list, container, false);

        Button btnSubmit = (Button) view.findViewById(R.id.btnSaveMetrics);
        btnSubmit.setOnClickListener(this);

        // Takes the first direct child of the inflated root that is a RecyclerView; the root must
        // be a ViewGroup or the cast throws. With no such child, no adapter is set.
        View recyclerView = null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i) instanceof RecyclerView) {
                recyclerView = ((ViewGroup) view).getChildAt(i);
                break;
            }
        }

        // Set the adapter
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView1 = (RecyclerView) recyclerView;
            // A count of 0 or 1 gives a single-column list; anything above gives a grid with that
            // many columns.
            if (mColumnCount <= 1) {
                recyclerView1.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView1.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }


            // The host must be an EventCreationActivity. If the chosen key is missing from its
            // data, loadMetrics receives null and fails on size().
            EventCreationActivity e = ((EventCreationActivity)getActivity());
            if (metricsType == MetricsContent.METRICS_TYPE_PAIRINGS){

                MetricsContent.loadMetrics((ArrayList)e.data.get("pairingMetrics"), metricsType);
            } else if (metricsType == MetricsContent.METRICS_TYPE_PLACINGS) {
                MetricsContent.loadMetrics((ArrayList)e.data.get("placingMetrics"), metricsType);
            }

            // saveMetrics writes into this activity's data, so it must be linked before the save
            // button can be used.
            MetricsContent.activity = (EventCreationActivity)getActivity();
            // The adapter is handed MetricsContent.ITEMS itself, so re-sorting there shows up
            // after the next data-set notification.
            MyMetricsRecyclerViewAdapter a = new MyMetricsRecyclerViewAdapter(MetricsContent.ITEMS, mListener);

            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(a);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView1);
            recyclerView1.setAdapter(a);
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails fast here with a RuntimeException.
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
    public void onClick(View v) {
        if (v.getId() == R.id.btnSaveMetrics) {

            // Saving first puts the edits into the activity's data before this fragment is
            // replaced.
            MetricsContent.saveMetrics();

            Fragment fragment = null;

            try {
                // EventCreation1 is created by reflection; if that fails, the stack trace is
                // printed and fragment stays null.
                fragment = EventCreation1.class.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // commit() is asynchronous; the replacement happens on a later pass of the main
            // thread.
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(MetricsItem item);
    }
}
