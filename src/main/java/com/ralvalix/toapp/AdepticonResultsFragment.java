/*
 * Shows a dialog for entering one team pairing's result under a scoring scheme of game points plus
 * three yes-or-no bonuses named Warlord, First Blood and Linebreaker. onCreateView takes the
 * Pairing that a caller left as a sticky EventBus event. It fills the two team names, each side's
 * game points and the three checkboxes per side from the games already stored on it, then wires
 * the submit button. Submitting turns the checkboxes into 0/1 soft-score maps, parses both point
 * fields, and hands both sides to Pairing.saveTeamAsync limited to the gamePoints and softScores
 * keys. The hosting activity has to implement OnFragmentInteractionListener or attaching fails.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class AdepticonResultsFragment extends DialogFragment {
    /**
     * Pairing being scored; set once in onCreateView and read again by the submit handler and its
     * save callback.
     */
    public Pairing p;
    public TextView team1Label;
    public TextView team2Label;
    /**
     * Hold the typed game points; on submit each must parse as an int or nothing is saved.
     */
    public EditText team1GamePoints;
    public EditText team2GamePoints;

    /**
     * Each checkbox pair maps to one soft-score key, Warlord, Linebreaker or First Blood; a
     * checked box is sent as 1 and an unchecked one as 0.
     */
    public CheckBox team1SlayTheWarlord;
    public CheckBox team2SlayTheWarlord;

    public CheckBox team1Linebreaker;
    public CheckBox team2Linebreaker;

    public CheckBox team1FirstBlood;
    public CheckBox team2FirstBlood;

    public Button submitButton;
    public Button optionsButton;

    /**
     * Set to the attaching context in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached.
     */
    public OnFragmentInteractionListener mListener;

    public AdepticonResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets no Bundle; the pairing to score reaches the dialog only through
     * the sticky EventBus event read in onCreateView.
     */
    public static AdepticonResultsFragment newInstance() {
        AdepticonResultsFragment fragment = new AdepticonResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_adepticon_results, container, false);

        // Removing the sticky event both reads and consumes it, so the caller must post the
        // Pairing as sticky before the dialog is shown, and a later rebuild of this view finds
        // nothing unless it is posted again.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        // With no pairing there is nothing to score, so the dialog closes at once and the inflated
        // view comes back with no fields or listeners wired.
        if (p == null) {
            dismiss();
            return view;
        }


        // The layout must supply every one of these ids; the setText and setChecked calls below
        // assume each lookup found its view.
        team1Label = (TextView) view.findViewById(R.id.team1Label);
        team2Label = (TextView) view.findViewById(R.id.team2Label);


        team1GamePoints = (EditText) view.findViewById(R.id.team1GamePoints);
        team2GamePoints = (EditText) view.findViewById(R.id.team2GamePoints);

        team1SlayTheWarlord = (CheckBox) view.findViewById(R.id.team1SlayTheWarlord);
        team2SlayTheWarlord = (CheckBox) view.findViewById(R.id.team2SlayTheWarlord);

        team1Linebreaker = (CheckBox) view.findViewById(R.id.team1Linebreaker);
        team2Linebreaker = (CheckBox) view.findViewById(R.id.team2Linebreaker);

        team1FirstBlood = (CheckBox) view.findViewById(R.id.team1FirstBlood);
        team2FirstBlood = (CheckBox) view.findViewById(R.id.team2FirstBlood);

        submitButton = (Button) view.findViewById(R.id.submitButton);
        optionsButton = (Button) view.findViewById(R.id.optionsButton);

        // A side without a team shows a dashed placeholder instead of a name.
        if (p.teamPlayer1 != null) {
            team1Label.setText(p.teamPlayer1.name);
        } else {
            team1Label.setText("-------");
        }

        if (p.teamPlayer2 != null) {
            team2Label.setText(p.teamPlayer2.name);
        } else {
            team2Label.setText("-------");
        }

        // Prefill only when a game is already stored for that side; otherwise the fields keep
        // their layout defaults.
        if (p.player1Game != null) {
            team1GamePoints.setText(String.valueOf(p.player1Game.gamePoints));
            if (p.player1Game.softScores != null) {
                if (p.player1Game.softScores.containsKey("Warlord")) {
                    try {
                        // The stored value is cast to Integer and compared with 0, so only a
                        // positive number ticks the box; 0 or a negative value leaves the box as
                        // it was.
                        if ((Integer) p.player1Game.softScores.get("Warlord") > 0) {
                            team1SlayTheWarlord.setChecked(true);
                        }
                    } catch (Exception e) {
                        // A non-Integer value throws ClassCastException and a null value throws on
                        // unboxing; either one leaves the box unchecked.
                        team1SlayTheWarlord.setChecked(false);
                    }
                } else {
                    // A missing key also counts as not earned.
                    team1SlayTheWarlord.setChecked(false);
                }
                if (p.player1Game.softScores.containsKey("First Blood")) {
                    try {
                        if ((Integer) p.player1Game.softScores.get("First Blood") > 0) {
                            team1FirstBlood.setChecked(true);
                        }
                    } catch (Exception e) {
                        team1FirstBlood.setChecked(false);
                    }
                } else {
                    team1FirstBlood.setChecked(false);
                }
                if (p.player1Game.softScores.containsKey("Linebreaker")) {
                    try {
                        if ((Integer) p.player1Game.softScores.get("Linebreaker") > 0) {
                            team1Linebreaker.setChecked(true);
                        }
                    } catch (Exception e) {
                        team1Linebreaker.setChecked(false);
                    }
                } else {
                    team1Linebreaker.setChecked(false);
                }
            }
        }
        // Same prefill as for team 1, reading player2Game into the team 2 fields.
        if (p.player2Game != null) {
            team2GamePoints.setText(String.valueOf(p.player2Game.gamePoints));
            if (p.player2Game.softScores != null) {
                if (p.player2Game.softScores.containsKey("Warlord")) {
                    try {
                        if ((Integer) p.player2Game.softScores.get("Warlord") > 0) {
                            team2SlayTheWarlord.setChecked(true);
                        }
                    } catch (Exception e) {
                        team2SlayTheWarlord.setChecked(false);
                    }
                } else {
                    team2SlayTheWarlord.setChecked(false);
                }
                if (p.player2Game.softScores.containsKey("First Blood")) {
                    try {
                        if ((Integer) p.player2Game.softScores.get("First Blood") > 0) {
                            team2FirstBlood.setChecked(true);
                        }
                    } catch (Exception e) {
                        team2FirstBlood.setChecked(false);
                    }
                } else {
                    team2FirstBlood.setChecked(false);
                }
                if (p.player2Game.softScores.containsKey("Linebreaker")) {
                    try {
                        if ((Integer) p.player2Game.softScores.get("Linebreaker") > 0) {
                            team2Linebreaker.setChecked(true);
                        }
                    } catch (Exception e) {
                        team2Linebreaker.setChecked(false);
                    }
                } else {
                    team2Linebreaker.setChecked(false);
                }
            }

        }

        // Each click builds fresh maps from the widgets' current state, so what is sent is what is
        // shown at that moment, prefilled or edited.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every key is always written with 1 or 0, so each side's soft-score map carries
                // all three entries on every save.
                HashMap<String, Integer> team1SoftScores = new HashMap<>();
                HashMap<String, Integer> team2SoftScores = new HashMap<>();
                // The null checks let the map fill with 0 should a checkbox be absent from the
                // layout.
                if (team1SlayTheWarlord != null && team1SlayTheWarlord.isChecked()) {
                    team1SoftScores.put("Warlord", 1);
                } else {
                    team1SoftScores.put("Warlord", 0);
                }
                if (team2SlayTheWarlord != null && team2SlayTheWarlord.isChecked()) {
                    team2SoftScores.put("Warlord", 1);
                } else {
                    team2SoftScores.put("Warlord", 0);
                }

                if (team1FirstBlood != null && team1FirstBlood.isChecked()) {
                    team1SoftScores.put("First Blood", 1);
                } else {
                    team1SoftScores.put("First Blood", 0);
                }
                if (team2FirstBlood != null && team2FirstBlood.isChecked()) {
                    team2SoftScores.put("First Blood", 1);
                } else {
                    team2SoftScores.put("First Blood", 0);
                }

                if (team1Linebreaker != null && team1Linebreaker.isChecked()) {
                    team1SoftScores.put("Linebreaker", 1);
                } else {
                    team1SoftScores.put("Linebreaker", 0);
                }
                if (team2Linebreaker != null && team2Linebreaker.isChecked()) {
                    team2SoftScores.put("Linebreaker", 1);
                } else {
                    team2SoftScores.put("Linebreaker", 0);
                }

                // Game points are sent exactly as typed. No range is applied here; an empty or
                // non-numeric field is refused.
                int team1Game;
                int team2Game;
                // Both fields are parsed before anything is sent; if team 1 fails, team 2 is not
                // parsed, and either failure shows a toast and returns with the dialog still open.
                try {
                    team1Game = Integer.parseInt(team1GamePoints.getText().toString());
                    team2Game = Integer.parseInt(team2GamePoints.getText().toString());
                } catch (NumberFormatException ex) {
                    Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Names the fields saveTeamAsync is given along with the two data maps; both maps
                // carry exactly these two keys.
                ArrayList<String> keysToUse = new ArrayList<>();
                keysToUse.add("gamePoints");
                keysToUse.add("softScores");

                // Each side's map pairs its parsed game points with its 0/1 soft-score map, for
                // example gamePoints 12 with softScores Warlord 1, First Blood 0, Linebreaker 1.
                HashMap<String, Object> p1Data = new HashMap<>();
                p1Data.put("gamePoints", team1Game);
                p1Data.put("softScores", team1SoftScores);

                HashMap<String, Object> p2Data = new HashMap<>();
                p2Data.put("gamePoints", team2Game);
                p2Data.put("softScores", team2SoftScores);

                // On success, the pairing list for the event's current round replaces flContent
                // and the dialog closes. On failure the dialog stays open and shows the error, so
                // the scores can be submitted again. A screen left meanwhile shows neither.
                p.saveTeamAsync(p1Data, p2Data, keysToUse, getContext(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (getActivity() == null) return;
                        if (e == null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                            // Rebuilds the pairing list for the pairing's event and its current
                            // round, which is passed as a string.
                            PairingFragment pairings = PairingFragment.newInstance(1, p.event.eventId, String.valueOf(p.event.currentRound));
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, pairings).commit();
                            dismiss();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

        });

        return view;
    }

    /**
     * Forwards a Uri to the hosting activity and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the listener interface throws, so every
        // host activity must implement it.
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
        // Dropping the reference keeps the fragment from holding on to the activity after
        // detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
