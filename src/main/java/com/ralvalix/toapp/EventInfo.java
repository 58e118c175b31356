/*
 * Shows one event's details and acts as the organizer's control panel for it. The event id arrives
 * as a fragment argument from newInstance and is read in onCreate. onCreateView then loads the
 * full event asynchronously, fills in the name, description and photo, and shows or hides buttons
 * according to whether the event has started or ended. It then loads sub-events to decide whether
 * the pods button appears. Every button shares onClick, which reads the loaded event from
 * currentEvent and runs confirmations and remote calls behind one shared progress dialog. Most
 * actions end by opening EventActivity for the event's id or by rebuilding this fragment.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EventInfo.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EventInfo#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventInfo extends Fragment implements View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The button fields are bound in onCreateView and read again in onClick and in the load
     * callbacks, so they must be set before any of those run.
     */
    private Button startEndButton;
    private Button rosterButton;
    private Button placingsButton;
    private Button editButton;
    private Button pairingsButton;
    private Button resetButton;
    private Button emailResultsButton;
    private Button tokenButton;
    private Button nextRoundButton;
    private Button optionsButton;

    /**
     * Id of the event to show, taken from the arguments in onCreate. It is null when the fragment
     * was built without arguments, and the load in onCreateView then receives a null id.
     */
    private String eventId;

    /**
     * Key under which newInstance stores the event id and onCreate reads it back. It has the same
     * text as ARG_PARAM1, so both constants reach the same bundle entry.
     */
    private static final String ARG_PARAM = "param1";

    /**
     * Host activity, set in onAttach and cleared in onDetach; only onButtonPressed uses it.
     */
    private OnFragmentInteractionListener mListener;

    public EventInfo() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with the event id in its arguments bundle rather than in a constructor,
     * so the id comes back with the arguments when the system recreates the fragment.
     */
    public static EventInfo newInstance(String param1) {
        EventInfo fragment = new EventInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in onCreateView from the container's context and used to put the event photo into
     * one of the two image views.
     */
    private ImageLoader imageLoader;
    /**
     * The loaded event. It stays null until the load in onCreateView reports no error, and onClick
     * reads it for every button except the options and pods buttons.
     */
    private FullEvent currentEvent;
    private ImageButton shareButton;
    /**
     * One progress dialog shared by the initial load and every long action. Each action replaces
     * it with a new dialog before showing it, and each callback dismisses whichever dialog the
     * field holds at that moment.
     */
    private ProgressDialog progress;
    private Button podsButton;
    /**
     * Sub-events from the second load, stored only when the list is non-empty and posted to the
     * event bus when the pods button is pressed.
     */
    private ArrayList<FullEvent> subEvents;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was not created through newInstance, and
        // eventId then stays null.
        if (getArguments() != null) {
            eventId = getArguments().getString(ARG_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_event_info, container, false);
        try {
            imageLoader = new ImageLoader(container.getContext());

            ImageView iViewNotSponsored = (ImageView) v.findViewById(R.id.eventInfoImage);
            ImageView iViewSponsored = (ImageView) v.findViewById(R.id.eventSponsoredImage);
            final TextView nameEditor = (TextView) v.findViewById(R.id.infoEventName);
            final TextView descriptionEditor = (TextView) v.findViewById(R.id.infoEventDescription);
            placingsButton = (Button)v.findViewById(R.id.placingsButton);
            podsButton = (Button)v.findViewById(R.id.podsButton);
            // Hidden until the sub-event load finds at least one sub-event.
            podsButton.setVisibility(View.GONE);
            podsButton.setOnClickListener(this);

            // Shown before the load starts and not cancelable, so it blocks the screen until the
            // load callback dismisses it.
            progress = new ProgressDialog(getActivity());
            progress.setTitle("Loading");
            progress.setMessage("Loading your information...");
            progress.setCancelable(false);
            progress.show();

            startEndButton = (Button)v.findViewById(R.id.startEndEventButton);
            startEndButton.setOnClickListener(this);
            optionsButton = (Button) v.findViewById(R.id.optionsEventButton);
            optionsButton.setOnClickListener(this);

            rosterButton = (Button) v.findViewById(R.id.rosterButton);
            rosterButton.setOnClickListener(this);

            placingsButton.setOnClickListener(this);

            editButton = (Button)v.findViewById(R.id.editButton);
            editButton.setOnClickListener(this);

            pairingsButton = (Button) v.findViewById(R.id.pairingsButton);
            pairingsButton.setOnClickListener(this);

            resetButton = (Button)v.findViewById(R.id.resetRoundButton);
            resetButton.setOnClickListener(this);
            emailResultsButton = (Button)v.findViewById(R.id.emailResultsButton);
            emailResultsButton.setOnClickListener(this);

            tokenButton = (Button)v.findViewById(R.id.submitTokenButton);
            tokenButton.setOnClickListener(this);

            nextRoundButton = (Button)v.findViewById(R.id.nextRoundButton);
            nextRoundButton.setOnClickListener(this);

            shareButton = (ImageButton)v.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(this);

            // Asynchronous load. Everything in this callback runs later, after onCreateView has
            // already returned the view.
            FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
                @Override
                public void done(FullEvent object, Exception e) {
                    // On error, the event fields and state buttons keep their inflated state; only
                    // the progress dismissal and the hiding of the three option buttons below run.
                    if (e == null) {
                        currentEvent = object;
                        // A null name leaves the layout's text in place, while a null description
                        // is cleared to an empty string.
                        if (currentEvent.eventName != null){
                            nameEditor.setText(currentEvent.eventName);
                        }
                        if (currentEvent.eventDescription != null){
                            descriptionEditor.setText(currentEvent.eventDescription);
                        }else{
                            descriptionEditor.setText("");
                        }
                        // The photo goes into either the sponsored or the regular image view, and
                        // the other is hidden. The roster and placings visibility is also decided
                        // inside this branch, so it is changed here only when the event has a
                        // photo URL.
                        if (currentEvent.photoUrl != null) {
                            if(!currentEvent.sponsored){
                                iViewNotSponsored.setVisibility(View.VISIBLE);
                                imageLoader.DisplayImage(currentEvent.photoUrl, iViewNotSponsored);
                                iViewSponsored.setVisibility(View.GONE);
                            }else {
                                iViewSponsored.setVisibility(View.VISIBLE);
                                imageLoader.DisplayImage(currentEvent.photoUrl, iViewSponsored);
                                iViewNotSponsored.setVisibility(View.GONE);
                            }
                            // Roster and placings are hidden while the roster is marked hidden and
                            // the event has not started; once the event starts they show
                            // regardless of that setting.
                            if(currentEvent.hideRoster && !(currentEvent.started)){
                                rosterButton.setVisibility(View.INVISIBLE);
                                placingsButton.setVisibility(View.INVISIBLE);
                            }else{
                                rosterButton.setVisibility(View.VISIBLE);
                                placingsButton.setVisibility(View.VISIBLE);
                            }
                        }
                        // This runs after the photo branch, so it overrides the placings choice
                        // made there: a started event makes placings visible and a not-started
                        // event makes it gone, while an ended event keeps the earlier choice. For
                        // example, with hideRoster true and the event not started, placings is set
                        // invisible above and then gone here.
                        if(currentEvent.ended){
                            startEndButton.setText("Event Ended");
                            startEndButton.setVisibility(View.GONE);
                        }else if(currentEvent.started){
                            startEndButton.setText("End Event");
                            nextRoundButton.setVisibility(View.VISIBLE);

                            pairingsButton.setVisibility(View.VISIBLE);
                            placingsButton.setVisibility(View.VISIBLE);
                        }else{
                            startEndButton.setText("Start Event");
                            nextRoundButton.setVisibility(View.GONE);
                            pairingsButton.setVisibility(View.GONE);
                            placingsButton.setVisibility(View.GONE);
                        }
                        // Dismissed as soon as the event is shown, before the sub-events load, so
                        // the pods button may appear a little later.
                        if(progress != null && progress.isShowing()) { progress.dismiss();}
                        // This second load runs only after a successful event load, because it is
                        // called on the loaded event.
                        currentEvent.loadAllSubEvents(new BCPArrayCallback<ArrayList>() {

                            @Override
                            public void done(ArrayList objects, Exception e) {

                                if(e == null) {
                                    // An empty or failed result leaves the pods button hidden and
                                    // subEvents unchanged.
                                    if(objects.size() > 0) {
                                        podsButton.setVisibility(View.VISIBLE);
                                        subEvents = objects;
                                    }
                                }


                            }
                        });
                    }
                    // Repeats the dismissal for the error path. On success the dialog is already
                    // closed, and the isShowing check makes this a no-op.
                    if(progress != null && progress.isShowing()) { progress.dismiss();}
                    // The three option buttons are hidden after each load, whether or not it
                    // succeeded; the options button toggles them.
                    tokenButton.setVisibility(View.GONE);
                    emailResultsButton.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                }
            });
        }catch(Exception ex){

        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Every button registered in onCreateView dispatches here by view id.
        switch (v.getId()){
            case R.id.resetRoundButton:
                //reset tournament round
                if(currentEvent.currentRound != 0){
                    // There is one entry per reset target: index 0 is the beginning and index n is
                    // round n. For currentRound 3 the list is Beginning, Round1, Round2, Round3,
                    // and the chosen index is passed directly to resetTournamentToRound.
                    CharSequence[] items1 = new CharSequence[currentEvent.currentRound + 1];
                    for(int i = 0; i< currentEvent.currentRound + 1; i++){
                        if(i==0) items1[i] = "Beginning"; else items1[i] = "Round" + String.valueOf(i);
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setTitle("Reset to which round?");
                    // The anonymous listener needs the fragment for its context, because this
                    // inside the listener refers to the listener itself.
                    final EventInfo activity = this;
                    builder1.setItems(items1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progress = new ProgressDialog(activity.getContext());
                            progress.setTitle("Processing");
                            progress.setMessage("Resetting Round...");
                            progress.setCancelable(false);
                            progress.show();
                            // The steps run in order: reset, then reload the event data, then
                            // replace this fragment. The reset's error argument is not read, so
                            // the reload runs whatever the reset reports.
                            currentEvent.resetTournamentToRound(getActivity(),i, new BCPStringCallback<String>() {
                                @Override
                                public void done(String object, Exception e) {
                                    currentEvent.reloadData(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String object, Exception e) {
                                            progress.dismiss();
                                            Fragment infoFragment = null;
                                            try{
                                                // A fresh instance for the same id rebuilds the
                                                // screen from a new load. Adding it to the back
                                                // stack means pressing back pops this transaction.
                                                infoFragment = newInstance(eventId);
                                            }catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                            try {
                                                getActivity().getSupportFragmentManager().beginTransaction()
                                                        .replace(R.id.flContent, infoFragment)
                                                        .addToBackStack(null).commit();
                                            }catch (Exception ex){

                                            }
                                        }
                                    });

                                }
                            });
                        }
                    });
                    AlertDialog dialog1 = builder1.create();
                    dialog1.show();
                }
                break;
            case R.id.emailResultsButton:
                // Results can be emailed only after the event has ended, and they go to the
                // signed-in user's email address.
                if(currentEvent.ended == true) {
                    currentEvent.exportPlacingsWithEmailAddress(User.getCurrentUser().email, new BCPStringCallback<String>() {
                        @Override
                        public void done(String object, Exception e) {
                            if (e == null) {
                                Toast.makeText(getActivity(), "Your results have been emailed to you.", Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(getActivity(), "An error occured sending the email.", Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                }else{
                    Toast.makeText(getActivity(), "You must end the tournament before results can be emailed to you.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.nextRoundButton:
                // At the final round nothing is loaded. Otherwise the current round's pairings are
                // checked before any new round is generated.
                if(currentEvent.currentRound == currentEvent.numberOfRounds){
                    Toast.makeText(getActivity(), "You have reached the final round of this tournament.", Toast.LENGTH_SHORT).show();
                }else{
                    final EventInfo activity = this;
                    Pairing.loadPairingsWithEventId(currentEvent.eventId, currentEvent.currentRound, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList object, Exception e) {
                            if (e != null) {
                                Toast.makeText(getActivity(), "An error occured while refreshing event data.", Toast.LENGTH_SHORT).show();
                            } else {
                                // An AND over every pairing's isDone. An empty list keeps it true,
                                // so a round with no pairings counts as finished.
                                Boolean allDone = true;
                                for (int i = 0; i < object.size(); i++) {
                                    Pairing item = (Pairing) object.get(i);
                                    allDone = item.isDone && allDone;
                                }
                                if (allDone) {
                                    CharSequence[] items = {"Yes", "No"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Move to the next round?");
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Index 0 is Yes; choosing No does nothing further.
                                            if (i == 0) {
                                                progress = new ProgressDialog(activity.getContext());
                                                progress.setTitle("Processing");
                                                progress.setMessage("Generating Next Round...");
                                                progress.setCancelable(false);
                                                progress.show();
                                                // Pairings for the next round are generated first.
                                                // Only when that succeeds is the local round number
                                                // raised and the event saved, so a failure leaves
                                                // currentRound unchanged. For example, from round 2,
                                                // pairings are made for round 3, currentRound
                                                // becomes 3 and is saved, and then EventActivity
                                                // opens.
                                                currentEvent.generateLambdaPairingsForRound(currentEvent.currentRound + 1, getActivity(), new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String object, Exception e) {
                                                        if (e != null) {
                                                            progress.dismiss();
                                                            return;
                                                        }
                                                        currentEvent.currentRound = currentEvent.currentRound + 1;
                                                        currentEvent.save(new BCPStringCallback<String>() {
                                                            @Override
                                                            public void done(String object, Exception e) {
                                                                progress.dismiss();
                                                                openEventActivity();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    Toast.makeText(getActivity(), "All pairings must be scored before you can advance to the next round.", Toast.LENGTH_LONG).show();

                                }
                            }
                        }
                    });
                }
                break;
            case R.id.optionsEventButton:
                // The reset button's visibility stands for all three option buttons, which are
                // always shown or hidden together.
                if(resetButton.getVisibility() == View.VISIBLE){
                    tokenButton.setVisibility(View.GONE);
                    emailResultsButton.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                }else{
                    tokenButton.setVisibility(View.VISIBLE);
                    emailResultsButton.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.podsButton:

                // Guarded because subEvents stays null unless a non-empty sub-event list was
                // loaded.
                if(subEvents != null && subEvents.size() != 0) {
                    // Posted as a sticky event, so the list stays on the default bus for
                    // subscribers that register after this post.
                    EventBus.getDefault().postSticky(subEvents);
                    FragmentManager fm1 = getActivity().getSupportFragmentManager();
                    PodFragment podFragment = new PodFragment();
                    podFragment.show(fm1, "fragment_pod");
                }


                break;
            case R.id.rosterButton:
            case R.id.placingsButton:
                openEventActivity();
                break;
            case R.id.editButton:
                try {
                    // EventCreationActivity loads the event of its "eventId" extra for editing.
                    Intent new_event_intent = new Intent(getActivity(), EventCreationActivity.class);
                    new_event_intent.putExtra("eventId", currentEvent.eventId);
                    startActivity(new_event_intent);
                }catch(Exception ex){

                }
                break;
            case R.id.submitTokenButton:
                // An ended event opens in EventActivity, whose placings lead to the league submission.
                if(!currentEvent.ended){
                    Toast.makeText(getActivity(), "You must end this event before you can submit it to a League.", Toast.LENGTH_SHORT).show();
                }else{
                    openEventActivity();
                }
                break;
            case R.id.shareButton:
                // A null or empty url means the event has no link to share.
                if(currentEvent.url != null && !currentEvent.url.equals("")){

                        Intent sendIntent = new Intent();
                    try {
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the site's event address with the event's url
                        // appended as the last path segment.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.tourneyhub.example/event/" + currentEvent.url);
                        sendIntent.setType("text/plain");
                        // When an app can handle the intent, a chooser lets the user pick one.
                        // Otherwise the intent is started directly, and any exception that follows
                        // is caught below.
                        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(Intent.createChooser(sendIntent, "Share"));
                        } else {
                            startActivity(sendIntent);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(), "This event does not include a link to share.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.pairingsButton:
                // Pairings exist only once the event has started, because starting the event
                // generates the first round.
                if(!currentEvent.started){
                    Toast.makeText(getActivity(), "You cannot view pairings until the event has started.", Toast.LENGTH_SHORT).show();
                }else{
                    openEventActivity();
                }
                break;
            case R.id.startEndEventButton:
                // An ended event cannot be started or ended again. Otherwise the prompt depends on
                // whether the event has started.
                if(currentEvent.ended){
                    Toast.makeText(getActivity(), "This event has already ended.", Toast.LENGTH_SHORT).show();
                }else {
                    if (currentEvent.started) {
                        CharSequence[] items = {"Yes", "No"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("End this Event?");
                        final EventInfo activity = this;
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    progress = new ProgressDialog(activity.getContext());
                                    progress.setTitle("Processing");
                                    progress.setMessage("Ending Event...");
                                    progress.setCancelable(false);
                                    progress.show();
                                    // Afterwards only the progress dialog is dismissed; the
                                    // buttons set in onCreateView are not updated here.
                                    currentEvent.endTournament(getActivity(), new BCPBoolCallback<Boolean>() {
                                        @Override
                                        public void done(Boolean object, Exception e) {
                                            progress.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        CharSequence[] items = {"Yes", "No"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Start this Event?");
                        final EventInfo activity = this;
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    progress = new ProgressDialog(activity.getContext());
                                    progress.setTitle("Processing");
                                    progress.setMessage("Starting Event...");
                                    progress.setCancelable(false);
                                    progress.show();

                                    // Starting takes two steps: first-round pairings are
                                    // generated, and only if that succeeds is the event marked
                                    // started and EventActivity opened. A failure just closes the
                                    // dialog and leaves the event unstarted.
                                    currentEvent.generateLambdaFirstRoundPairings(getActivity(), new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String object, Exception e) {
                                            if (e == null) {
                                                currentEvent.startTournament(new BCPBoolCallback<Boolean>() {
                                                    @Override
                                                    public void done(Boolean object, Exception e) {
                                                        progress.dismiss();
                                                        openEventActivity();
                                                    }
                                                });
                                            } else {
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
        }
    }

    /**
     * Opens the event in EventActivity, which shows its roster, pairings or placings by its state.
     */
    private void openEventActivity() {
        Intent intent = new Intent(getActivity(), EventActivity.class);
        // Only the event id travels in the intent, under the same eventId key used for the edit
        // screen.
        intent.putExtra("eventId", currentEvent.eventId);
        startActivity(intent);
    }

    /**
     * Forwards the uri to the host activity and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context fails at once with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it is no longer attached to.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
