/*
 * Collects a finished match's result for a pairing of two players, confirms it with each player's
 * event PIN, and saves it as one game record per player plus the updated pairing. onCreateView
 * takes the pairing and a show-submit flag from EventBus sticky events, fills the form from any
 * games already saved, and on submit validates and parses six integer fields. The values then pass
 * through collectPlayer1Info, collectPlayer2Info and saveResults in that order, each step started
 * only from the previous step's dialog callback. The pairing p, the attached listener mListener
 * (also used as the Context for dialogs) and the progress dialog are shared by these steps and
 * their asynchronous callbacks.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * The host activity must implement OnFragmentInteractionListener, which onAttach checks. The PIN
 * and sportsmanship dialogs also cast that listener to EventActivity, so the host has to be an
 * EventActivity as well, or those casts throw ClassCastException when the dialogs are built.
 */
public class KillTeamResultsFragment extends DialogFragment {
    /**
     * Pairing being scored, taken from the sticky event in onCreateView. Every later step reads
     * its players and games from it, and saveResults writes the new games and the done flag back
     * into it before saving it.
     */
    private Pairing p;
    /**
     * Host activity, set in onAttach and cleared in onDetach. Besides receiving interactions, it
     * is the Context for each AlertDialog and EditText built in the PIN and sportsmanship steps.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Blocking progress dialog, created in saveResults and dismissed by whichever save callback
     * ends the chain of saves.
     */
    private ProgressDialog progress;
    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment.
     * Inputs arrive through EventBus sticky events rather than fragment arguments.
     */
    public KillTeamResultsFragment() {
    }

    /**
     * Builds the form. The caller must post a sticky Pairing and a sticky Boolean before showing
     * this dialog, because both are read and removed here.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_kill_team_results, viewGroup, false);

        // removeStickyEvent returns the stored Pairing and clears it from the bus, so a later
        // dialog cannot pick up the same pairing by accident. When none was posted the dialog
        // closes at once.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (p == null) {
            dismiss();
            // The inflated but unfilled view is still returned, because onCreateView has to hand
            // back a view even while the dialog is being dismissed.
            return view;
        }
        // Flag that decides whether the submit button is shown; it is consumed from the sticky
        // store just like the pairing.
        Boolean shouldShowSubmit = EventBus.getDefault().removeStickyEvent(Boolean.class);

        // The two labels head the player columns; a missing player is shown as a dashed
        // placeholder instead of a name.
        final TextView player1Label = (TextView)view.findViewById(R.id.playerOneLabel);
        final TextView player2Label = (TextView)view.findViewById(R.id.playerTwoLabel);

        if (p.player1 != null) {
            player1Label.setText(p.player1.getFullName());
        } else {
            player1Label.setText("-----");
        }

        if (p.player2 != null) {
            player2Label.setText(p.player2.getFullName());
        } else {
            player2Label.setText("-----");
        }

        // Six inputs: game points, objectives and secondaries for each player. The click handler
        // looks the same ids up again from the button's position in the layout.
        final EditText player1ScoreTextField = (EditText)view.findViewById(R.id.player1ScoreValue);
        final EditText player1ObjectivesTextField = (EditText)view.findViewById(R.id.player1ObjectivesValue);
        final EditText player1SecondariesTextField = (EditText)view.findViewById(R.id.player1SecondariesValue);
        final EditText player2ScoreTextField = (EditText)view.findViewById(R.id.player2ScoreValue);
        final EditText player2ObjectivesTextField = (EditText)view.findViewById(R.id.player2ObjectivesValue);
        final EditText player2SecondariesTextField = (EditText)view.findViewById(R.id.player2SecondariesValue);
        Button submitButton = (Button)view.findViewById(R.id.genericResultsSubmitButton);

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the read-only form
        // lays out the same way as the editable one.
        if (shouldShowSubmit == false) {
            submitButton.setVisibility(View.INVISIBLE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Saved games prefill their three stored values, so a result can be viewed or corrected.
        // For a player without a game these fields stay empty and have to be typed in before the
        // empty check on submit passes.
        if (p.player1Game != null) {
            player1ScoreTextField.setText(Integer.toString(p.player1Game.gamePoints));
            player1ObjectivesTextField.setText(Integer.toString(p.player1Game.WHControlPoints));
            player1SecondariesTextField.setText(Integer.toString(p.player1Game.numberOfSecondaries));
        }
        if (p.player2Game != null) {
            player2ScoreTextField.setText(Integer.toString(p.player2Game.gamePoints));
            player2ObjectivesTextField.setText(Integer.toString(p.player2Game.WHControlPoints));
            player2SecondariesTextField.setText(Integer.toString(p.player2Game.numberOfSecondaries));
        }

        // Submit only validates and parses the input, then hands six integers to the PIN step;
        // nothing is saved from this handler.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are found from the button's grandparent, which relies on the button
                // sitting two levels below a view that contains all six inputs. Moving the button
                // elsewhere in the layout would make these lookups miss.
                View parent = (View)v.getParent().getParent();
                EditText player1ScoreTextField = (EditText)parent.findViewById(R.id.player1ScoreValue);
                EditText player1ObjectivesTextField = (EditText)parent.findViewById(R.id.player1ObjectivesValue);
                EditText player1SecondariesTextField = (EditText)parent.findViewById(R.id.player1SecondariesValue);
                EditText player2ScoreTextField = (EditText)parent.findViewById(R.id.player2ScoreValue);
                EditText player2ObjectivesTextField = (EditText)parent.findViewById(R.id.player2ObjectivesValue);
                EditText player2SecondariesTextField = (EditText)parent.findViewById(R.id.player2SecondariesValue);
                // Any empty field stops the flow here with a toast, so only text of at least one
                // character reaches parseInt.
                if (!player1ScoreTextField.getText().toString().equals("") && !player2ScoreTextField.getText().toString().equals("") && !player1ObjectivesTextField.getText().toString().equals("") && !player2ObjectivesTextField.getText().toString().equals("") && !player1SecondariesTextField.getText().toString().equals("") && !player2SecondariesTextField.getText().toString().equals("")){
                    // parseInt rejects text that is not a whole number or lies outside the int
                    // range, such as "12.5" or "99999999999", and the catch shows the
                    // invalid-scores toast. A leading minus sign is accepted, so "-3" passes. The
                    // try also wraps collectPlayer1Info, so an exception thrown while building the
                    // PIN dialog shows the same message.
                    try {
                        int player1ScoreValue = Integer.parseInt(player1ScoreTextField.getText().toString());
                        int player2ScoreValue = Integer.parseInt(player2ScoreTextField.getText().toString());
                        int player1ObjectivesValue = Integer.parseInt(player1ObjectivesTextField.getText().toString());
                        int player2ObjectivesValue = Integer.parseInt(player2ObjectivesTextField.getText().toString());
                        int player1SecondariesValue = Integer.parseInt(player1SecondariesTextField.getText().toString());
                        int player2SecondariesValue = Integer.parseInt(player2SecondariesTextField.getText().toString());

                        // Values are passed in the order player 1 score, player 2 score, player 1
                        // objectives, player 2 objectives, player 1 secondaries, player 2
                        // secondaries, and every later step keeps that order.
                        collectPlayer1Info(player1ScoreValue,
                                    player2ScoreValue,
                                    player1ObjectivesValue,
                                    player2ObjectivesValue,
                                    player1SecondariesValue,
                                    player2SecondariesValue);

                    } catch (Exception ex) {
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.",
                                Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // The empty-field check runs before any parsing, so this toast takes
                    // precedence over the invalid-scores one when both would apply.
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter scores for all fields.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * First confirmation step: asks player 1 for the event PIN and, when the event uses
     * sportsmanship, for player 1's rating of the opponent, then calls collectPlayer2Info. The
     * method only shows a dialog and returns; all further work runs from the dialog's button
     * callbacks.
     */
    public void collectPlayer1Info(int player1ScoreValue, int player2ScoreValue, int player1ObjectivesValue, int player2ObjectivesValue, int player1SecondariesValue, int player2SecondariesValue){
        // Setup the password input dialog
        AlertDialog.Builder p1Builder = new AlertDialog.Builder((EventActivity)mListener);
        p1Builder.setTitle(p.player1.getFullName() + " Event PIN:");

        // The PIN field is built in code and masked through the password variation of the text
        // input type.
        final EditText p1Pwd = new EditText((EventActivity)mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        p1Builder.setView(p1Pwd);

        // The six values reach this callback through capture of the method's parameters, which
        // Java allows because they are never reassigned.
        p1Builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p1PwdString = p1Pwd.getText().toString();
                // The typed PIN is checked by player 1's own object. A wrong PIN only shows a
                // toast; the dialog has already closed, so the player must press submit again to
                // retry.
                if (p.player1.passwordIsValid(p1PwdString)) {
                    // usingSports on the current event decides whether a rating is asked.
                    // PairingsContent.currentEvent is read statically and must already be set when
                    // this button is pressed.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");
                        // Picking an item closes the list dialog and turns the choice into a
                        // score: Positive gives 2, Average 1 and Negative 0. Any index other than
                        // 0 or 1 also gives 0.
                        sportsBuilder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_dialog, int item) {
                                int sportsResult;
                                if (item == 0) {
                                    sportsResult = 2;
                                } else if (item == 1) {
                                    sportsResult = 1;
                                } else {
                                    sportsResult = 0;
                                }
                                // Player 1 rates the opponent, so this score travels as the last
                                // argument, player2SportsValue, and ends up as player 2's
                                // sportsThumbResult.
                                collectPlayer2Info(player1ScoreValue, player2ScoreValue, player1ObjectivesValue, player2ObjectivesValue, player1SecondariesValue, player2SecondariesValue, sportsResult);
                            }
                        });
                        sportsBuilder.show();
                    } else {
                        // Without sportsmanship the rating carried for player 2 is 0.
                        collectPlayer2Info(player1ScoreValue, player2ScoreValue, player1ObjectivesValue, player2ObjectivesValue, player1SecondariesValue, player2SecondariesValue, 0);
                    }
                }else{
                    Toast.makeText(getActivity().getApplicationContext(), "Your Event PIN is incorrect.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel ends the flow: the parsed values are dropped and nothing is saved, while the
        // results form stays open.
        p1Builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show returns at once; the flow continues only from the Submit callback above.
        p1Builder.show();
    }

    /**
     * Second confirmation step, mirroring the first for player 2: PIN, then with sportsmanship on
     * player 2's rating of player 1, then saveResults. player2SportsValue carries player 1's
     * rating from the first step.
     */
    public void collectPlayer2Info(final int player1ScoreValue, final int player2ScoreValue, final int player1ObjectivesValue, final int player2ObjectivesValue, final int player1SecondariesValue, final int player2SecondariesValue, final int player2SportsValue) {
        // With no second player there is no one to confirm, so results are saved straight away,
        // with player 1's sportsmanship value set to 0.
        if (p.player2 == null) {
            saveResults(player1ScoreValue,
                    player2ScoreValue,
                    player1ObjectivesValue,
                    player2ObjectivesValue,
                    player1SecondariesValue,
                    player2SecondariesValue,
                    0,
                    player2SportsValue);
            return;
        }

        AlertDialog.Builder p2Builder = new AlertDialog.Builder((EventActivity)mListener);
        p2Builder.setTitle(p.player2.getFullName() + " Event PIN:");

        // Same masked PIN field as in the first step, built fresh for player 2.
        final EditText p2Pwd = new EditText((EventActivity)mListener);
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        p2Builder.setView(p2Pwd);

        p2Builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p2PwdString = p2Pwd.getText().toString();
                // Player 2's PIN is checked against player 2's own object, so each player confirms
                // the shared result separately.
                if (p.player2.passwordIsValid(p2PwdString)) {
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");
                        sportsBuilder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_dialog, int item) {
                                int sportsResult;
                                // Same mapping as in the first step, but here player 2 rates
                                // player 1, so the result is passed as player1SportsValue.
                                if (item == 0) {
                                    sportsResult = 2;
                                } else if (item == 1) {
                                    sportsResult = 1;
                                } else {
                                    sportsResult = 0;
                                }

                                // In this argument order sportsResult becomes player 1's thumb
                                // result and the carried value player 2's.
                                saveResults(player1ScoreValue,
                                        player2ScoreValue,
                                        player1ObjectivesValue,
                                        player2ObjectivesValue,
                                        player1SecondariesValue,
                                        player2SecondariesValue,
                                        sportsResult,
                                        player2SportsValue);
                            }
                        });
                        sportsBuilder.show();
                    } else {
                        // Sportsmanship is off in this branch, so both ratings are passed as 0.
                        // When the first step also found it off, the carried value was already 0.
                        saveResults(player1ScoreValue,
                                player2ScoreValue,
                                player1ObjectivesValue,
                                player2ObjectivesValue,
                                player1SecondariesValue,
                                player2SecondariesValue,
                                0,
                                0);
                    }
                }else{
                    // A wrong PIN for player 2 ends the flow even though player 1 already
                    // confirmed; a retry starts again from submit and asks for both PINs.
                    Toast.makeText(getActivity().getApplicationContext(), "Your Event PIN is incorrect.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancelling here also drops player 1's confirmation and rating; nothing is saved.
        p2Builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        p2Builder.show();
    }

    /**
     * Derives win, draw or loss and the margins, then writes one game per player and finally the
     * pairing through chained asynchronous saves. A player's game is created from a field map when
     * the pairing has none, or else updated in place. The pairing is marked done only when player
     * 1's step succeeded, and only a successful final save closes this fragment.
     */
    public void saveResults(int player1ScoreValue, int player2ScoreValue, int player1ObjectivesValue, int player2ObjectivesValue, final int player1SecondariesValue, final int player2SecondariesValue, final int player1SportsValue, final int player2SportsValue) {

        // Built from getContext() and made non-cancelable, so it stays on screen and blocks
        // further input until a save callback dismisses it.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        // Captured so the nested callbacks can dismiss this fragment; inside the anonymous
        // classes, this would refer to the callback object.
        final DialogFragment currentFragment = this;
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        progress.show();

        int p1Result;
        final int p2Result;

        // Results use 2 for a win, 1 for a draw and 0 for a loss, decided on game points alone;
        // objectives and secondaries never break a tie. Example: 15 to 9 gives 2 and 0, and 10 to
        // 10 gives 1 and 1.
        if (player1ScoreValue > player2ScoreValue) {
            // player 1 won
            p1Result = 2;
            p2Result = 0;
        } else if (player2ScoreValue > player1ScoreValue) {
            // player 2 won
            p1Result = 0;
            p2Result = 2;
        } else {
            // players tied
            p1Result = 1;
            p2Result = 1;
        }

        // Field map used when player 1's game has to be created. Its keys match the Game fields
        // set directly when a game already exists, so both paths store the same six values.
        HashMap<String, Object> player1Result = new HashMap();
        player1Result.put("gamePoints", player1ScoreValue);
        player1Result.put("gameResult", p1Result);
        player1Result.put("sportsThumbResult", player1SportsValue);
        // Margin from player 1's side: 15 to 9 gives 6 here and -6 for player 2, so the two
        // margins are always opposites.
        int player1MarginOfVictory = player1ScoreValue - player2ScoreValue;
        player1Result.put("marginOfVictory", player1MarginOfVictory);
        player1Result.put("WHControlPoints", player1ObjectivesValue);
        player1Result.put("numberOfSecondaries", player1SecondariesValue);

        // Player 2's map is final because it is read later inside the callbacks that run after
        // player 1's step.
        final HashMap<String, Object> player2Result = new HashMap();
        player2Result.put("gamePoints", player2ScoreValue);
        player2Result.put("gameResult", p2Result);
        player2Result.put("sportsThumbResult", player2SportsValue);
        int player2MarginOfVictory = player2ScoreValue - player1ScoreValue;
        player2Result.put("marginOfVictory", player2MarginOfVictory);
        player2Result.put("WHControlPoints", player2ObjectivesValue);
        player2Result.put("numberOfSecondaries", player2SecondariesValue);

        // Compensate for potential missing game data
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // The whole save runs only when the pairing has a player 1.
        if (p.player1 != null) {
            // Two main paths: create player 1's game when the pairing has none, or update the
            // existing one in the else below. Each path then picks one of three player 2 cases:
            // create a new game, update the existing game, or, with no player 2, save the pairing
            // with player 1's game alone.
            if (g1 == null) {
                // Creates player 1's game from the map, linked to p and p.player1; the callback
                // receives the new Game or an error.
                Game.createNewGameWithPairing(p,
                        player1Result,
                        p.player1,
                        new BCPGameCallback<Game>() {
                            @Override
                            public void done(final Game player1Game, Exception e) {
                                if (e == null) {
                                    // Successfully created a new game. Now create player 2's
                                    if (g2 == null && p.player2 != null) {
                                        // Second link of the chain, reached only after player 1's
                                        // game was created. A failure here stops before the
                                        // pairing save, so p keeps its previous games and done
                                        // flag and the fragment stays open.
                                        Game.createNewGameWithPairing(p,
                                                player2Result,
                                                p.player2,
                                                new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(Game player2Game, Exception e) {
                                                        if (e == null) {
                                                            // Successfully created a new game. Now update the pairing
                                                            p.isDone = true;
                                                            // Both new games are attached and the pairing is
                                                            // saved last, so a pairing stored with isDone set
                                                            // points at both games.
                                                            p.player1Game = player1Game;
                                                            p.player2Game = player2Game;
                                                            // Only this final save's success dismisses the
                                                            // fragment; on failure the form stays open with the
                                                            // entered values for another attempt.
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    if (e == null) {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!",
                                                                                Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                        currentFragment.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                                Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // Creating player 2's game failed: the pairing is
                                                            // not saved, and p in memory keeps its earlier games
                                                            // and done flag.
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                    Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Save the existing player 2 game
                                        if (p.player2 != null) {
                                            // Player 2 is present but the create branch was not
                                            // taken, so g2 cannot be null here. Its fields are
                                            // overwritten with the same values the map carries,
                                            // and the margin is recomputed from the scores, for
                                            // example 9 - 15 = -6.
                                            g2.gamePoints = player2ScoreValue;
                                            g2.gameResult = p2Result;
                                            g2.sportsThumbResult = player2SportsValue;
                                            g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                            g2.WHControlPoints = player2ObjectivesValue;
                                            g2.numberOfSecondaries = player2SecondariesValue;
                                            // The pairing is saved only after player 2's game save
                                            // has succeeded, so the pairing never points at a game
                                            // whose update failed.
                                            g2.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        // Successfully saved existing game. Now update the pairing
                                                        p.isDone = true;
                                                        p.player1Game = player1Game;
                                                        p.player2Game = g2;
                                                        p.saveAsync(new BCPStringCallback<String>() {
                                                            @Override
                                                            public void done(String s, Exception e) {
                                                                if (e == null) {
                                                                    Toast.makeText(getActivity().getApplicationContext(), "Submission successful!",
                                                                            Toast.LENGTH_SHORT).show();
                                                                    progress.dismiss();
                                                                    currentFragment.dismiss();
                                                                } else {
                                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                            Toast.LENGTH_SHORT).show();
                                                                    progress.dismiss();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Save new player 1 game in the existing pairing and close
                                            p.isDone = true;
                                            // No second player: only player 1's new game is
                                            // attached before the pairing is marked done and
                                            // saved.
                                            p.player1Game = player1Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!",
                                                                Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        currentFragment.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // A failed first step does not stop the chain. Player 2's game
                                    // and the pairing are still saved, the pairing not done while
                                    // player 1 has no game. When those later saves succeed, the
                                    // first error text is still shown and the fragment stays open,
                                    // so the result can be submitted again.
                                    String errorText = e.getMessage();
                                    // errorText keeps player 1's message because each nested
                                    // callback declares its own parameter e, which hides the outer
                                    // exception. Player 2's step then follows the same three cases
                                    // as the success path.
                                    if (g2 == null && p.player2 != null) {
                                        Game.createNewGameWithPairing(p,
                                                player2Result,
                                                p.player2,
                                                new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(Game player2Game, Exception e) {
                                                        if (e == null) {
                                                            // Successfully created a new game. Now update the pairing
                                                            p.isDone = false;
                                                            p.player1Game = player1Game;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    if (e == null) {
                                                                        // e here is the pairing save's own result and is
                                                                        // null on success, so the toast reports the message
                                                                        // kept from player 1's failure.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + errorText,
                                                                                Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                                Toast.LENGTH_SHORT).show();
                                                                    }
                                                                    // Either way the progress dialog closes, but the
                                                                    // fragment does not, so the form stays available for
                                                                    // another submission.
                                                                    progress.dismiss();
                                                                }
                                                            });
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                    Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Save the existing player 2 game
                                        if (p.player2 != null) {
                                            // Same in-place update of player 2's existing game as
                                            // on the success path; only the done flag set
                                            // afterwards differs.
                                            g2.gamePoints = player2ScoreValue;
                                            g2.gameResult = p2Result;
                                            g2.sportsThumbResult = player2SportsValue;
                                            g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                            g2.WHControlPoints = player2ObjectivesValue;
                                            g2.numberOfSecondaries = player2SecondariesValue;
                                            g2.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        // Successfully saved existing game. Now update the pairing
                                                        p.isDone = false;
                                                        p.player1Game = player1Game;
                                                        p.player2Game = g2;
                                                        p.saveAsync(new BCPStringCallback<String>() {
                                                            @Override
                                                            public void done(String s, Exception e) {
                                                                if (e == null) {
                                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + errorText,
                                                                            Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                            Toast.LENGTH_SHORT).show();
                                                                }
                                                                progress.dismiss();
                                                            }
                                                        });
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Save the existing pairing, still open
                                            p.isDone = false;
                                            // No player 2 in this branch: only the pairing is
                                            // saved, with player1Game taken from the failed
                                            // callback and isDone false.
                                            p.player1Game = player1Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + errorText,
                                                                Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            } else {
                // No need to create a new game, just update the existing one
                g1.gamePoints = player1ScoreValue;
                g1.gameResult = p1Result;
                g1.sportsThumbResult = player1SportsValue;
                g1.marginOfVictory = player1MarginOfVictory;
                g1.WHControlPoints = player1ObjectivesValue;
                g1.numberOfSecondaries = player1SecondariesValue;
                // Player 1's updated game is saved first, and only its callback moves on to player
                // 2, so player 2's game is never written before player 1's save completes.
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e == null) {
                            // Successfully saved. Now try to create Player 2's object
                            if (g2 == null && p.player2 != null) {
                                Game.createNewGameWithPairing(p,
                                        player2Result,
                                        p.player2,
                                        new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(Game player2Game, Exception e) {
                                                if (e == null) {
                                                    // Successfully created a new game. Now update the pairing
                                                    p.isDone = true;
                                                    // g1 is reattached even though it was already
                                                    // p.player1Game, so every success path sets both
                                                    // game references the same way before the pairing
                                                    // save.
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!",
                                                                        Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                // Success closes the progress dialog and then this
                                                                // fragment; the error branch below closes only the
                                                                // progress dialog.
                                                                currentFragment.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                        Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                            Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                // Save the existing player 2 game
                                if (p.player2 != null) {
                                    // g2 is not null here for the same reason as in the creation
                                    // path: with player 2 present, the create branch would have
                                    // handled a missing game.
                                    g2.gamePoints = player2ScoreValue;
                                    g2.gameResult = p2Result;
                                    g2.sportsThumbResult = player2SportsValue;
                                    g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                    g2.WHControlPoints = player2ObjectivesValue;
                                    g2.numberOfSecondaries = player2SecondariesValue;
                                    g2.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                // Successfully saved existing game. Now update the pairing
                                                p.isDone = true;
                                                // The pairing is saved only after both existing
                                                // games were written, and it is marked done at the
                                                // same time.
                                                p.player1Game = g1;
                                                p.player2Game = g2;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
                                                        if (e == null) {
                                                            Toast.makeText(getActivity().getApplicationContext(), "Submission successful!",
                                                                    Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                            currentFragment.dismiss();
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                    Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                } else {
                                    // Save player 1 game in the existing pairing and close
                                    p.isDone = true;
                                    // No second player: the pairing is closed with player 1's
                                    // updated game alone.
                                    p.player1Game = g1;
                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!",
                                                        Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                                currentFragment.dismiss();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }else{
                            // The same rule applies when updating an existing player 1 game fails:
                            // the chain continues, the pairing is saved not done, and the dialog
                            // is not dismissed after the pairing save.
                            String errorText = e.getMessage();
                            // After a failed update, g1 is attached again below, so unlike the
                            // creation failure player 1's game reference stays set while isDone is
                            // false.
                            if (g2 == null && p.player2 != null) {
                                Game.createNewGameWithPairing(p,
                                        player2Result,
                                        p.player2,
                                        new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(Game player2Game, Exception e) {
                                                if (e == null) {
                                                    // Successfully created a new game. Now update the pairing
                                                    p.isDone = false;
                                                    // isDone stays false after the failed update of
                                                    // player 1's game, so the pairing still counts as
                                                    // unfinished while player 2's new game is attached.
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if (e == null) {
                                                                // As on the creation path, a successful pairing save
                                                                // still reports the message kept from player 1's
                                                                // failed update.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + errorText,
                                                                        Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                        Toast.LENGTH_SHORT).show();
                                                            }
                                                            progress.dismiss();
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                            Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                // Save the existing player 2 game
                                if (p.player2 != null) {
                                    // In-place update of player 2's existing game; this still runs
                                    // after player 1's update failed.
                                    g2.gamePoints = player2ScoreValue;
                                    g2.gameResult = p2Result;
                                    g2.sportsThumbResult = player2SportsValue;
                                    g2.marginOfVictory = player2ScoreValue - player1ScoreValue;
                                    g2.WHControlPoints = player2ObjectivesValue;
                                    g2.numberOfSecondaries = player2SecondariesValue;
                                    g2.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                // Successfully saved existing game. Now update the pairing
                                                p.isDone = false;
                                                p.player1Game = g1;
                                                p.player2Game = g2;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
                                                        if (e == null) {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + errorText,
                                                                    Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                        progress.dismiss();
                                                    }
                                                });
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                } else {
                                    // Save the existing pairing, still open
                                    p.isDone = false;
                                    // No player 2: the pairing is saved with g1 and isDone false,
                                    // and the error text kept from player 1's update is shown on
                                    // success.
                                    p.player1Game = g1;
                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + errorText,
                                                        Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards a Uri to the host only while attached; after onDetach mListener is null and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is rejected by throwing at attach time,
        // before any view or dialog is built.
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
        // Drops the reference to the host, so onButtonPressed stops forwarding once the fragment
        // is detached.
        mListener = null;
    }

    /**
     * Contract the host activity implements; its single method receives the Uri passed to
     * onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
