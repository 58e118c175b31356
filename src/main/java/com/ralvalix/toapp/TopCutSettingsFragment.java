/*
 * Shows a dialog where the top cut for one event is configured by minimum wins, by player count,
 * or both, and then generated. The event id arrives through newInstance's arguments and is read in
 * onCreate. When the button is pressed, the enabled values are validated and collected into a map,
 * and the event is loaded to get its object id. AmazonUtil.makeTopCut is then called with that
 * map, and the event is loaded again so pairings for its current round are fetched into
 * SeatedPairingContent or PairingsContent. One progress dialog is shown throughout this chain and
 * dismissed in every outcome; the fragment closes itself only on full success.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

public class TopCutSettingsFragment extends DialogFragment {
    /**
     * Key used by newInstance to store the event id and by onCreate to read it back.
     */
    private static final String ARG_PARAM1 = "eventId";

    /**
     * Stays null when the fragment has no arguments, and is then passed as is to both event loads.
     */
    private String eventId;

    public Button topCutButton;
    public EditText txtNumberOfWins, txtPlayerCount;
    public TextView txtNumberOfWinsLabel, txtPlayerCountLabel;
    public Switch switchNumberWins, switchPlayerCount;
    /**
     * Created anew on each button press and shared by the nested callbacks, each of which
     * dismisses it on its exit path.
     */
    private ProgressDialog progress;

    public TopCutSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the id as an argument bundle rather than a constructor parameter lets Android
     * restore it when it recreates the fragment through the empty constructor.
     */
    public static TopCutSettingsFragment newInstance(String eventId) {
        TopCutSettingsFragment fragment = new TopCutSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top_cut_settings, container, false);

        switchNumberWins = v.findViewById(R.id.switchNumberWins);
        switchPlayerCount = v.findViewById(R.id.switchPlayerCount);
        txtNumberOfWinsLabel = v.findViewById(R.id.txtNumberOfWinsLabel);
        // Each input and its label start hidden and appear only while its switch is on.
        txtNumberOfWinsLabel.setVisibility(View.GONE);
        txtNumberOfWins = v.findViewById(R.id.txtNumberOfWins);
        txtNumberOfWins.setVisibility(View.GONE);
        txtPlayerCountLabel = v.findViewById(R.id.txtPlayerCountLabel);
        txtPlayerCountLabel.setVisibility(View.GONE);
        txtPlayerCount = v.findViewById(R.id.txtPlayerCount);
        txtPlayerCount.setVisibility(View.GONE);
        topCutButton = v.findViewById(R.id.topCutButton);

        // Turning a switch off only hides the field and keeps its text; the button reads a field
        // only while its switch is checked.
        switchNumberWins.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtNumberOfWinsLabel.setVisibility(View.VISIBLE);
                    txtNumberOfWins.setVisibility(View.VISIBLE);
                } else {
                    txtNumberOfWinsLabel.setVisibility(View.GONE);
                    txtNumberOfWins.setVisibility(View.GONE);
                }
            }
        });

        switchPlayerCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtPlayerCountLabel.setVisibility(View.VISIBLE);
                    txtPlayerCount.setVisibility(View.VISIBLE);
                } else {
                    txtPlayerCountLabel.setVisibility(View.GONE);
                    txtPlayerCount.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the player count field opens a picker of powers of two from 2 to 64 and writes
        // the choice into it.
        txtPlayerCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Title");
                CharSequence[] options = {"2", "4", "8", "16", "32", "64"};
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry, so each case writes
                        // options[which]; for example index 3 sets the text to 16. A new entry in
                        // options needs a matching case here, or tapping it changes nothing.
                        switch (which) {
                            case 0: {
                                txtPlayerCount.setText("2");
                                break;
                            }
                            case 1: {
                                txtPlayerCount.setText("4");
                                break;
                            }
                            case 2: {
                                txtPlayerCount.setText("8");
                                break;
                            }
                            case 3: {
                                txtPlayerCount.setText("16");
                                break;
                            }
                            case 4: {
                                txtPlayerCount.setText("32");
                                break;
                            }
                            case 5: {
                                txtPlayerCount.setText("64");
                                break;
                            }
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        topCutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked, and only for fields whose switch is on; a failed
                // check returns before the progress dialog or any network call.
                if (switchNumberWins.isChecked() && "".equals(txtNumberOfWins.getText().toString())) {
                    Toast.makeText(getActivity(), "You must enter a value for wins cut.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (switchPlayerCount.isChecked() && "".equals(txtPlayerCount.getText().toString())) {
                    Toast.makeText(getActivity(), "You must enter a number of players for player cut.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Holds only the criteria that are switched on: wins on with 3 and player count
                // off gives {scoreCut=3}, and both off sends an empty map.
                final HashMap<String, Object> cutOptions = new HashMap<>();

                if (switchNumberWins.isChecked()) {
                    int scoreCut = Integer.valueOf(txtNumberOfWins.getText().toString());
                    cutOptions.put("scoreCut", scoreCut);
                }
                if (switchPlayerCount.isChecked()) {
                    int playerCut = Integer.valueOf(txtPlayerCount.getText().toString());
                    cutOptions.put("playerCount", playerCut);
                }

                // Not cancelable, so it cannot be dismissed by back or outside taps while the
                // requests run.
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Working");
                progress.setMessage("Generating top cut...");
                progress.setCancelable(false);
                progress.show();

                // This first load supplies the event's object id passed to makeTopCut.
                FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
                    @Override
                    public void done(final FullEvent event, Exception e) {
                        // A missing event is treated like an error, since event.parseSelf is
                        // needed next.
                        if (e != null || event == null) {
                            // Dialog and toast work is wrapped in runOnUiThread so it runs on the
                            // main thread whichever thread delivers the callback.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    Toast.makeText(getActivity(), "An error occured while generating top cut.", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        AmazonUtil.makeTopCut(getContext(), event.parseSelf.getObjectId(), cutOptions, new BCPStringCallback<String>() {
                            @Override
                            public void done(String object, Exception cloudError) {
                                if (cloudError == null) {
                                    // Reload the event so pairings for the new round can be shown
                                    FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
                                        @Override
                                        public void done(final FullEvent event, Exception e) {
                                            // Progress is dismissed before the error check so it
                                            // closes on both outcomes.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    if (e != null || event == null) {
                                                        Toast.makeText(getActivity(), "An error occured while loading the event.", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    // boardGameEvent selects which pairings store is
                                                    // filled; both are given event.currentRound from the
                                                    // reloaded event.
                                                    if (event.boardGameEvent) {
                                                        SeatedPairingContent.loadFirebasePairings(event.currentRound);
                                                    } else {
                                                        PairingsContent.loadFirebasePairings(event.currentRound);
                                                    }
                                                    // Reached only on full success; on any error the
                                                    // dialog stays open with its inputs so the user can
                                                    // press the button again.
                                                    dismiss();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.dismiss();
                                            Toast.makeText(getActivity(), "An error occured while generating top cut.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });

        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
