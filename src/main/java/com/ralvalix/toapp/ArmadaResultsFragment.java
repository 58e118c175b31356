/*
 * Shows a dialog for entering each side's destroyed points in an Armada game and turns the two
 * totals into game points, win/loss results and a capped margin of victory. onCreateView consumes
 * the sticky Pairing and Boolean that a caller posted on EventBus. It labels both sides by team or
 * player name depending on teamScoring, prefills stored WHArmyPoints, and shows the submit button
 * only when that Boolean is true. On submit both totals are parsed and a tie asks which side won.
 * calculateResults then builds one map per side and saves it through the inherited team or
 * single-player save method, closing the dialog on success.
 */
package com.ralvalix.toapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ArmadaResultsFragment extends ScoreFragment {

    public ArmadaResultsFragment() {
    }

    public static ArmadaResultsFragment newInstance() {
        return new ArmadaResultsFragment();
    }

    /**
     * teamScoring switches both the names shown and which save method calculateResults uses.
     */
    public static ArmadaResultsFragment newInstance(boolean teams) {
        ArmadaResultsFragment fragment = new ArmadaResultsFragment();
        fragment.teamScoring = teams;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_armada_results, container, false);

        // Consumes the sticky Pairing; with none the dialog closes and returns an unwired view.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (p == null) {
            dismiss();
            return view;
        }
        // A second sticky event, a Boolean, is consumed here and decides whether the submit button
        // is shown, so the caller posts it along with the Pairing.
        final Boolean adminUser = EventBus.getDefault().removeStickyEvent(Boolean.class);

        TextView player1ScoreLabel = (TextView) view.findViewById(R.id.player1ScoreLabel);
        TextView player2ScoreLabel = (TextView) view.findViewById(R.id.player2ScoreLabel);

        // In team mode the labels use team names, otherwise the players' full names; a missing
        // side shows dashes.
        if (teamScoring) {

            if (p.teamPlayer1 != null) {
                player1ScoreLabel.setText(p.teamPlayer1.name + " Points Destroyed:");
            } else {
                player1ScoreLabel.setText("----- Points Destroyed:");
            }

            if (p.teamPlayer2 != null) {
                player2ScoreLabel.setText(p.teamPlayer2.name + " Points Destroyed:");
            } else {
                player2ScoreLabel.setText("----- Points Destroyed:");
            }

        } else {
            if (p.player1 != null) {
                player1ScoreLabel.setText(p.player1.getFullName() + " Points Destroyed:");
            } else {
                player1ScoreLabel.setText("----- Points Destroyed:");
            }

            if (p.player2 != null) {
                player2ScoreLabel.setText(p.player2.getFullName() + " Points Destroyed:");
            } else {
                player2ScoreLabel.setText("----- Points Destroyed:");
            }
        }

        final TextView player1ScoreValue = (TextView) view.findViewById(R.id.player1ScoreValue);

        final TextView player2ScoreValue = (TextView) view.findViewById(R.id.player2ScoreValue);

        Button submitButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);
        // Without admin rights the prefilled scores are still shown, but the submit button is
        // hidden.
        if (!adminUser) {
            submitButton.setVisibility(View.INVISIBLE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
        }


        // Prefill from games already stored, so an edit starts from the saved totals.
        if (p.player1Game != null) {
            player1ScoreValue.setText(Integer.toString(p.player1Game.WHArmyPoints));
        }

        if (p.player2Game != null) {
            player2ScoreValue.setText(Integer.toString(p.player2Game.WHArmyPoints));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Looks the score fields up again through the button's grandparent, so the button
                // and both fields have to stay under that same ancestor in the layout.
                View parent = (View) v.getParent().getParent();
                final TextView player1ScoreValue = (TextView) parent.findViewById(R.id.player1ScoreValue);

                final TextView player2ScoreValue = (TextView) parent.findViewById(R.id.player2ScoreValue);

                // Both fields must be non-empty before parsing; an empty one gets its own message.
                if (!player1ScoreValue.getText().toString().equals("") && !player2ScoreValue.getText().toString().equals("")) {

                    try {
                        int p1Score = Integer.parseInt(player1ScoreValue.getText().toString());
                        int p2Score = Integer.parseInt(player2ScoreValue.getText().toString());

                        // Equal totals leave no margin to decide the winner, so the user picks
                        // one; for example 150 to 150 opens the chooser.
                        if(p1Score == p2Score) {
                            String p1Name;
                            String p2Name;

                            if(teamScoring) {
                                p1Name = p.teamPlayer1 != null? p.teamPlayer1.name:"-----";
                                p2Name = p.teamPlayer2 != null? p.teamPlayer2.name:"-----";
                            } else {
                                p1Name = p.player1 != null?p.player1.getFullName():"-----";
                                p2Name = p.player2 != null?p.player2.getFullName():"-----";
                            }


                            // Item 0 is side 1 and item 1 is side 2, matching the check on item
                            // below.
                            final CharSequence[] items = {p1Name,p2Name};

                            // mListener holds the attached context, so the cast gives the host
                            // activity to build the dialog on.
                            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) mListener);
                            builder.setTitle("Which player won?");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    boolean p1Won = true;
                                    if(item == 1) {
                                        p1Won = false;
                                    }
                                    calculateResults(teamScoring, p1Score,p2Score,p1Won);
                                }
                            });
                            builder.show();
                        } else {
                            // With unequal totals the margin decides the winner and p1Won is never
                            // read.
                            calculateResults(teamScoring, p1Score,p2Score,false);
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or dispatching lands here, including a number
                        // too large for an int.
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                }
            }

        });


        return view;
    }

    /**
     * Clamps each side's margin to 0..400 and maps the winner's margin to a game-point split from
     * 6-5 up to 10-1, with band limits at 60, 140, 220 and 300. The winner gets a result of 2 and
     * the loser 0, then both sides are saved.
     */
    public void calculateResults(boolean teamScoring, int p1Score, int p2Score, boolean p1Won) {
        int player1VictoryMargin = p1Score - p2Score;
        int player2VictoryMargin = p2Score - p1Score;

        // Only the winner's margin stays positive while the loser's clamps to 0, and anything over
        // 400 is capped; 900 to 100 gives 800, stored as 400.
        if (player1VictoryMargin > 400) {
            player1VictoryMargin = 400;
        } else if (player1VictoryMargin < 0) {
            player1VictoryMargin = 0;
        }

        if (player2VictoryMargin > 400) {
            player2VictoryMargin = 400;
        } else if (player2VictoryMargin < 0) {
            player2VictoryMargin = 0;
        }

        int player1GP;
        int player1Result;

        int player2GP;
        int player2Result;

        // Worked example: 350 to 170 gives a margin of 180, which is at least 140 but below 220,
        // so side 1 gets 8 game points and side 2 gets 3.
        if (player1VictoryMargin > 0) {
            if (player1VictoryMargin < 60) {
                player1GP = 6;
                player2GP = 5;
                player1Result = 2;
                player2Result = 0;
            } else if (player1VictoryMargin < 140) {
                player1GP = 7;
                player2GP = 4;
                player1Result = 2;
                player2Result = 0;
            } else if (player1VictoryMargin < 220) {
                player1GP = 8;
                player2GP = 3;
                player1Result = 2;
                player2Result = 0;
            } else if (player1VictoryMargin < 300) {
                player1GP = 9;
                player2GP = 2;
                player1Result = 2;
                player2Result = 0;
            } else {
                player1GP = 10;
                player2GP = 1;
                player1Result = 2;
                player2Result = 0;
            }

        } else {
            // Mirror of the branch above with the sides swapped.
            if (player2VictoryMargin > 0) {
                if (player2VictoryMargin < 60) {
                    player1GP = 5;
                    player2GP = 6;
                    player1Result = 0;
                    player2Result = 2;
                } else if (player2VictoryMargin < 140) {
                    player1GP = 4;
                    player2GP = 7;
                    player1Result = 0;
                    player2Result = 2;
                } else if (player2VictoryMargin < 220) {
                    player1GP = 3;
                    player2GP = 8;
                    player1Result = 0;
                    player2Result = 2;
                } else if (player2VictoryMargin < 300) {
                    player1GP = 2;
                    player2GP = 9;
                    player1Result = 0;
                    player2Result = 2;
                } else {
                    player1GP = 1;
                    player2GP = 10;
                    player1Result = 0;
                    player2Result = 2;
                }

            } else {
                // Both margins are 0 only on a tie, where the chooser's answer gives the narrowest
                // split, 6-5, to the chosen side.
                if(p1Won) {
                    player1GP = 6;
                    player2GP = 5;
                    player1Result = 2;
                    player2Result = 0;
                } else {
                    player1GP = 5;
                    player2GP = 6;
                    player1Result = 0;
                    player2Result = 2;
                }
            }
        }

        // Each map holds gamePoints, gameResult, marginOfVictory and the raw WHArmyPoints as
        // typed, which are not clamped.
        HashMap<String, Integer> p1Data = new HashMap<>();
        HashMap<String, Integer> p2Data = new HashMap<>();

        p1Data.put("gamePoints", player1GP);
        p2Data.put("gamePoints", player2GP);

        p1Data.put("gameResult", player1Result);
        p2Data.put("gameResult", player2Result);

        p1Data.put("marginOfVictory", player1VictoryMargin);
        p2Data.put("marginOfVictory", player2VictoryMargin);

        p1Data.put("WHArmyPoints", p1Score);
        p2Data.put("WHArmyPoints", p2Score);

        // The parameter, not the field, picks the save path; onClick passes the field, so the two
        // agree there.
        if (teamScoring) {
            saveTeamResults(p1Data, p2Data, new BCPStringCallback<String>() {
                @Override
                public void done(String s, Exception e) {
                    // On failure the dialog stays open so the scores can be submitted again.
                    if (e != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores could not be submitted.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
        } else {
            saveResults(p1Data, p2Data, new BCPStringCallback<String>() {
                @Override
                public void done(String s, Exception e) {
                    if (e != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores could not be submitted.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
        }
    }

    /**
     * Forwards a Uri to the host and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host activities must implement OnFragmentInteractionListener or attaching throws.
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
