/*
 * Shows the pairings of one event round as a list, with a header for moving between rounds, search
 * filtering, a round countdown and the buttons that start, advance or end the event. Most state is
 * kept in static members of SeatedPairingContent: the current event, the shown round number, the
 * timer map, the filter flag and the PAIRINGS list. onCreateView hands that class the event id,
 * the RecyclerView and this fragment before it asks for pairings to be loaded. prepareHeader looks
 * up the header views once, and updateHeader, updateTimer and setupPairingsButton later reuse
 * those fields, so they depend on the view having been created. Each long-running action shows the
 * shared ProgressDialog until its callback on currentEvent returns, and then moves the view to the
 * resulting round.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SeatedPairingFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so the arguments survive
     * re-creation of the fragment.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_EVENT_ROUND = "event-round";

    /**
     * A value of 1 or less gives a vertical list, and anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    /**
     * These defaults stay in force when the fragment is created without an arguments bundle.
     */
    private String eventId = "0";
    /**
     * Kept as text and parsed in onCreateView, where a value that does not parse falls back to
     * round 1.
     */
    private String round = "1";
    /**
     * Shared by every long-running action, and each one assigns a fresh dialog here. A callback
     * therefore dismisses whichever dialog was assigned last.
     */
    public ProgressDialog progress;

    /**
     * Set in onAttach and cleared in onDetach. Several dialogs and toasts also cast it to
     * EventActivity to use as their Context, so they need the fragment to be attached to that
     * activity.
     */
    private OnListFragmentInteractionListener mListener;
    private TextView roundText;
    private ImageButton pauseButton;
    private Button nextButton;
    private Button prevButton;
    private Button btnNextRound;
    private ImageButton searchButton;

    /**
     * These are static, so they are shared by every instance and outlive any single view.
     * countdowntoStart counts down to the round start, and when it finishes it creates the round
     * countdown. updateTimer and onDestroyView cancel both of them.
     */
    private static CountDownTimer countdown;
    private static CountDownTimer countdowntoStart;

    /**
     * Kept so the filter menu items can be swapped in onOptionsItemSelected without inflating the
     * menu again.
     */
    private Menu currentMenu;

    private TextView timerText;

    /**
     * Holds the off-screen WebView while its HTML loads for printing. It is set back to null once
     * the print job has been handed to the PrintManager.
     */
    private WebView printWebView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SeatedPairingFragment() {
    }

    /**
     * Packs the three values into the arguments Bundle rather than into fields, because only the
     * arguments are restored when the system re-creates the fragment.
     */
    @SuppressWarnings("unused")
    public static SeatedPairingFragment newInstance(int columnCount, String eventId, String round) {
        SeatedPairingFragment fragment = new SeatedPairingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Clearing first leaves the menu holding only this fragment's items before they are
        // inflated.
        menu.clear();
        menuInflater.inflate(R.menu.pairings_options_list, menu);
        currentMenu = menu;

        // Only the option that switches away from the current mode is shown. When finished
        // pairings are hidden the menu offers "show all", and otherwise it offers "show unfinished
        // only".
        if(SeatedPairingContent.filteringDonePairings)
        {
            menu.findItem(R.id.showUnfinishedOnly).setVisible(false);
            menu.findItem(R.id.showAllPairings).setVisible(true);

        }
        else
        {
            menu.findItem(R.id.showUnfinishedOnly).setVisible(true);
            menu.findItem(R.id.showAllPairings).setVisible(false);
        }

        // These items are set the same way whatever the filter state.
        menu.findItem(R.id.printPairings).setVisible(false);
        menu.findItem(R.id.printPairingsSlip).setVisible(true);
        menu.findItem(R.id.topCut).setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The boxed id is unboxed again by the switch below.
        Integer id = item.getItemId();

        switch(id)
        {
            case R.id.sendPairingsNotification:
                SeatedPairingContent.currentEvent.sendCurrentRoundNotification();
                break;
            case R.id.printPairingsSlip:
                // Asks the event for slip HTML of the round on screen. The callback loads that
                // HTML into an off-screen WebView, and the print job can only be built in
                // onPageFinished, once the page has been laid out.
                SeatedPairingContent.currentEvent.generatePairingsSlips(SeatedPairingContent.getRoundNo(), getContext(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        WebView webView = new WebView(getActivity());
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                                // The job name is the app name with " Document" appended. It is
                                // passed both to the WebView's adapter and to the print call.
                                String jobName = getString(R.string.app_name) + " Document";

                                /* Create a print job with name and adapter instance */
                                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                                printManager.print(jobName, printAdapter,
                                    new PrintAttributes.Builder().build());
                                printWebView = null;
                            }
                        });

                        // Starting the load with a null base URL is what eventually triggers
                        // onPageFinished above.
                        webView.loadDataWithBaseURL(null, s, "text/HTML", "UTF-8", null);
                        printWebView = webView;

                    }
                });
                break;
            // Removes the unfinished-only filter and swaps the menu items, matching the layout
            // onCreateOptionsMenu would build for that state.
            case R.id.showAllPairings:
                SeatedPairingContent.filterPairings(false);
                currentMenu.findItem(R.id.showUnfinishedOnly).setVisible(true);
                currentMenu.findItem(R.id.showAllPairings).setVisible(false);
                break;
            // Hides finished pairings and shows the "show all" option in place of this one.
            case R.id.showUnfinishedOnly:
                SeatedPairingContent.filterPairings(true);
                currentMenu.findItem(R.id.showUnfinishedOnly).setVisible(false);
                currentMenu.findItem(R.id.showAllPairings).setVisible(true);
                break;
            case R.id.endTournament:
                // "Yes" sits at index 0, so only which == 0 ends the event; "No" simply lets the
                // dialog close.
                CharSequence endOptions[] = new CharSequence[] {"Yes", "No"};
                AlertDialog.Builder endTournamentBuilder = new AlertDialog.Builder(getActivity());
                endTournamentBuilder.setTitle("End this Event?");
                endTournamentBuilder.setItems(endOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            progress = new ProgressDialog(getActivity());
                            progress.setTitle("Processing");
                            progress.setMessage("Ending Event...");
                            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                            progress.show();
                            // On error the callback shows a toast and stays on this screen. On
                            // success it opens the placings screen.
                            SeatedPairingContent.currentEvent.endTournament(getActivity(), new BCPBoolCallback<Boolean>() {
                                @Override
                                public void done(Boolean aBoolean, Exception error) {
                                    progress.dismiss();
                                    if(error != null)
                                    {
                                        Toast.makeText(getActivity(), "An error occured while ending the event.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    PlacingsFragment pl = null;
                                    try
                                    {
                                        // needsWerHead holds only when the game system code is 5.
                                        // attemptUpload also needs a non-empty wer_header: with
                                        // code 5 and a header of "", needsWerHead is true and
                                        // attemptUpload is false.
                                        boolean needsWerHead = SeatedPairingContent.currentEvent.gameSystem != null && SeatedPairingContent.currentEvent.gameSystem.code == 5;
                                        boolean attemptUpload = needsWerHead && SeatedPairingContent.currentEvent.wer_header != null && !(SeatedPairingContent.currentEvent.wer_header.equals(""));

                                        pl = PlacingsFragment.newInstance(1, eventId, needsWerHead, attemptUpload);
                                    }
                                    catch(Exception ex)
                                    {
                                        // A failure while building the placings fragment is
                                        // printed, and execution still goes on to the transaction
                                        // below.
                                        ex.printStackTrace();
                                    }

                                    try
                                    {
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        // The placings screen replaces the content container and
                                        // is added to the back stack, so Back returns to the
                                        // pairings. Any exception is printed and the current
                                        // screen remains.
                                        fragmentManager.beginTransaction().replace(R.id.flContent, pl).addToBackStack(null).commit();
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                Dialog endDialog = endTournamentBuilder.create();
                endDialog.show();
                break;
            // Opens the top-cut settings dialog for this event through the activity's fragment
            // manager.
            case R.id.topCut:
                FragmentManager fragmentManager2 = getActivity().getSupportFragmentManager();
                TopCutSettingsFragment myDialogFragment = TopCutSettingsFragment.newInstance(eventId);
                myDialogFragment.show(fragmentManager2, "fragment_timer_options");
                break;
            default:
                break;
        }

        // Returns true for every id, including ones not handled above, so each selection counts as
        // consumed here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the field defaults of column count 1, event "0" and round "1" remain.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            round = getArguments().getString(ARG_EVENT_ROUND);
        }

        // Without this call the fragment's menu callbacks above would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_seated_pairing_list, container, false);

        // Prep the header
        prepareHeader(view);

        // Set the adapter
        View recyclerView = null;
        // Only the direct children of the root are searched. If none is a RecyclerView, the
        // variable ends up holding the last child (or null when there are no children), and the
        // check below skips all list setup.
        for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
        {
            recyclerView = ((ViewGroup)view).getChildAt(i);
            if(recyclerView instanceof RecyclerView) break;
        }

        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            RecyclerView pairingsView = (RecyclerView) recyclerView;
            // For example, a column count of 3 gives a three-column grid, while 0 or 1 gives a
            // vertical list.
            if (mColumnCount <= 1) {
                pairingsView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                pairingsView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // A round string such as "abc", or a null one, makes parseInt throw, and the exception
            // is swallowed, so round 1 is loaded.
            int roundNumber = 1;
            try
            {
                roundNumber = Integer.parseInt(round);
            }
            catch(Exception ex){}

            // These are set before loading is requested, so the shared state already names this
            // event, list and fragment when loadFirebasePairings runs.
            SeatedPairingContent.setEventId(eventId);
            SeatedPairingContent.setCaller(pairingsView);
            SeatedPairingContent.setFragment(this);
            SeatedPairingContent.loadFirebasePairings(roundNumber);
            // The adapter wraps the shared PAIRINGS list together with the host listener.
            pairingsView.setAdapter(new MySeatedPairingRecyclerViewAdapter(SeatedPairingContent.PAIRINGS, mListener));
        }
        return view;
    }

    /**
     * Refreshes the round label, the pause/play icon and the timer from the shared state. The
     * previous-round click handler is attached here rather than in prepareHeader.
     */
    public void updateHeader()
    {
        roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
        if(SeatedPairingContent.currentTimerPaused)
        {
            pauseButton.setImageResource(R.mipmap.ic_play_arrow_black_24dp);
        }
        else
        {
            pauseButton.setImageResource(R.mipmap.ic_pause_black_24dp);
        }

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Going back stops at round 1. For example, from round 3 it calls changeRound(2),
                // the label shows "Round #2", and the timer is redrawn from whatever currentTimer
                // holds after the change.
                if(SeatedPairingContent.getRoundNo() > 1) {
                    SeatedPairingContent.changeRound(SeatedPairingContent.getRoundNo() - 1);
                    roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
                    updateTimer(SeatedPairingContent.currentTimer);
                }
            }
        });

        // When there is no timer map, the countdown text is hidden.
        if(SeatedPairingContent.currentTimer != null)
        {
            updateTimer(SeatedPairingContent.currentTimer);
        }
        else
        {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows two dialogs in a row: whether to notify players that the round is live, then whether
     * to set a timer. The second dialog appears after either answer to the first. The host
     * activity is used as the dialog context, so this must run while the fragment is attached.
     */
    public void askForNotifyAndTimer()
    {
        CharSequence colors[] = new CharSequence[] {"Yes", "No"};

        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        builder.setTitle("Would you like to notify the players that this round is live?");
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on colors[which]
                if(which == 0){
                    SeatedPairingContent.currentEvent.sendCurrentRoundNotification();
                }

                // Built inside the first dialog's click handler, so the timer question only
                // appears once the notification question has been answered.
                AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                builder.setTitle("Would you like to set a timer for this round?");
                builder.setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the user clicked on colors[which]
                        if(which == 0){
                            // The timer dialog is opened through the activity of the fragment
                            // registered in SeatedPairingContent, not through this fragment's own
                            // activity.
                            FragmentManager fragmentManager = SeatedPairingContent.frag.getActivity().getSupportFragmentManager();
                            TimerOptionsFragment myDialogFragment = new TimerOptionsFragment();
                            myDialogFragment.show(fragmentManager, "fragment_timer_options");
                        }
                    }
                });
                Dialog timerDialog = builder.create();
                timerDialog.show();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks up every header view and attaches its handlers. roundText, pauseButton and timerText
     * are all assigned here, and updateHeader and updateTimer rely on them afterwards.
     */
    private void prepareHeader(View view)
    {
        // set up the current round
        roundText = (TextView)view.findViewById(R.id.roundNumber);
        roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));

        // set up next round button
        nextButton = (Button) view.findViewById(R.id.nextRoundPairingsButton);

        // set up prev round button
        prevButton = (Button) view.findViewById(R.id.prevRoundPairingsButton);

        // Set up next round button
        btnNextRound = (Button) view.findViewById(R.id.btnNextRound);
        // The round button stays hidden until setupPairingsButton chooses its label and action.
        btnNextRound.setVisibility(View.GONE);

        // set up cancel filter button
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.cancelFilterButton);

        // set up pause/resume button
        pauseButton = (ImageButton) view.findViewById(R.id.pauseTimerButton);

        // The icon shows play while the shared timer is paused and pause while it runs.
        if(SeatedPairingContent.currentTimerPaused)
        {
            pauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        else
        {
            pauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
        }

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing when no event is loaded. Otherwise it resumes or pauses the shown
                // round's timer according to the shared flag. The icon and a toast are updated
                // only when the callback returns.
                if(SeatedPairingContent.currentEvent != null)
                {
                    if(SeatedPairingContent.currentTimerPaused)
                    {
                        SeatedPairingContent.currentEvent.resumeTimerForRound(SeatedPairingContent.getRoundNo(), new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {

                                pauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                                Toast.makeText((EventActivity) mListener, "Timer resumed.", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                    else
                    {
                        SeatedPairingContent.currentEvent.pauseTimerForRound(SeatedPairingContent.getRoundNo(), new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {

                                pauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                                Toast.makeText((EventActivity) mListener, "Timer paused.", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
            }
        });

        // Round 0 cannot have a timer, so a toast is shown; any other round opens the timer
        // options dialog.
        ImageButton timerOptions = (ImageButton) view.findViewById(R.id.editTimerButton);
        timerOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(SeatedPairingContent.getRoundNo() == 0)
                {
                    Toast.makeText((EventActivity) mListener, "You can't set up a timer for round 0.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    FragmentManager fragmentManager = SeatedPairingContent.frag.getActivity().getSupportFragmentManager();
                    TimerOptionsFragment myDialogFragment = new TimerOptionsFragment();
                    myDialogFragment.show(fragmentManager, "fragment_timer_options");
                }
            }
        });

        final TextView searchText = (TextView)view.findViewById(R.id.pairingsSearch);


        // Filtering runs only on the keyboard's search action, which is consumed. Any other action
        // returns false and keeps its default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SeatedPairingContent.filterPairings(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moving forward is capped at the event's currentRound. At the cap, the toast says
                // whether the event has ended or the next round is simply not ready yet.
                if(SeatedPairingContent.getRoundNo() < SeatedPairingContent.currentEvent.currentRound) {
                    SeatedPairingContent.changeRound(SeatedPairingContent.getRoundNo() + 1);
                    roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
                    updateTimer(SeatedPairingContent.currentTimer);
                }
                else
                {
                    if(SeatedPairingContent.currentEvent.ended)
                    {
                        Toast.makeText((EventActivity) mListener, "There are no more rounds in this tournament.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText((EventActivity) mListener, "Next round is not ready yet.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Clears the search box and filters on the empty string.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchText.setText("");

                SeatedPairingContent.filterPairings("");
            }
        });

        // Assigned last, and updateTimer below needs both timerText and pauseButton, which are set
        // by this point.
        timerText = (TextView) view.findViewById(R.id.pairingsCountdownTimer);

        if(SeatedPairingContent.currentTimer != null)
        {
            updateTimer(SeatedPairingContent.currentTimer);
        }
        else
        {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels both running countdowns first, so at most one set ever updates the text. It then
     * draws one of four states: hidden, paused, waiting for the start, or counting down. A round
     * that is over shows 00:00:00.
     */
    public void updateTimer(HashMap<String, Object> myTimer)
    {
        if(countdowntoStart != null)
        {
            countdowntoStart.cancel();
        }

        if(countdown != null)
        {
            countdown.cancel();
        }

        // Both the timer text and the pause button are hidden for round 0 or when there is no
        // timer.
        if(myTimer == null || SeatedPairingContent.getRoundNo() == 0)
        {
            timerText.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Without both times it returns right after cancelling, leaving visibility unchanged
            // and nothing running.
            if(!myTimer.containsKey("startTime") || !myTimer.containsKey("endTime"))
            {
                return;
            }

            Date startTime = (Date) myTimer.get("startTime");
            Date endTime = (Date) myTimer.get("endTime");
            Date now = Calendar.getInstance().getTime();
            Boolean paused = false;
            // Defaults to not paused and zero seconds remaining when the map lacks those keys.
            Long pausedTimeRemaining = new Long(0);

            if(myTimer.containsKey("timerPaused"))
            {
                paused = (Boolean) myTimer.get("timerPaused");
            }

            if(myTimer.containsKey("pausedTimeRemaining"))
            {
                try
                {
                    // A stored value that is not a Long, such as an Integer, fails the cast and
                    // falls back to 0.
                    pausedTimeRemaining = (Long) myTimer.get("pausedTimeRemaining");
                }
                catch(Exception ex)
                {
                    pausedTimeRemaining = new Long(0);
                }
            }

            if(paused)
            {
                // paused countdown
                timerText.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

                // pausedTimeRemaining is read as seconds. For example, 3725 gives 1 hour, 62 - 60
                // = 2 minutes and 3725 - 3600 - 120 = 5 seconds, displayed as "01:02:05".
                long hours = TimeUnit.SECONDS.toHours(pausedTimeRemaining);
                long minutes = TimeUnit.SECONDS.toMinutes(pausedTimeRemaining) - TimeUnit.HOURS.toMinutes(hours);
                long seconds = pausedTimeRemaining - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
            }
            else
            {
                // If now is earlier than startTime, a countdown to the start runs first and the
                // pause button stays hidden until that countdown finishes.
                if(now.compareTo(startTime) < 0)
                {
                    timerText.setVisibility(View.VISIBLE);                    pauseButton.setVisibility(View.INVISIBLE);

                    // before the timer starts
                    Long timeToWait = startTime.getTime() - now.getTime();
                    // Taken before the first countdown starts, so the second countdown runs for
                    // the full round length from startTime to endTime, not from the moment it
                    // begins.
                    Long totalTime = endTime.getTime() - startTime.getTime();
                    // Ticks every 1000 ms. For example, 90500 ms left splits into 0 hours, 1
                    // minute and 30 seconds, shown as "Starting In: 00:01:30".
                    countdowntoStart = new CountDownTimer(timeToWait,1000){
                        public void onTick(long millisUntilFinished){
                            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                            timerText.setText("Starting In: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                        }
                        // When the wait ends, any existing round countdown is cancelled and the
                        // pause button is shown before the round countdown begins.
                        public void onFinish(){

                            if(countdown != null)
                            {
                                countdown.cancel();
                            }

                            pauseButton.setVisibility(View.VISIBLE);

                            // Stored in the static field so a later updateTimer or onDestroyView
                            // can cancel it as well.
                            countdown = new CountDownTimer(totalTime, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                                    timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                                }
                                public void onFinish() {
                                    timerText.setText("Time Left: 00:00:00");
                                }
                            }.start();
                        }
                    }.start();
                }
                else
                {
                    // start time is before now
                    if(now.compareTo(endTime) > 0)
                    {
                        // If now is past endTime the round is over: the text shows zero and the
                        // pause button is hidden.
                        timerText.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.INVISIBLE);

                        // after the round is over
                        timerText.setText("Time Left: 00:00:00");
                    }
                    else
                    {
                        timerText.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.VISIBLE);

                        // during the round
                        Long timeToWait = endTime.getTime() - now.getTime();
                        // Counts down only the remaining part of the round. With now at 10:00:00
                        // and the end at 10:45:30, it runs for 2,730,000 ms and first shows "Time
                        // Left: 00:45:30".
                        countdown = new CountDownTimer(timeToWait, 1000) {
                            public void onTick(long millisUntilFinished) {
                                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                                timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                            }

                            // The final text is set here, because the last tick can fire with up
                            // to a second still remaining.
                            public void onFinish() {
                                timerText.setText("Time Left: 00:00:00");
                            }
                        }.start();
                    }
                }
            }
        }
    }

    /**
     * Sets the label and action of the round button. It is hidden for any round other than the
     * current one. Round 0 gets "Start Tournament", the event's last round (numberOfRounds) gets
     * "End Tournament", and any other round gets "Next Round".
     */
    public void setupPairingsButton(boolean isCurrentRound, int round)
    {
        if(!isCurrentRound)
        {
            btnNextRound.setVisibility(View.GONE);
        }
        else
        {
            if(round == 0)
            {
                btnNextRound.setText("Start Tournament");
                btnNextRound.setVisibility(View.VISIBLE);
                btnNextRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CharSequence colors[] = new CharSequence[] {"Yes", "No"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Start this Event?");
                        builder.setItems(colors, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // the user clicked on colors[which]
                                if(which == 0){
                                    progress = new ProgressDialog(getActivity());
                                    progress.setTitle("Processing");
                                    progress.setMessage("Starting Event...");
                                    progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                    progress.show();
                                    // The first-round pairings are generated before
                                    // startTournament is called. If generation fails, the progress
                                    // dialog is dismissed and nothing else happens. After
                                    // startTournament calls back, the view moves to round 1 and
                                    // asks about notifying players and setting a timer.
                                    SeatedPairingContent.currentEvent.generateLambdaFirstRoundPairings(getActivity(), new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if(e == null) {
                                                // Generated the pairings successfully.
                                                SeatedPairingContent.currentEvent.startTournament(new BCPBoolCallback<Boolean>() {
                                                    @Override
                                                    public void done(Boolean aBoolean, Exception error) {
                                                        progress.dismiss();
                                                        SeatedPairingContent.changeRound(1);
                                                        roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
                                                        askForNotifyAndTimer();
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                });

            }
            else if(round == SeatedPairingContent.currentEvent.numberOfRounds)
            {
                btnNextRound.setText("End Tournament");
                btnNextRound.setVisibility(View.VISIBLE);
                btnNextRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reloads the current round's pairings from the source, so the scored
                        // check below uses fresh data rather than the list on screen.
                        Pairing.loadPairingsWithEventId(SeatedPairingContent.currentEvent.eventId, SeatedPairingContent.currentEvent.currentRound, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList arrayList, Exception e) {
                                if(e!=null) {
                                    Toast.makeText(getActivity(), "An error occured while refreshing event data.", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Boolean allPairingsScored = true;

                                    // Combines every pairing's isDone with AND. For example, three
                                    // pairings with one unfinished give false, and an empty list
                                    // stays true.
                                    for(int i = 0; i < arrayList.size(); i++)
                                    {
                                        allPairingsScored = ((Pairing) arrayList.get(i)).isDone && allPairingsScored;
                                    }

                                    if(allPairingsScored) {
                                        CharSequence colors[] = new CharSequence[] {"Yes", "No"};
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("End this Event?");
                                        builder.setItems(colors, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // the user clicked on colors[which]
                                                if(which == 0){
                                                    // The progress dialog is created and the event end
                                                    // is requested on the UI thread.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress = new ProgressDialog(getActivity());
                                                            progress.setTitle("Processing");
                                                            progress.setMessage("Ending Event...");
                                                            progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                                            progress.show();
                                                            // Handles the result the same way as the end-event
                                                            // menu action: a toast on error, otherwise the
                                                            // placings screen.
                                                            SeatedPairingContent.currentEvent.endTournament(getActivity(), new BCPBoolCallback<Boolean>() {
                                                                @Override
                                                                public void done(Boolean aBoolean, Exception error) {
                                                                    progress.dismiss();
                                                                    if(error != null)
                                                                    {
                                                                        Toast.makeText(getActivity(), "An error occured while ending the event.", Toast.LENGTH_SHORT).show();
                                                                        return;
                                                                    }
                                                                    PlacingsFragment pl = null;
                                                                    try
                                                                    {
                                                                        boolean needsWerHead = SeatedPairingContent.currentEvent.gameSystem != null && SeatedPairingContent.currentEvent.gameSystem.code == 5;
                                                                        boolean attemptUpload = needsWerHead && SeatedPairingContent.currentEvent.wer_header != null && !(SeatedPairingContent.currentEvent.wer_header.equals(""));

                                                                        pl = PlacingsFragment.newInstance(1, eventId, needsWerHead, attemptUpload);
                                                                    }
                                                                    catch(Exception ex)
                                                                    {
                                                                        ex.printStackTrace();
                                                                    }

                                                                    try
                                                                    {
                                                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                                        // Here a failed transaction is swallowed without
                                                                        // being printed, and the pairings screen stays.
                                                                        fragmentManager.beginTransaction().replace(R.id.flContent, pl).addToBackStack(null).commit();
                                                                    }
                                                                    catch(Exception ex)
                                                                    {

                                                                    }

                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        Dialog dialog = builder.create();
                                        dialog.show();
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), "All pairings must be scored before you can end the event.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                btnNextRound.setText("Next Round");
                btnNextRound.setVisibility(View.VISIBLE);

                btnNextRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // Reloads the current round first, so advancing is only offered once every
                      // pairing in it is scored.
                      Pairing.loadPairingsWithEventId(SeatedPairingContent.currentEvent.eventId, SeatedPairingContent.currentEvent.currentRound, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList arrayList, Exception e) {
                                if(e!=null) {
                                    Toast.makeText(getActivity(), "An error occured while refreshing event data.", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Boolean allPairingsScored = true;

                                    // Empty results count as all scored, because the flag starts
                                    // at true.
                                    for(int i = 0; i < arrayList.size(); i++)
                                    {
                                        allPairingsScored = ((Pairing) arrayList.get(i)).isDone && allPairingsScored;
                                    }

                                    if(allPairingsScored) {
                                        CharSequence colors[] = new CharSequence[] {"Yes", "No"};
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Move to the next round?");
                                        builder.setItems(colors, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // the user clicked on colors[which]
                                                if(which == 0){

                                                    progress = new ProgressDialog(getActivity());
                                                    progress.setTitle("Processing");
                                                    progress.setMessage("Generating Next Round...");
                                                    progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                                    progress.show();


                                                    // Requests pairings for currentRound + 1. The local
                                                    // round counter is raised only after generation
                                                    // succeeds, and then saved. For example, going from
                                                    // round 2 generates round 3, sets currentRound to 3,
                                                    // and after the save calls back, switches the view
                                                    // to round 3 and asks about notifying players and
                                                    // setting a timer.
                                                    SeatedPairingContent.currentEvent.generateLambdaPairingsForRound(SeatedPairingContent.currentEvent.currentRound + 1, getActivity(), new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if(e == null) {
                                                                SeatedPairingContent.currentEvent.currentRound += 1;
                                                                SeatedPairingContent.currentEvent.save(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String s, Exception e) {
                                                                        progress.dismiss();
                                                                        SeatedPairingContent.changeRound(SeatedPairingContent.currentEvent.currentRound);
                                                                        roundText.setText("Round #" + Integer.toString(SeatedPairingContent.getRoundNo()));
                                                                        askForNotifyAndTimer();
                                                                    }
                                                                });
                                                            }
                                                            else
                                                            {
                                                                // On a failed generation, only the dialog is closed
                                                                // and the round number stays as it was.
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        Dialog dialog = builder.create();
                                        dialog.show();
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), "All pairings must be scored before you can advance to the next round.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Requires the host to implement the listener interface, and throws a RuntimeException naming
     * the context if it does not.
     */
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

    /**
     * The countdowns are static and keep running on their own, so they are cancelled here to stop
     * ticks writing to the timer text of a view that no longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(countdowntoStart != null)
        {
            countdowntoStart.cancel();
        }
        if(countdown != null)
        {
            countdown.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the code paths that cast mListener to EventActivity for a context would have
        // no host.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives a pairing entry from the list adapter, which is given this listener in
         * onCreateView.
         */
        void onListFragmentInteraction(SeatedPairingEntry item);
    }
}
