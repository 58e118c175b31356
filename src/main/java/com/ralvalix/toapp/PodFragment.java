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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Dialog listing the pods (sub-events) of an event. The host posts the sub-event list as a
 * sticky ArrayList before showing it.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PodFragment extends DialogFragment {

    /**
     * Shown and hidden by PodContent.
     */
    public ProgressDialog progress;
    private OnListFragmentInteractionListener mListener;

    public PodFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pod_list, container, false);

        // The sub-events are taken once; a re-created dialog keeps what PodContent already holds.
        ArrayList<FullEvent> subs = EventBus.getDefault().removeStickyEvent(ArrayList.class);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.podList);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        PodContent.setFragment(this);
        PodContent.setCaller(recyclerView);
        if (subs != null) {
            PodContent.loadEvents(subs);
        }
        recyclerView.setAdapter(new MyPodRecyclerViewAdapter(PodContent.EVENTS, mListener));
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

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(FullEvent item);
    }
}
