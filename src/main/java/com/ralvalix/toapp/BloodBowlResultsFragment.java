/*
 * Shows a dialog for entering Blood Bowl results for one pairing: touchdowns, casualties and fouls
 * for each side. It turns them into game points and a win, tie or loss code, then saves them.
 * onCreateView takes the pairing and a submit-visibility flag from EventBus sticky events. It
 * labels each side by team name or player name and prefills any stored games. The submit listener
 * checks and parses the six fields, scores them, and builds one report map per side. It passes
 * both maps to saveTeamResults or saveResults, chosen by teamScoring, and dismisses only when the
 * callback reports no error.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * A {@link Fragment} subclass.
 */
public class BloodBowlResultsFragment extends ScoreFragment {

    public static BloodBowlResultsFragment newInstance() {
        return new BloodBowlResultsFragment();
    }

    /**
     * The flag chooses team names for the labels and saveTeamResults instead of saveResults on
     * submit.
     */
    public static BloodBowlResultsFragment newInstance(boolean isTeamReport) {
        BloodBowlResultsFragment frag = new BloodBowlResultsFragment();
        frag.teamScoring = isTeamReport;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_bloodbowl_results, container, false);
        // Removing the sticky Pairing consumes it, so each posted pairing feeds one view creation.
        // With none posted, dismiss() is called and the bare layout is returned without labels,
        // prefill or a submit listener.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (p == null) {
            dismiss();
            return v;
        }
        // A sticky Boolean posted beside the pairing controls whether the submit button is shown
        // below.
        Boolean showButton = EventBus.getDefault().removeStickyEvent(Boolean.class);

        TextView playerOneScoreLabel = v.findViewById(R.id.playerOneLabel);
        TextView playerTwoScoreLabel = v.findViewById(R.id.playerTwoLabel);

        // A missing side, in either mode, is labelled with the dashed placeholder instead of a
        // name.
        if (teamScoring) {

            if (p.teamPlayer1 != null) {
                playerOneScoreLabel.setText(p.teamPlayer1.name + " Score:");
            } else {
                playerOneScoreLabel.setText("----- Score:");
            }
            if (p.teamPlayer2 != null) {
                playerTwoScoreLabel.setText(p.teamPlayer2.name + " Score:");
            } else {
                playerTwoScoreLabel.setText("----- Score:");
            }
        } else {
            if (p.player1 != null) {
                playerOneScoreLabel.setText(p.player1.getFullName() + " Score:");
            } else {
                playerOneScoreLabel.setText("----- Score:");
            }
            if (p.player2 != null) {
                playerTwoScoreLabel.setText(p.player2.getFullName() + " Score:");
            } else {
                playerTwoScoreLabel.setText("----- Score:");
            }
        }

        final TextView playerOneTDs = v.findViewById(R.id.player1Touchdowns);
        final TextView playerTwoTDs = v.findViewById(R.id.player2Touchdowns);
        final TextView playerOneCasualties = v.findViewById(R.id.player1Casualties);
        final TextView playerTwoCasualties = v.findViewById(R.id.player2Casualties);
        final TextView playerOneFouls = v.findViewById(R.id.player1Fouls);
        final TextView playerTwoFouls = v.findViewById(R.id.player2Fouls);
        Button submit = (Button) v.findViewById(R.id.genericResultsSubmitButton);

        if (!showButton) {
            submit.setVisibility(View.GONE);
        } else {
            submit.setVisibility(View.VISIBLE);
        }

        // Prefills only the sides that already have a stored game, so a fresh pairing starts with
        // empty fields.
        if (p.player1Game != null) {
            playerOneTDs.setText(String.valueOf(p.player1Game.bloodBowlTouchDowns));
            playerOneCasualties.setText(String.valueOf(p.player1Game.bloodBowlCasualties));
            playerOneFouls.setText(String.valueOf(p.player1Game.bloodBowlFouls));
        }

        if (p.player2Game != null) {
            playerTwoTDs.setText(String.valueOf(p.player2Game.bloodBowlTouchDowns));
            playerTwoCasualties.setText(String.valueOf(p.player2Game.bloodBowlCasualties));
            playerTwoFouls.setText(String.valueOf(p.player2Game.bloodBowlFouls));
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finds the inputs from the button's grandparent view, so the layout must keep the
                // button exactly two levels below a view that contains all six fields.
                View parentView = (View) v.getParent().getParent();
                final TextView playerOneGoals = (TextView) parentView.findViewById(R.id.player1Touchdowns);
                final TextView playerTwoGoals = (TextView) parentView.findViewById(R.id.player2Touchdowns);
                final TextView playerOneSaves = (TextView) parentView.findViewById(R.id.player1Casualties);
                final TextView playerTwoSaves = (TextView) parentView.findViewById(R.id.player2Casualties);
                final TextView playerOneShots = (TextView) parentView.findViewById(R.id.player1Fouls);
                final TextView playerTwoShots = (TextView) parentView.findViewById(R.id.player2Fouls);

                // Any blank field stops submission before parsing, so no partial report is ever
                // built.
                if (playerOneGoals.getText().toString().equals("") || playerTwoGoals.getText().toString().equals("") ||
                        playerOneSaves.getText().toString().equals("") || playerTwoSaves.getText().toString().equals("") ||
                        playerOneShots.getText().toString().equals("") || playerTwoShots.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // Non-numeric or out-of-int-range text makes parseInt throw, which the catch below
                // reports as invalid scores.
                try {
                    int gamePoints1, gamePoints2;
                    int playerOneFinalScore = Integer.parseInt(playerOneGoals.getText().toString());
                    int playerTwoFinalScore = Integer.parseInt(playerTwoGoals.getText().toString());
                    int playerOneCasualtiesAmt = Integer.parseInt(playerOneSaves.getText().toString());
                    int playerTwoCasualtiesAmt = Integer.parseInt(playerTwoSaves.getText().toString());
                    int playerOneFoulsAmt = Integer.parseInt(playerOneShots.getText().toString());
                    int playerTwoFoulsAmt = Integer.parseInt(playerTwoShots.getText().toString());
                    int outcome1, outcome2;

                    // Touchdowns alone decide the result; a tie gives both sides 30 points and
                    // outcome 1, while otherwise both start at 0 for the branches below.
                    if (playerOneFinalScore == playerTwoFinalScore) {
                        gamePoints1 = 30;
                        gamePoints2 = 30;
                        outcome1 = 1;
                        outcome2 = 1;
                    } else {
                        gamePoints1 = gamePoints2 = 0;
                        outcome1 = outcome2 = 0;
                    }

                    // Side one wins: 60 points plus a margin bonus. A one-touchdown margin gives
                    // the loser 5, two gives the winner 5, and more than two gives the winner 10.
                    // The loser always gets 10, and a scoreless loser adds 10 to the winner. For
                    // example, 2-0 gives 60+5+10=75 against 10, and 1-0 gives 70 against 15.
                    if (playerOneFinalScore > playerTwoFinalScore) {
                        gamePoints1 += 60;
                        int MoV = playerOneFinalScore - playerTwoFinalScore;
                        if (MoV == 1) {
                            gamePoints2 += 5;
                        } else if (MoV == 2) {
                            gamePoints1 += 5;
                        } else if (MoV > 2) {
                            gamePoints1 += 10;
                        }
                        outcome1 = 2;
                        outcome2 = 0;
                        gamePoints2 += 10;

                        // Shutout bonus for the winner
                        if (playerTwoFinalScore == 0) {
                            gamePoints1 += 10;
                        }
                    }

                    // Mirror of the branch above for side two winning, with outcome 2 meaning win
                    // and 0 loss.
                    if (playerTwoFinalScore > playerOneFinalScore) {
                        gamePoints2 += 60;
                        int MoV = playerTwoFinalScore - playerOneFinalScore;
                        if (MoV == 1) {
                            gamePoints1 += 5;
                        } else if (MoV == 2) {
                            gamePoints2 += 5;
                        } else if (MoV > 2) {
                            gamePoints2 += 10;
                        }
                        outcome2 = 2;
                        outcome1 = 0;
                        gamePoints1 += 10;

                        // Shutout bonus for the winner
                        if (playerOneFinalScore == 0) {
                            gamePoints2 += 10;
                        }
                    }

                    HashMap<String,Integer> player1Report = new HashMap<String, Integer>();
                    HashMap<String,Integer> player2Report = new HashMap<String, Integer>();

                    player1Report.put("bloodBowlTouchDowns", playerOneFinalScore);
                    player2Report.put("bloodBowlTouchDowns", playerTwoFinalScore);
                    player1Report.put("bloodBowlCasualties", playerOneCasualtiesAmt);
                    player2Report.put("bloodBowlCasualties", playerTwoCasualtiesAmt);
                    player1Report.put("bloodBowlFouls", playerOneFoulsAmt);
                    player2Report.put("bloodBowlFouls", playerTwoFoulsAmt);
                    player1Report.put("gamePoints", gamePoints1);
                    player2Report.put("gamePoints", gamePoints2);
                    player1Report.put("gameResult", outcome1);
                    player2Report.put("gameResult", outcome2);
                    // The margin is signed per side, so a 3-1 result stores +2 for side one and -2
                    // for side two.
                    player1Report.put("marginOfVictory", playerOneFinalScore - playerTwoFinalScore);
                    player2Report.put("marginOfVictory", playerTwoFinalScore - playerOneFinalScore);

                    // Either save path shows the same confirmation and closes the fragment once
                    // its callback runs without an error.
                    if (teamScoring) {
                        saveTeamResults(player1Report, player2Report, new BCPStringCallback<String>() {
                            @Override
                            public void done(String result, Exception e) {
                                // On error the dialog stays open with its fields intact, so the
                                // user can submit again.
                                if (e != null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "The scores could not be submitted.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT);
                                toast.show();
                                dismiss();
                            }
                        });
                    } else {
                        saveResults(player1Report, player2Report, new BCPStringCallback<String>() {
                            @Override
                            public void done(String result, Exception e) {
                                if (e != null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "The scores could not be submitted.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT);
                                toast.show();
                                dismiss();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Catches parse failures as well as anything the save calls throw before
                    // returning.
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        return v;
    }

    /**
     * Forwards the URI to the host only while attached, since mListener exists only between
     * onAttach and onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws.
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
        // Cleared so onButtonPressed does nothing after the fragment leaves its activity.
        mListener = null;
    }
}
