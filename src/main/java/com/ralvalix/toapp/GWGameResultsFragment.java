/*
 * Shows a result dialog whose pairing and submit permission are consumed once from EventBus sticky
 * events. If there is no pairing, the dialog dismisses itself at once. Otherwise it labels both
 * sides, prefills the existing gamePoints, and recomputes the displayed winner after every edit.
 * Submit turns the two scores into gamePoints, gameResult and marginOfVictory maps and passes them
 * to the inherited saveResults, or to saveTeamResults in team mode. The fields p, teamScoring,
 * progress and mListener come from ScoreFragment.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Result dialog for Warhammer 40k and Age of Sigmar games: each player's victory points; the
 * higher score wins (2), equal scores draw (1 each). The pairing and whether it may be submitted
 * arrive as sticky Pairing and Boolean events.
 */
public class GWGameResultsFragment extends ScoreFragment {

    /**
     * These views are assigned in onCreateView and stay null when no pairing arrived.
     */
    private TextView player1Label;
    private TextView player2Label;
    private EditText player1ScoreText;
    private EditText player2ScoreText;
    private TextView resultText;
    private Button submitButton;

    public GWGameResultsFragment() {
        // Required empty public constructor
    }

    /**
     * With isTeamScoring true the labels show the team players and saving goes through
     * saveTeamResults.
     */
    public static GWGameResultsFragment newInstance(boolean isTeamScoring) {
        GWGameResultsFragment fragment = new GWGameResultsFragment();
        // teamScoring is set on the instance rather than in the arguments bundle, so a fragment
        // recreated by the framework does not carry this value over.
        fragment.teamScoring = isTeamScoring;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gwgame_results, container, false);

        // Removing the sticky events consumes them, so a later dialog never picks up this pairing
        // or flag again.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        Boolean canSubmit = EventBus.getDefault().removeStickyEvent(Boolean.class);
        // With no pairing, the method returns before any view is wired, which leaves the watchers
        // and the submit listener unset.
        if (p == null) {
            dismiss();
            return view;
        }

        player1Label = (TextView) view.findViewById(R.id.playerOneLabel);
        player2Label = (TextView) view.findViewById(R.id.playerTwoLabel);
        // Team mode labels the team players and individual mode labels the players; a missing side
        // shows "-----".
        if (teamScoring) {
            player1Label.setText(p.teamPlayer1 != null ? p.teamPlayer1.name : "-----");
            player2Label.setText(p.teamPlayer2 != null ? p.teamPlayer2.name : "-----");
        } else {
            player1Label.setText(p.player1 != null ? p.player1.getFullName() : "-----");
            player2Label.setText(p.player2 != null ? p.player2.getFullName() : "-----");
        }

        player1ScoreText = (EditText) view.findViewById(R.id.player1ScoreValue);
        player2ScoreText = (EditText) view.findViewById(R.id.player2ScoreValue);
        resultText = (TextView) view.findViewById(R.id.gameResultText);
        // A side without an existing game keeps an empty field, and the first showResult then
        // leaves the result line blank.
        if (p.player1Game != null) {
            player1ScoreText.setText(Integer.toString(p.player1Game.gamePoints));
        }
        if (p.player2Game != null) {
            player2ScoreText.setText(Integer.toString(p.player2Game.gamePoints));
        }
        // Each edit to either score re-runs showResult.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { showResult(); }
        };
        player1ScoreText.addTextChangedListener(watcher);
        player2ScoreText.addTextChangedListener(watcher);
        // This first call shows the outcome of any prefilled scores before the user edits.
        showResult();

        submitButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);
        // The button is hidden only when the flag is explicitly false; if no Boolean event was
        // posted, canSubmit is null and the button stays visible.
        submitButton.setVisibility(canSubmit != null && !canSubmit ? View.GONE : View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return view;
    }

    /**
     * Game result of the first score against the second: 2 win, 1 draw, 0 loss.
     */
    private static int resultFor(int score, int otherScore) {
        // For example, 12 against 8 gives 2, 8 against 12 gives 0, and 10 against 10 gives 1.
        return score > otherScore ? 2 : (score == otherScore ? 1 : 0);
    }

    private void showResult() {
        // An empty or non-numeric field throws NumberFormatException, and the catch below clears
        // the result line.
        try {
            int score1 = Integer.parseInt(player1ScoreText.getText().toString());
            int score2 = Integer.parseInt(player2ScoreText.getText().toString());
            int result1 = resultFor(score1, score2);
            if (result1 == 1) {
                resultText.setText("Result: Draw");
            } else {
                // A result of 0 means player 2 scored higher. The winner's name comes from the
                // label, so in team mode the team player's name is shown.
                resultText.setText("Result: " + (result1 == 2 ? player1Label : player2Label).getText() + " wins");
            }
        } catch (NumberFormatException e) {
            resultText.setText("");
        }
    }

    private void submit() {
        int score1;
        int score2;
        try {
            // Both fields must parse; an empty field stops the submit with a toast.
            score1 = Integer.parseInt(player1ScoreText.getText().toString());
            score2 = Integer.parseInt(player2ScoreText.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The keys match Game's field names. For example, 15 against 9 gives player 1 points 15,
        // result 2 and margin 6, and player 2 points 9, result 0 and margin -6.
        HashMap<String, Object> player1Results = new HashMap<String, Object>();
        HashMap<String, Object> player2Results = new HashMap<String, Object>();
        player1Results.put("gamePoints", score1);
        player2Results.put("gamePoints", score2);
        player1Results.put("gameResult", resultFor(score1, score2));
        player2Results.put("gameResult", resultFor(score2, score1));
        player1Results.put("marginOfVictory", score1 - score2);
        player2Results.put("marginOfVictory", score2 - score1);

        // Disabling the button blocks a second submit while the save is running; it is re-enabled
        // only on error.
        submitButton.setEnabled(false);
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        progress.show();
        BCPStringCallback<String> done = new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                // The progress dialog is closed first so it never stays up. If the fragment has
                // lost its activity, the toasts and dismiss are skipped.
                progress.dismiss();
                if (getActivity() == null) {
                    return;
                }
                if (e == null) {
                    Toast.makeText(getActivity(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    submitButton.setEnabled(true);
                    Toast.makeText(getActivity(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Both paths receive the same maps and callback; only the save method differs.
        if (teamScoring) {
            saveTeamResults(player1Results, player2Results, done);
        } else {
            saveResults(player1Results, player2Results, done);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the listener fails right away at attach time.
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
        mListener = null;
    }
}
