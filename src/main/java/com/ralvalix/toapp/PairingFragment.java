/*
 * Shows the pairings for one round of an event in a list, under a header with round navigation, a
 * search box, a pause button and a countdown timer, and drives the event's lifecycle: starting it,
 * moving to the next round and ending it. onCreate reads the column count, event id and round from
 * the arguments. onCreateView builds the header through prepareHeader, then hands the list, the
 * event id and this fragment to PairingsContent and loads the pairings for the parsed round. Most
 * state lives in static fields of PairingsContent (current event, displayed round, timer map,
 * filter flag), and two static CountDownTimers are replaced by updateTimer and cancelled in
 * onDestroyView. setupPairingsButton chooses what btnNextRound does from the round number, and
 * each advance chains server calls behind progress dialogs and ends in askForNotifyAndTimer.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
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

public class PairingFragment extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads back, so a key changed in one place
     * must be changed in the other.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_EVENT_ROUND = "event-round";
    /**
     * Defaults that stay in place when the fragment is created without arguments; round is kept as
     * text and only parsed to a number in onCreateView.
     */
    private String eventId = "0";
    private String round = "1";
    /**
     * A value of 1 or less gives a single-column linear list, and anything larger gives a grid
     * with that many columns.
     */
    private int mColumnCount = 1;
    /**
     * The host activity, assigned in onAttach and cleared in onDetach; several dialogs and toasts
     * cast it to EventActivity to use it as their Context, so they rely on the host being an
     * EventActivity.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * btnNextRound is hidden in prepareHeader and only shown again when setupPairingsButton is
     * called with first set to true.
     */
    private Button nextButton, prevButton, btnNextRound;
    private ImageButton searchButton, pauseButton;
    /**
     * Holds only the start-tournament confirmation; every other dialog in this class is a local
     * variable.
     */
    private AlertDialog dialog;
    /**
     * Kept so that onOptionsItemSelected can swap the visibility of the filter items after the
     * menu has been built.
     */
    private Menu currentMenu;
    /**
     * Reused across steps: each stage of a multi-step server action dismisses the current dialog
     * and puts a new one here, and the callbacks dismiss whatever dialog the field holds when they
     * run.
     */
    public ProgressDialog progress;
    private TextView roundText, timerText;
    /**
     * Static, so the timers are shared by every instance; a newly created fragment cancels timers
     * started by an earlier instance when it calls updateTimer. countdowntoStart counts down to
     * the round's start and, when it finishes, starts countdown for the round itself.
     */
    private static CountDownTimer countdowntoStart;
    private static CountDownTimer countdown;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PairingFragment() {
    }

    @SuppressWarnings("unused")
    public static PairingFragment newInstance(int columnCount, String eventId, String round) {
        // The values travel in the arguments Bundle instead of fields, so the fragment manager can
        // hand them back when it recreates the fragment.
        PairingFragment fragment = new PairingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_EVENT_ROUND, round);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString returns null for a missing key, so a bundle lacking the round leaves
        // round null; onCreateView then fails to parse it and falls back to round 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            round = getArguments().getString(ARG_EVENT_ROUND);
        }

        // Without this call the fragment manager would never call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Both timers are cancelled so that their tick callbacks stop writing into timerText once
        // this view is torn down. Because the timer fields are static, this also stops timers that
        // a different instance started.
        PairingsContent.clearData();
        if (countdowntoStart != null) {
            countdowntoStart.cancel();
        }
        if (countdown != null) {
            countdown.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu before inflating keeps items from repeating when the options menu is
        // rebuilt.
        menu.clear();
        inflater.inflate(R.menu.pairings_options_list, menu);
        currentMenu = menu;

        // Exactly one of the two filter toggles is visible, chosen from the shared filter flag, so
        // that the menu offers whichever mode is not active now.
        if (PairingsContent.filteringDonePairings) {
            menu.findItem(R.id.showUnfinishedOnly).setVisible(false);
            menu.findItem(R.id.showAllPairings).setVisible(true);
        } else {
            menu.findItem(R.id.showUnfinishedOnly).setVisible(true);
            menu.findItem(R.id.showAllPairings).setVisible(false);
        }

        menu.findItem(R.id.printPairings).setVisible(true);
        menu.findItem(R.id.printPairingsSlip).setVisible(true);

        menu.findItem(R.id.topCut).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every id, including ids not listed here, so every menu
        // selection is reported as handled.
        switch (item.getItemId()) {
            case R.id.endTournament:
                // "Yes" sits at index 0, so only which == 0 goes ahead, and choosing "No" closes
                // the dialog with no effect.
                final CharSequence[] options = {"Yes", "No"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("End this Event?");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            progress = new ProgressDialog(getActivity());
                            progress.setTitle("Processing");
                            progress.setMessage("Ending Event...");
                            progress.setCancelable(false);
                            progress.show();

                            // On an error the progress dialog is closed and nothing else happens.
                            // On success the screen is replaced by the placings for this event.
                            PairingsContent.currentEvent.endTournament(getActivity(), new BCPBoolCallback<Boolean>() {
                                @Override
                                public void done(Boolean aBoolean, Exception e) {
                                    progress.dismiss();
                                    if (e != null) {
                                        return;
                                    }

                                    PlacingsFragment fragment = null;
                                    boolean hasWinners = false;
                                    boolean hasTies = false;
                                    try {
                                        // Winners are enabled only when the game system's code is
                                        // 5, and ties only when wer_header is also non-empty. For
                                        // example, code 5 with an empty wer_header gives
                                        // hasWinners true and hasTies false; any other code leaves
                                        // both false.
                                        if (PairingsContent.currentEvent.gameSystem != null && PairingsContent.currentEvent.gameSystem.code == 5) {
                                            hasWinners = true;
                                            if (PairingsContent.currentEvent.wer_header == null || PairingsContent.currentEvent.wer_header.equals("")) {
                                                hasTies = false;
                                            } else {
                                                hasTies = true;
                                            }
                                        }

                                        // If building the fragment throws, the stack trace is
                                        // printed and fragment stays null.
                                        fragment = PlacingsFragment.newInstance(1, eventId, hasWinners, hasTies);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // Any exception from the transaction is caught and ignored,
                                    // including the NullPointerException thrown when getActivity()
                                    // returns null after detachment, so the user simply stays on
                                    // this screen.
                                    try {
                                        // The placings fragment replaces the content frame and
                                        // goes on the back stack, so pressing back returns to the
                                        // pairings.
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.showAllPairings:
                // "Show all" passes false and "unfinished only" passes true. The two menu items
                // are then swapped so that the menu offers the other choice next.
                PairingsContent.filterPairings(false);
                currentMenu.findItem(R.id.showUnfinishedOnly).setVisible(true);
                currentMenu.findItem(R.id.showAllPairings).setVisible(false);
                break;
            case R.id.showUnfinishedOnly:
                PairingsContent.filterPairings(true);
                currentMenu.findItem(R.id.showUnfinishedOnly).setVisible(false);
                currentMenu.findItem(R.id.showAllPairings).setVisible(true);
                break;
            case R.id.printPairings:
                // Builds printable HTML for the round currently displayed, loads it into an
                // off-screen WebView and passes the WebView's print adapter to the system
                // PrintManager with default attributes. If generating the HTML fails, nothing is
                // printed.
                PairingsContent.currentEvent.generatePairingsForPrinting(PairingsContent.getRoundNo(), getContext(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e != null) {
                            return;
                        }
                        WebView webView = new WebView(getActivity());
                        webView.loadDataWithBaseURL(null, s,  "text/HTML", "UTF-8", null);

                        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                        // The print job name is the app's name followed by " Document"; both print
                        // paths use the same name.
                        String jobName = getString(R.string.app_name) + " Document";

                        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

                        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                    }
                });
                break;
            case R.id.printPairingsSlip:
                // Follows the same WebView-to-PrintManager path as the pairings print above, using
                // the slip HTML for the displayed round.
                PairingsContent.currentEvent.generatePairingsSlips(PairingsContent.getRoundNo(), getContext(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        WebView webView = new WebView(getActivity());
                        webView.loadDataWithBaseURL(null, s,  "text/HTML", "UTF-8", null);

                        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                        String jobName = getString(R.string.app_name) + " Document";

                        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

                        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                    }
                });
                break;
            case R.id.topCut:
                // The dialog is shown through the fragment manager of the activity behind
                // PairingsContent.frag, and it receives only the event id.
                FragmentManager manager = PairingsContent.frag.getActivity().getSupportFragmentManager();
                TopCutSettingsFragment topCutSettingsFragment = TopCutSettingsFragment.newInstance(eventId);

                topCutSettingsFragment.show(manager, "fragment_timer_options");
                break;
            case R.id.sendPairingsNotification:
                // Sends the current-round notification at once, without the confirmation that
                // askForNotifyAndTimer asks for.
                PairingsContent.currentEvent.sendCurrentRoundNotification();
                break;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pairing_list, container, false);

        // prepareHeader must run before the list is set up, because it assigns the header view
        // fields that updateTimer and updateHeader use later.
        prepareHeader(view);

        // Set the adapter
        RecyclerView recyclerView = null;
        // Only direct children of the root are searched, and the first RecyclerView found is used.
        // If none is found, no layout manager or adapter is set and no pairings are loaded.
        if (view instanceof ViewGroup) {
            ViewGroup mainLayout = (ViewGroup) view;
            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                View child = mainLayout.getChildAt(i);
                if (child instanceof RecyclerView) {
                    recyclerView = (RecyclerView) child;
                    break;
                }
            }
        }
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }


            // The round text is parsed here: "3" gives 3, while null or non-numeric text makes
            // parseInt throw, and r keeps its fallback value of 1.
            int r = 1;

            try {
                r = Integer.parseInt(round);
            } catch (Exception ex) {
            }

            // The event id, the list view and this fragment are given to PairingsContent before
            // loadFirebasePairings is called.
            PairingsContent.setEventId(eventId);
            PairingsContent.setCaller(recyclerView);

            PairingsContent.setFragment(this);

            PairingsContent.loadFirebasePairings(r);

            // The adapter is built on the shared static PairingsContent.PAIRINGS list, and it
            // receives mListener for row interactions.
            recyclerView.setAdapter(new MyPairingRecyclerViewAdapter(PairingsContent.PAIRINGS, mListener));
        }
        return view;
    }

    /**
     * Refreshes the header from the shared state. It needs prepareHeader to have run first, since
     * it reads roundText, pauseButton, prevButton and timerText.
     */
    public void updateHeader() {
        roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

        if (PairingsContent.currentTimerPaused) {
            pauseButton.setImageResource(R.mipmap.ic_play_arrow_black_24dp);
        } else {
            pauseButton.setImageResource(R.mipmap.ic_pause_black_24dp);
        }

        // The previous-round listener is only assigned here, so the button does nothing until
        // updateHeader has run at least once. It never moves below round 1.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PairingsContent.getRoundNo() > 1) {
                    PairingsContent.changeRound(PairingsContent.getRoundNo() - 1);
                    roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));
                    updateTimer(PairingsContent.currentTimer);
                }
            }
        });

        // If no timer map is present, the timer text is hidden. Otherwise updateTimer picks the
        // display mode.
        if (PairingsContent.currentTimer != null) {
            updateTimer(PairingsContent.currentTimer);
        } else {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks two questions one after the other. A "Yes" to the first sends the round notification,
     * and the second question, about a timer, appears whatever the first answer was. A "Yes" to
     * the second opens TimerOptionsFragment. The host cast means this only works while the
     * fragment is attached to an EventActivity.
     */
    public void askForNotifyAndTimer() {
        final CharSequence[] options = {"Yes", "No"};
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);

        builder.setTitle("Would you like to notify the players that this round is live?");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PairingsContent.currentEvent.sendCurrentRoundNotification();
                }

                // The second builder is created inside the first dialog's click handler, so the
                // timer question only appears after the notification question has been answered.
                final AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);

                builder.setTitle("Would you like to set a timer for this round?");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            //Ask for a timer
                            FragmentManager manager = PairingsContent.frag.getActivity().getSupportFragmentManager();
                            TimerOptionsFragment timerFragment = new TimerOptionsFragment();
                            timerFragment.show(manager, "fragment_timer_options");
                        }
                    }
                });

                AlertDialog dialog2 = builder.create();
                dialog2.show();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks up every header view, sets the initial round label and pause icon, and wires the
     * pause, edit-timer, search, next-round and clear-filter actions. Its view fields must be
     * assigned before updateTimer or updateHeader runs.
     */
    private void prepareHeader(View view) {
        roundText = (TextView) view.findViewById(R.id.roundNumber);
        roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

        nextButton = (Button) view.findViewById(R.id.nextRoundPairingsButton);
        prevButton = (Button) view.findViewById(R.id.prevRoundPairingsButton);
        btnNextRound = (Button) view.findViewById(R.id.btnNextRound);
        btnNextRound.setVisibility(View.GONE);
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.cancelFilterButton);
        pauseButton = (ImageButton) view.findViewById(R.id.pauseTimerButton);

        // A paused timer shows the play icon, and a running timer shows the pause icon.
        if (PairingsContent.currentTimerPaused) {
            pauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else {
            pauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
        }

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while there is no current event. Otherwise it resumes or pauses the
                // displayed round's timer, depending on the shared paused flag. The icon changes
                // only when the server call reports back, and the toast is shown only while a host
                // is attached.
                if (PairingsContent.currentEvent != null) {
                    if (PairingsContent.currentTimerPaused) {
                        PairingsContent.currentEvent.resumeTimerForRound(PairingsContent.getRoundNo(), new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {
                                pauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                                if (mListener != null) {
                                    Toast toast = Toast.makeText((EventActivity)mListener, "Timer resumed.", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        });
                    } else {
                        PairingsContent.currentEvent.pauseTimerForRound(PairingsContent.getRoundNo(), new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {
                                pauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                                if (mListener != null) {
                                    Toast toast = Toast.makeText((EventActivity)mListener, "Timer paused.", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        });
                    }
                }
            }
        });

        ImageButton editButton = (ImageButton) view.findViewById(R.id.editTimerButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Round 0 cannot have a timer, so the user gets a toast. Any other round opens the
                // timer options dialog.
                if (PairingsContent.getRoundNo() == 0) {
                    Toast toast = Toast.makeText((EventActivity)mListener, "You can't set up a timer for round 0.", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    FragmentManager manager = PairingsContent.frag.getActivity().getSupportFragmentManager();
                    TimerOptionsFragment timerFragment = new TimerOptionsFragment();
                    timerFragment.show(manager, "fragment_timer_options");
                }
            }
        });

        final TextView searchText = (TextView) view.findViewById(R.id.pairingsSearch);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;

                // The filter runs only for the keyboard's search action. Other actions return
                // false, so their default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PairingsContent.filterPairings(searchText.getText().toString());
                    handled = true;
                }

                return handled;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user can step forward only up to the event's currentRound. For example,
                // viewing round 3 when currentRound is 3 shows a toast instead: "no more rounds"
                // if the event has ended, otherwise "not ready yet".
                if (PairingsContent.getRoundNo() < PairingsContent.currentEvent.currentRound) {
                    PairingsContent.changeRound(PairingsContent.getRoundNo() + 1);
                    roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));
                    updateTimer(PairingsContent.currentTimer);
                } else {
                    if (PairingsContent.currentEvent.ended) {
                        Toast toast = Toast.makeText((EventActivity)mListener, "There are no more rounds in this tournament.", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText((EventActivity)mListener, "Next round is not ready yet.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the search box and applies an empty filter.
                searchText.setText("");
                PairingsContent.filterPairings("");
            }
        });

        // timerText is assigned after the listeners that use it, so it is already set when those
        // listeners fire and when the updateTimer call just below runs.
        timerText = (TextView) view.findViewById(R.id.pairingsCountdownTimer);

        if (PairingsContent.currentTimer != null) {
            updateTimer(PairingsContent.currentTimer);
        } else {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels both countdowns first, so that only the timer started in this call writes to
     * timerText. It then reads the map: startTime and endTime as Date, timerPaused as Boolean, and
     * pausedTimeRemaining as Long seconds. From these it chooses paused, not yet started, already
     * over, or running.
     */
    public void updateTimer(HashMap<String, Object> timerData) {
        if (countdowntoStart != null) {
            countdowntoStart.cancel();
        }

        if (countdown != null) {
            countdown.cancel();
        }

        if (timerData != null) {
            // In round 0 both the timer text and the pause button are hidden, whatever the map
            // holds.
            if (PairingsContent.getRoundNo() == 0) {
                timerText.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                return;
            } else {
                // If either startTime or endTime is missing, nothing more happens: the timers are
                // already cancelled and the visibility of both views is left as it was.
                if (timerData.containsKey("startTime") && timerData.containsKey("endTime")) {
                    Date startDate = (Date) timerData.get("startTime");
                    Date endDate = (Date) timerData.get("endTime");
                    Date now = Calendar.getInstance().getTime();
                    Boolean isPaused = false;
                    Long timeRemaining = new Long(0);

                    if (timerData.containsKey("timerPaused")) {
                        // A missing timerPaused key leaves isPaused false, so the timer is treated
                        // as running.
                        isPaused = (Boolean) timerData.get("timerPaused");
                    }

                    if (timerData.containsKey("pausedTimeRemaining")) {
                        try {
                            // If the stored value is not a Long (an Integer, for instance), the
                            // cast throws and the catch resets the remaining time to 0.
                            timeRemaining = (Long) timerData.get("pausedTimeRemaining");
                        } catch (Exception ex) {
                            timeRemaining = new Long(0);
                        }
                    }

                    if (isPaused) {
                        timerText.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.VISIBLE);

                        // Splits the whole seconds into hours, minutes and seconds. For example,
                        // 3725 gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3600 − 120 = 5
                        // seconds, shown as "01:02:05".
                        long hours = TimeUnit.SECONDS.toHours(timeRemaining);
                        long minutes = TimeUnit.SECONDS.toMinutes(timeRemaining) - TimeUnit.HOURS.toMinutes(hours);
                        long seconds = timeRemaining - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                        timerText.setText("Time Left: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                    } else {
                        // Before the start time, the text counts down to the start and the pause
                        // button stays hidden. For example, with a start of 10:00, an end of 11:30
                        // and now at 9:58, diff is 120000 ms, and after that gameTime is 5400000
                        // ms.
                        if (now.compareTo(startDate) < 0) {
                            timerText.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.INVISIBLE);

                            Long diff = startDate.getTime() - now.getTime();
                            final Long gameTime = endDate.getTime() - startDate.getTime();

                            countdowntoStart = new CountDownTimer(diff, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // Converts the remaining milliseconds into the same three
                                    // parts. For example, 5400000 ms becomes 1 hour, 90 − 60 = 30
                                    // minutes and 0 seconds, shown as "01:30:00".
                                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
                                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                                    timerText.setText("Starting In: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
                                }

                                public void onFinish() {
                                    // Any countdown still held in the static field is cancelled
                                    // before the round countdown replaces it.
                                    if (countdown != null) {
                                        countdown.cancel();
                                    }

                                    // The pause button appears only once the round has actually
                                    // started.
                                    pauseButton.setVisibility(View.VISIBLE);

                                    // The round countdown runs for the full length, end minus
                                    // start, because it begins at the start time.
                                    countdown = new CountDownTimer(gameTime, 1000) {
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
                        } else if (now.compareTo(endDate) > 0) {
                            // Once the end time has passed, the display shows zero and the pause
                            // button is hidden, since there is nothing left to pause.
                            timerText.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.INVISIBLE);

                            timerText.setText("Time Left: 00:00:00");

                            return;
                        } else {
                            // While the round is under way, the countdown runs only for the time
                            // left until the end. For example, at 10:45 with an end of 11:30, diff
                            // is 2700000 ms, and the first tick shows about "00:45:00".
                            timerText.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.VISIBLE);

                            Long diff = endDate.getTime() - now.getTime();

                            countdown = new CountDownTimer(diff, 1000) {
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
                    }
                }
            }
        } else {
            // A null map hides both the timer text and the pause button.
            timerText.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
            return;
        }
    }

    /**
     * When first is false, the action button is simply hidden. Otherwise newRoundNum picks the
     * action: 0 starts the tournament, a value equal to numberOfRounds ends it, and anything else
     * moves on a round. For example, with 5 rounds, 0 gives "Start", 5 gives "End" and 1 to 4 give
     * "Next Round".
     */
    public void setupPairingsButton(boolean first, int newRoundNum) {
        if (!first) {
            btnNextRound.setVisibility(View.GONE);
        } else {
            if (newRoundNum == 0) {
                btnNextRound.setText("Start Tournament");
                btnNextRound.setVisibility(View.VISIBLE);
                btnNextRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final CharSequence[] options = {"Yes", "No"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle("Start this Event?");
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                // Only choice 0, "Yes", goes ahead; "No" just closes the dialog.
                                if (choice == 0) {
                                    progress = new ProgressDialog(getActivity());

                                    progress.setTitle("Processing");
                                    progress.setMessage("Starting Event...");
                                    progress.setCancelable(false);

                                    progress.show();

                                    // Runs two steps in order: first generate the first-round
                                    // pairings, then start the tournament. A failure while
                                    // generating closes the progress dialog and stops. A failure
                                    // while starting closes it and returns without changing the
                                    // round.
                                    PairingsContent.currentEvent.generateLambdaFirstRoundPairings(getActivity(), new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                progress.dismiss();
                                                progress = new ProgressDialog(getActivity());

                                                progress.setTitle("Processing");
                                                progress.setMessage("Starting Event...");
                                                progress.setCancelable(false);

                                                progress.show();

                                                PairingsContent.currentEvent.startTournament(new BCPBoolCallback<Boolean>() {
                                                    @Override
                                                    public void done(Boolean aBoolean, Exception e) {
                                                        progress.dismiss();
                                                        if (e != null) {
                                                            return;
                                                        }

                                                        // After a successful start, the display moves to
                                                        // round 1, the label is updated, and the user is
                                                        // asked about a notification and a timer.
                                                        PairingsContent.changeRound(1);
                                                        roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

                                                        askForNotifyAndTimer();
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

                        dialog = builder.create();
                        dialog.show();
                    }
                });
            } else if (newRoundNum == PairingsContent.currentEvent.numberOfRounds) {
                btnNextRound.setText("End Tournament");
                btnNextRound.setVisibility(View.VISIBLE);
                btnNextRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reloads the current round's pairings from the server, so the "all
                        // scored" check uses fresh data rather than the list on screen.
                        Pairing.loadPairingsWithEventId(PairingsContent.currentEvent.eventId, PairingsContent.currentEvent.currentRound, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList arrayList, Exception e) {
                                if (e != null) {
                                    Toast toast = Toast.makeText(getActivity(), "An error occured while refreshing event data.", Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    // The result is the AND of isDone over every pairing, so a
                                    // single unfinished pairing blocks the action. An empty list
                                    // leaves the result true.
                                    Boolean canGenerateNextPairings = true;
                                    for (int i = 0; i < arrayList.size(); i++) {
                                        Pairing p = (Pairing)arrayList.get(i);
                                        canGenerateNextPairings = p.isDone && canGenerateNextPairings;
                                    }

                                    if (canGenerateNextPairings) {
                                        final CharSequence[] options = {"Yes", "No"};
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        builder.setTitle("End this Event?");
                                        builder.setItems(options, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == 0) {
                                                    // runOnUiThread runs the block immediately when it
                                                    // is called from the UI thread, as a dialog click
                                                    // is, so the progress dialog and the end call start
                                                    // straight away.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress = new ProgressDialog(getActivity());
                                                            progress.setTitle("Processing");
                                                            progress.setMessage("Ending Event...");
                                                            progress.setCancelable(false);
                                                            progress.show();

                                                            PairingsContent.currentEvent.endTournament(getActivity(), new BCPBoolCallback<Boolean>() {
                                                                @Override
                                                                public void done(Boolean aBoolean, Exception e) {
                                                                    // This is the same completion path as the "end
                                                                    // event" menu item: close the progress dialog, stop
                                                                    // silently on an error, otherwise show the placings.
                                                                    progress.dismiss();
                                                                    if (e != null) {
                                                                        return;
                                                                    }

                                                                    PlacingsFragment fragment = null;
                                                                    boolean hasWinners = false;
                                                                    boolean hasTies = false;
                                                                    try {
                                                                        // Winners and ties are decided by the same rule as
                                                                        // in the menu path: code 5 enables winners, and a
                                                                        // non-empty wer_header also enables ties.
                                                                        if (PairingsContent.currentEvent.gameSystem != null && PairingsContent.currentEvent.gameSystem.code == 5) {
                                                                            hasWinners = true;
                                                                            if (PairingsContent.currentEvent.wer_header == null || PairingsContent.currentEvent.wer_header.equals("")) {
                                                                                hasTies = false;
                                                                            } else {
                                                                                hasTies = true;
                                                                            }
                                                                        }

                                                                        fragment = PlacingsFragment.newInstance(1, eventId, hasWinners, hasTies);
                                                                    } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                    }

                                                                    try {
                                                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                                                                    } catch (Exception ex) {

                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        Toast toast = Toast.makeText(getActivity(), "All pairings must be scored before you can end the event.", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                btnNextRound.setText("Next Round");
                btnNextRound.setVisibility(View.VISIBLE);
                btnNextRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Applies the same server reload and all-scored check before offering the
                        // next round.
                        Pairing.loadPairingsWithEventId(PairingsContent.currentEvent.eventId, PairingsContent.currentEvent.currentRound, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList arrayList, Exception e) {
                                if (e != null) {
                                    Toast toast = Toast.makeText(getActivity(), "An error occured while refreshing event data.", Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    Boolean canGenerateNextPairings = true;
                                    for (int i = 0; i < arrayList.size(); i++) {
                                        Pairing p = (Pairing)arrayList.get(i);
                                        canGenerateNextPairings = p.isDone && canGenerateNextPairings;
                                    }

                                    if (canGenerateNextPairings) {
                                        final CharSequence[] options = {"Yes", "No"};
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        builder.setTitle("Move to the next round?");
                                        builder.setItems(options, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == 0) {
                                                    progress = new ProgressDialog(getActivity());
                                                    progress.setTitle("Processing");
                                                    progress.setMessage("Generating Next Round...");
                                                    progress.setCancelable(false);
                                                    progress.show();

                                                    //Generate next round pairings, then when complete, advance and save the current round.
                                                    PairingsContent.currentEvent.generateLambdaPairingsForRound(PairingsContent.currentEvent.currentRound + 1, getActivity(), new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (e == null) {//Pairings generated without error
                                                                progress.dismiss();
                                                                progress = new ProgressDialog(getActivity());
                                                                progress.setTitle("Processing");
                                                                progress.setMessage("Generating Next Round...");
                                                                progress.setCancelable(false);
                                                                progress.show();

                                                                // currentRound is raised on the local event object
                                                                // before save is called, so the saved event carries
                                                                // the new round number.
                                                                PairingsContent.currentEvent.currentRound = PairingsContent.currentEvent.currentRound + 1;

                                                                PairingsContent.currentEvent.save(new BCPStringCallback<String>() {
                                                                    @Override
                                                                    public void done(String s, Exception e) {
                                                                        progress.dismiss();

                                                                        // When the save callback returns, the display moves
                                                                        // to the new currentRound and the label is
                                                                        // refreshed. The user is then asked about a
                                                                        // notification and a timer.
                                                                        PairingsContent.changeRound(PairingsContent.currentEvent.currentRound);
                                                                        roundText.setText("Round #" + Integer.toString(PairingsContent.getRoundNo()));

                                                                        askForNotifyAndTimer();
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

                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        Toast toast = Toast.makeText(getActivity(), "All pairings must be scored before you can advance to the next round.", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching throw, so this fragment can
        // only be placed in activities that implement OnListFragmentInteractionListener.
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
        // Cleared on detach. The pause and resume callbacks check for null before showing a toast.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPPairingListModel item, boolean country);
    }
}
