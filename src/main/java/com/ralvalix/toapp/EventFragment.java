/*
 * Shows a list of events in a RecyclerView fed by the static TOEventContent, with a search box
 * that filters by text, a button that opens EventCreationActivity and a button that clears the
 * filter. Arguments from newInstance set the column count, a view type and search mode. In search
 * mode, onCreate takes the sticky date range and name from EventBus. onCreateView registers the
 * list and this fragment with TOEventContent, starts the load and attaches an adapter over
 * TOEventContent.EVENTS with swipe-to-delete. The host activity must implement
 * OnListFragmentInteractionListener, which is passed to the adapter.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class EventFragment extends Fragment implements View.OnClickListener
{
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_VIEW_TYPE = "view-type";
    private static final String ARG_SEARCH = "search";

    /**
     * fromDate, toDate and searchName are filled only in search mode from sticky events. Otherwise
     * they stay null, as they also do when nothing was posted.
     */
    public Date fromDate;
    public Date toDate;
    public String searchName;
    public TextView eventSearch;

    public ProgressDialog progress;
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    int viewType = -1;
    boolean search = false;

    public EventFragment() {
    }

    @SuppressWarnings("unused")
    public static EventFragment newInstance(int columnCount, int viewtype, boolean search)
    {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putInt(ARG_VIEW_TYPE, viewtype);
        args.putBoolean(ARG_SEARCH, search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // getInt returns 0 for a missing key, which gives the same single-column layout as 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            viewType = getArguments().getInt(ARG_VIEW_TYPE);
            search = getArguments().getBoolean(ARG_SEARCH);
        }
        // EventSearch posts the dates and the name sticky before it opens a search list.
        if (search)
        {
            // removeStickyEvent both returns the event and clears it from the bus, so a later
            // search list does not reuse stale dates. It returns null when nothing was posted.
            SearchDates dates = EventBus.getDefault().removeStickyEvent(SearchDates.class);
            if (dates != null)
            {
                fromDate = dates.fromDate;
                toDate = dates.toDate;
            }
            // Any sticky String on the default bus is taken as the search name and removed.
            searchName = EventBus.getDefault().removeStickyEvent(String.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        ((Button) view.findViewById(R.id.btnNewEvent)).setOnClickListener(this);

        ((ImageButton) view.findViewById(R.id.cancelFilterButton)).setOnClickListener(this);
        eventSearch = (TextView) view.findViewById(R.id.eventSearch);

        eventSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key triggers filtering. Other editor actions return false, so
                // their default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    TOEventContent.filterEvents(eventSearch.getText().toString());
                    return true;
                }

                return false;
            }
        });

        // Set the adapter
        View rv = null;

        // Checks only the root's direct children for the first RecyclerView. If there is none, rv
        // ends as the last child and the check below skips all list setup.
        for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        {
            rv = ((ViewGroup) view).getChildAt(i);

            if(rv instanceof RecyclerView)
            {
                break;
            }
        }

        if (rv instanceof RecyclerView)
        {
            Context context = rv.getContext();
            RecyclerView recyclerView = (RecyclerView) rv;
            // For example, a column count of 2 gives a two-column grid, while 0 or 1 gives a
            // vertical list.
            if (mColumnCount <= 1)
            {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
            else
            {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // The list view and this fragment are registered with TOEventContent before loadEvents
            // is called, so both are in place when loading starts.
            TOEventContent.setCaller(recyclerView);
            TOEventContent.setFragment(this);

            try
            {
                TOEventContent.loadEvents();
            }
            catch (Exception e)
            {
                // A failure from loadEvents is handled as an expired session: the user is logged
                // out and LoginActivity opens when logOut reports back, whatever its result. If
                // logOut itself throws, a toast asks the user to log in again.
                try
                {
                    User.logOut(new BCPStringCallback<String>() {
                        @Override
                        public void done(String response, Exception exception) {
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            startActivity(i);
                        }
                    });
                }
                catch (Exception innerE)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your login session has expired. Please log out and then log back in.", Toast.LENGTH_SHORT).show();
                }
            }

            // The adapter wraps the shared TOEventContent.EVENTS list, and the swipe helper is
            // built on that same adapter before the adapter is attached.
            MyEventRecyclerViewAdapter adapter = new MyEventRecyclerViewAdapter(TOEventContent.EVENTS, mListener);
            ItemTouchHelper mIth = new ItemTouchHelper(new EventSwipeToDeleteCallback(adapter));
            mIth.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    public void onClick(View v)
    {
        int id = v.getId();

        switch(id)
        {
            case R.id.btnNewEvent:
                try
                {
                    // Any exception thrown while starting the activity is silently swallowed.
                    Intent intentOpenEvent = new Intent(this.getActivity(), EventCreationActivity.class);
                    startActivity(intentOpenEvent);
                }
                catch (Exception e) {}
                break;
            case R.id.cancelFilterButton:
                // Clearing the text box and filtering with an empty string resets the list filter.
                eventSearch.setText("");
                TOEventContent.filterEvents("");
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails fast with a RuntimeException at attach time if the host cannot receive item
        // interactions.
        if (context instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the listener on detach so the fragment keeps no reference to the host it has left.
        mListener = null;
    }

    /**
     * Implemented by the host activity and handed to the adapter, so that interactions with event
     * items reach the host.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction(EventItem item);
    }
}
