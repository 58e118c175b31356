/*
 * Shows an event's placings list under a search header and a toggle button, with an options menu
 * for exports and submission. onCreate reads the column count, event id and two flags from the
 * arguments. onCreateView then wires the header and registers the RecyclerView and this fragment
 * with PlacingsContent, which loads the event's placings and supplies the shared PLACINGS list to
 * the adapter. Most view state lives in static PlacingsContent fields such as currentEvent and the
 * viewingTeams, viewingOverall and viewingPods flags, which the header toggle flips before
 * reloading. updateHeader needs currentEvent loaded and prepareHeader already run, because it
 * reads both.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PlacingsFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate. If only one side is renamed, onCreate reads
     * the Bundle defaults instead: 0, null and false.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_MTG_EVENT = "mtg-event";
    private static final String ARG_WER_HEADER = "wer-header";
    /**
     * A value of 1 or less gives a single-column linear list, and anything larger gives a grid
     * with that many columns.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach. The dialogs cast it to EventActivity for their
     * context, so the host must be that activity.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * "0" remains only when the fragment has no arguments at all. With arguments but no event-id
     * key, getString returns null.
     */
    private String eventId = "0";
    /**
     * Together with werHeader, this picks which of three options menus onCreateOptionsMenu
     * inflates.
     */
    private boolean mtgEvent = false;
    private boolean werHeader = false;
    /**
     * Assigned in prepareHeader during onCreateView. updateHeader dereferences it, so it must not
     * run before the view exists.
     */
    private Button swapPodsButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlacingsFragment() {
    }

    /**
     * Puts every setting in the arguments Bundle so the values survive when the fragment manager
     * recreates the fragment through the empty constructor.
     */
    @SuppressWarnings("unused")
    public static PlacingsFragment newInstance(int columnCount, String id, boolean mtgEvent, boolean werHeader) {
        PlacingsFragment fragment = new PlacingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, id);
        args.putBoolean(ARG_MTG_EVENT, mtgEvent);
        args.putBoolean(ARG_WER_HEADER, werHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, all four fields keep their declared defaults.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            mtgEvent = getArguments().getBoolean(ARG_MTG_EVENT);
            werHeader = getArguments().getBoolean(ARG_WER_HEADER);
        }

        // Without this call, the framework never calls onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_placings_list, container, false);

        // Runs first so swapPodsButton and the search listeners are in place before any placings
        // load.
        prepareHeader(view);

        // find the list among the layout's children
        int listPosition = 0;
        View v = null;
        // Stops at the first RecyclerView child. If there is none, v ends up as the last child, or
        // null for an empty layout, and the instanceof check below skips all list setup.
        while (listPosition < ((ViewGroup)view).getChildCount()) {
            v = ((ViewGroup)view).getChildAt(listPosition++);
            if (v instanceof RecyclerView) break;
        }

        // Set the adapter
        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            // For example, a count of 3 gives a three-column grid, while a count of 0 or 1 gives a
            // vertical linear list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // load content
            PlacingsContent.setCaller(recyclerView);
            // PlacingsContent keeps the list view, this fragment and the loaded placings in static
            // fields, so all of them are registered before the adapter is attached.
            PlacingsContent.setFragment(this);
            PlacingsContent.loadFirebasePlacings(eventId);
            // The adapter is given the static PLACINGS list together with the listener and the
            // event id.
            recyclerView.setAdapter(new MyPlacingsRecyclerViewAdapter(PlacingsContent.PLACINGS, mListener, eventId));
        }

        return view;
    }

    /**
     * PlacingsContent holds the placings statically rather than per fragment, so its data is
     * cleared whenever this view is torn down.
     */
    public void onDestroyView() {
        PlacingsContent.clearData();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu, so only one of the three placings
        // menus shows. werHeader without mtgEvent falls through to the plain menu.
        menu.clear();
        if (mtgEvent && werHeader) inflater.inflate(R.menu.placings_options_list_wer2, menu);
        else if (mtgEvent) inflater.inflate(R.menu.placings_options_list_wer1, menu);
        else inflater.inflate(R.menu.placings_options_list, menu);
        currentMenu = menu;
        super.onCreateOptionsMenu(menu,inflater);
    }

    private Menu currentMenu;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Every branch, including unknown ids, reaches the final return true, so each selected
        // item counts as handled here.
        switch (item.getItemId()) {
            case R.id.refreshPlacings:
                // The refresh callback does nothing, so a success or failure here produces no
                // message.
                AmazonUtil.updateFirebasePlacings(PlacingsContent.currentEvent, getActivity(),new BCPStringCallback<String>(){
                    @Override
                    public void done(String response, Exception e) {

                        return;
                    }
                });
                break;
            case R.id.exportWERFile:
                // WER export is only offered for an ended event. Otherwise a long toast explains
                // why, and no dialog opens.
                if (!PlacingsContent.currentEvent.ended) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlacingsFragment.this.getActivity(), "You must end the event before you can export your results.", Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                    // Builds an email prompt on the host activity. It is prefilled with the
                    // signed-in user's address when there is one.
                    AlertDialog.Builder alert = new AlertDialog.Builder((EventActivity)mListener);
                    alert.setTitle("Enter your Email:");

                    //this will be the edit text in the dialog
                    final EditText email = new EditText((EventActivity)mListener);
                    if (User.getCurrentUser() != null) {
                        email.setText(User.getCurrentUser().email);
                    }
                    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    alert.setView(email);

                    //Finally, set up the buttons for the dialog
                    alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String emailText = email.getText().toString();
                            // An empty address, or a null currentEvent, closes the dialog without
                            // sending anything and without a message.
                            if(!emailText.isEmpty())
                            {
                                if(PlacingsContent.currentEvent != null) {
                                    PlacingsContent.currentEvent.sendWERFile(emailText, new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            // The result toast is posted through runOnUiThread, so
                                            // it works whichever thread calls done.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (e == null)
                                                        Toast.makeText(PlacingsFragment.this.getActivity(), "Email sent.", Toast.LENGTH_LONG).show();
                                                    else
                                                        Toast.makeText(PlacingsFragment.this.getActivity(), "An error occured while sending the email.", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    });

                    alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }

                break;
            case R.id.exportPlacings:
                // Sends to the signed-in user's address without asking. Unlike the dialog actions,
                // the callback shows its toasts directly rather than through runOnUiThread.
                PlacingsContent.currentEvent.exportPlacingsWithEmailAddress(User.getCurrentUser().email, new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if(e == null)
                        {
                            Toast.makeText(PlacingsFragment.this.getActivity(), "Placings email sent.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(PlacingsFragment.this.getActivity(), "An error occured while emailing you the results.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case R.id.sendWERLink:
                // Uses the same email prompt as exportWERFile, but calls sendWERUploadNotification
                // instead, and the ended check is not applied.
                AlertDialog.Builder alert = new AlertDialog.Builder((EventActivity)mListener);
                alert.setTitle("Enter your Email:");

                //this will be the edit text in the dialog
                final EditText email = new EditText((EventActivity)mListener);
                if (User.getCurrentUser() != null) {
                    email.setText(User.getCurrentUser().email);
                }
                email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                alert.setView(email);

                //Finally, set up the buttons for the dialog
                alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String emailText = email.getText().toString();
                        if(!emailText.isEmpty())
                        {
                            if(PlacingsContent.currentEvent != null) {
                                PlacingsContent.currentEvent.sendWERUploadNotification(emailText, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (e == null)
                                                    Toast.makeText(PlacingsFragment.this.getActivity(), "Email sent.", Toast.LENGTH_LONG).show();
                                                else
                                                    Toast.makeText(PlacingsFragment.this.getActivity(), "An error occured while sending the email.", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });

                alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
                break;
            case R.id.submitPlacings:

                // Reloads the event before deciding, so the ended flag checked below reflects the
                // latest data rather than the cached copy.
                PlacingsContent.currentEvent.reloadData(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if(e == null) {
                            if (PlacingsContent.currentEvent.ended) {
                                // The event reaches the league dialog through a static field,
                                // which is set before the dialog is shown.
                                LeagueSubmitContent.event = PlacingsContent.currentEvent;
                                FragmentManager fm = PlacingsFragment.this.getActivity().getSupportFragmentManager();
                                LeagueSubmitFragment lsf = LeagueSubmitFragment.newInstance(1);
                                lsf.show(fm, "League Selection");
                            } else {
                                Toast.makeText(PlacingsFragment.this.getActivity(), "You must end this event before you can submit the results.", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // A failed reload shows this message and never reaches the ended
                            // check.
                            Toast.makeText(PlacingsFragment.this.getActivity(), "An error occured while refreshing event data.", Toast.LENGTH_LONG).show();
                        }
                    }

                });
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Chooses one behaviour for swapPodsButton, in priority order. A team event that is not a
     * doubles event gets a teams toggle. Otherwise, if any soft score affects the overall result,
     * it gets an overall toggle. Otherwise, once the pod round is reached, pods are shown and the
     * button is hidden. In any other case the button is made invisible. Each toggle flips its
     * static flag, updates the label and reloads the placings.
     */
    public void updateHeader()
    {
        if(PlacingsContent.currentEvent.teamEvent && !PlacingsContent.currentEvent.doublesEvent)
        {
            swapPodsButton.setVisibility(View.VISIBLE);
            if(PlacingsContent.viewingTeams)
                swapPodsButton.setText("Hide Teams");
            else
                swapPodsButton.setText("Show Teams");

            // The label is set above to match the current flag, so each click turns the flag and
            // the label to the opposite state together before the reload.
            swapPodsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PlacingsContent.viewingTeams)
                    {
                        PlacingsContent.viewingTeams = false;
                        swapPodsButton.setText("Show Teams");
                    }
                    else
                    {
                        PlacingsContent.viewingTeams = true;
                        swapPodsButton.setText("Hide Teams");
                    }
                    PlacingsContent.loadFirebasePlacings(PlacingsContent.currentEvent.eventId);
                }
            });
        }
        else {
            // When soft scores exist but none of them affects the overall result, this branch
            // leaves the button's visibility, label and listener exactly as they were.
            if (PlacingsContent.currentEvent.softScores != null && PlacingsContent.currentEvent.softScores.size() > 0) {
                // set once any soft score affects the overall result
                boolean allSoftScoresContributing = false;
                // For example, flags [false, true, false] step the value through false, true,
                // true, so the final result is true.
                for (BCPSoftScoreCreationModel softScore : PlacingsContent.currentEvent.softScores) {
                    if (allSoftScoresContributing || softScore.effectsOverall) allSoftScoresContributing = true;
                    else allSoftScoresContributing = false;
                }
                if (allSoftScoresContributing) {
                    swapPodsButton.setVisibility(View.VISIBLE);
                    if (PlacingsContent.viewingOverall) swapPodsButton.setText("Hide Overall");
                    else swapPodsButton.setText("Show Overall");

                    swapPodsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PlacingsContent.viewingOverall) {
                                PlacingsContent.viewingOverall = false;
                                swapPodsButton.setText("Show Overall");
                            } else {
                                PlacingsContent.viewingOverall = true;
                                swapPodsButton.setText("Hide Overall");
                            }
                            PlacingsContent.loadFirebasePlacings(PlacingsContent.currentEvent.eventId);
                        }
                    });
                }
            } else if (PlacingsContent.currentEvent.podRound != 0 && PlacingsContent.currentEvent.podRound <= PlacingsContent.currentEvent.currentRound) {
                // Forcing the flag to true means the label below is always "Hide Pods", and the
                // button is GONE, so it also takes no layout space.
                PlacingsContent.viewingPods = true;
                swapPodsButton.setVisibility(View.GONE);
                if (PlacingsContent.viewingPods) {
                    swapPodsButton.setText("Hide Pods");
                } else {
                    swapPodsButton.setText("Show Pods");
                }

                swapPodsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PlacingsContent.viewingPods) {
                            PlacingsContent.viewingPods = false;
                            swapPodsButton.setText("Show Pods");
                        } else {
                            PlacingsContent.viewingPods = true;
                            swapPodsButton.setText("Hide Pods");
                        }
                        PlacingsContent.loadFirebasePlacings(PlacingsContent.currentEvent.eventId);
                    }
                });
            } else swapPodsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wires the search field, the search button and the cancel button to
     * PlacingsContent.filterPlacings, and stores the toggle button for updateHeader.
     */
    private void prepareHeader(View v)
    {

        final ImageButton searchButton = (ImageButton)v.findViewById(R.id.placingsSearchButton);
        final ImageButton cancelButton = (ImageButton)v.findViewById(R.id.cancelFilterButton);
        swapPodsButton = (Button)v.findViewById(R.id.swapToPodsButton);
        final TextView searchText = (TextView)v.findViewById(R.id.placingsSearch);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action filters. Returning false for any other action
                // leaves it to the default editor handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PlacingsContent.filterPlacings(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlacingsContent.filterPlacings(searchText.getText().toString());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field and then filtering with "" shows the list unfiltered again.
                searchText.setText("");
                PlacingsContent.filterPlacings("");
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast here is what later lets the dialogs use the listener as their context. A host
        // that does not implement the interface fails at attach time.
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
        // After detach the listener is null, so any later dialog built from it would have no valid
        // context.
        mListener = null;
    }
    public ProgressDialog progress;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the Placing that the user interacts with. The adapter gets this listener in
         * onCreateView.
         */
        void onListFragmentInteraction(Placing item);
    }
}
