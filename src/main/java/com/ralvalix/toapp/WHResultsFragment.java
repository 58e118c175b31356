/*
 * Displays and records the outcome of one pairing: a win or lose choice for each side plus two
 * integer scores per player, which are stored on that player's Game as WHControlPoints and
 * WHArmyPoints. When the view is created, the dialog takes its Pairing and a Boolean for the
 * submit button's visibility from sticky EventBus events, fills the form from any existing games,
 * and on submit validates the fields and hands the parsed values to saveResults. saveResults turns
 * the winner flags into result codes, creates or updates player 1's game, then player 2's, and
 * saves the pairing last with isDone set, starting each step from the previous step's callback. A
 * non-cancelable progress dialog covers that chain, toasts report the outcome, and the fragment
 * closes itself only when every save in the chain succeeded. collectPlayer1Info and
 * collectPlayer2Info chain password prompts and an optional sportsmanship rating for each player
 * before calling saveResults.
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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * onAttach checks that the host implements OnFragmentInteractionListener, and the password and
 * rating dialogs also cast that host to EventActivity, so a host has to be both for the password
 * flow to work.
 */
public class WHResultsFragment extends DialogFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; besides receiving interactions it is
     * the Context for the password and sportsmanship dialogs, so those dialogs can only be built
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created anew by each saveResults call and dismissed by its callbacks; it is null until the
     * first save starts, which is why the validation paths check it before hiding it.
     */
    private ProgressDialog progress;
    /**
     * Pairing being edited, taken from the sticky event in onCreateView; every save path reads its
     * players and games and sets isDone, player1Game and player2Game on it before saving, so those
     * changes stay on this object even when a later save fails.
     */
    private Pairing p;

    /**
     * No arguments bundle is set; the pairing and the submit-button flag reach the fragment
     * through sticky EventBus events instead, which have to be posted before the view is created.
     */
    public static WHResultsFragment newInstance() {
        return new WHResultsFragment();
    }

    /**
     * Only delegates to the superclass; no state is restored from savedInstanceState, because
     * everything the form needs comes through EventBus in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_whresults, container, false);

        // removeStickyEvent returns the sticky Pairing and also clears it, so each posted pairing
        // is consumed by one view creation; a second creation without a fresh post gets null here.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        // With no pairing there is nothing to show or save, so the dialog dismisses itself and
        // returns the inflated view without wiring up the form.
        if (p == null) {
            dismiss();
            return view;
        }
        // The Boolean sticky event is consumed the same way; it is unboxed by the comparison
        // below, so it is expected to be posted together with the pairing.
        Boolean showSubmitButton = EventBus.getDefault().removeStickyEvent(Boolean.class);

        final RadioButton player1Win = (RadioButton) view.findViewById(R.id.winnerPlayer1);
        final RadioButton player2Win = (RadioButton) view.findViewById(R.id.winnerPlayer2);
        final RadioButton player1Lose = (RadioButton) view.findViewById(R.id.loserPlayer1);
        final RadioButton player2Lose = (RadioButton) view.findViewById(R.id.loserPlayer2);

        TextView player1Label = (TextView) view.findViewById(R.id.playerOneLabel);
        TextView player2Label = (TextView) view.findViewById(R.id.playerTwoLabel);

        // A side without a player shows the dashed placeholder instead of a name; saveResults
        // treats such a side as absent and writes no game for it.
        if (p.player1 != null)
        {
            player1Label.setText(p.player1.getFullName());
        } else
        {
            // Placeholder text only; the radio buttons and score fields for this side stay active
            // and are still validated on submit.
            player1Label.setText("-----");
        }



        if (p.player2 != null)
        {
            player2Label.setText(p.player2.getFullName());
        }
        else
        {
            player2Label.setText("-----");
        }

        final TextView player1CP = (TextView) view.findViewById(R.id.player1CPValue);
        final TextView player2CP = (TextView) view.findViewById(R.id.player2CPValue);
        final TextView player1AP = (TextView) view.findViewById(R.id.player1APValue);
        final TextView player2AP = (TextView) view.findViewById(R.id.player2APValue);

        Button submitButton = (Button) view.findViewById(R.id.genericResultsSubmitButton);

        // When the flag is false the button is removed from the layout, which makes the dialog
        // read-only: without it nothing reaches saveResults.
        if (showSubmitButton == false)
        {
            submitButton.setVisibility(View.GONE);
        }
        else
        {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Prefills from an existing game; when there is no game, the radio buttons and score
        // fields keep whatever state the layout gives them.
        if (p.player1Game != null)
        {
            // gameResult 2 means a win (see saveResults), so a stored 1 (draw) or 0 (loss) checks
            // the lose button instead.
            if (p.player1Game.gameResult == 2)
            {
                player1Win.setChecked(true);
                player1Lose.setChecked(false);
            }
            else
            {
                player1Win.setChecked(false);
                player1Lose.setChecked(true);
            }

            // The stored integers are written back as text so a resubmission reparses them; for a
            // game with WHControlPoints 5, the field reads "5".
            player1CP.setText(Integer.toString(p.player1Game.WHControlPoints));
            player1AP.setText(Integer.toString(p.player1Game.WHArmyPoints));

        }

        // Player 2's side is prefilled with the same rules, independently of player 1, so one side
        // can be filled while the other stays empty.
        if (p.player2Game != null)
        {
            if (p.player2Game.gameResult == 2)
            {
                player2Win.setChecked(true);
                player2Lose.setChecked(false);
            }
            else
            {
                player2Win.setChecked(false);
                player2Lose.setChecked(true);
            }

            player2CP.setText(Integer.toString(p.player2Game.WHControlPoints));
            player2AP.setText(Integer.toString(p.player2Game.WHArmyPoints));
        }
        // Only validation and parsing happen in this handler; all persistence is in saveResults,
        // and this path always passes 0 for both sportsmanship ratings.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Climbs two levels from the button to a view that has to contain both win radio
                // buttons and all four score fields; if the button is nested at a different depth
                // in fragment_whresults, these lookups return other views or none.
                View parentRow = (View) v.getParent().getParent();
                RadioButton player1Win = (RadioButton) parentRow.findViewById(R.id.winnerPlayer1);
                RadioButton player2Win = (RadioButton) parentRow.findViewById(R.id.winnerPlayer2);
                TextView player1CP = (TextView) parentRow.findViewById(R.id.player1CPValue);
                TextView player2CP = (TextView) parentRow.findViewById(R.id.player2CPValue);
                TextView player1AP = (TextView) parentRow.findViewById(R.id.player1APValue);
                TextView player2AP = (TextView) parentRow.findViewById(R.id.player2APValue);

                // Rejects the submission when any of the four score fields is empty or when not
                // exactly one win button is checked; the lose buttons are never consulted.
                if (player1CP.getText().toString().equals("") || player2CP.getText().toString().equals("") || player1AP.getText().toString().equals("") || player2AP.getText().toString().equals("") || (!player1Win.isChecked() && !player2Win.isChecked()) || (player1Win.isChecked() && player2Win.isChecked())) {
                    // The both-winners and no-winner checks come first, so a form with an empty
                    // score and a bad winner choice reports the winner problem; the empty-score
                    // message appears only when the winner choice is valid.
                    if (player1Win.isChecked() && player2Win.isChecked()) {
                        // The progress dialog is null before the first save, hence the check
                        // before hiding it.
                        if (progress != null && progress.isShowing())
                        {
                            progress.hide();
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "Only one player can win this game.", Toast.LENGTH_SHORT).show();
                    } else if (!player1Win.isChecked() && !player2Win.isChecked()) {
                        if (progress != null && progress.isShowing())
                        {
                            progress.hide();
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "You must select a winner for this game.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (progress != null && progress.isShowing())
                        {
                            progress.hide();
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "You must enter scores for both players.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // parseInt throws NumberFormatException for text like "12a" or for values
                    // outside the int range; because saveResults is also inside this try, any
                    // exception it throws synchronously is reported with the same invalid-scores
                    // toast.
                    try {
                        int player1CPVal = Integer.parseInt(player1CP.getText().toString());
                        int player2CPVal = Integer.parseInt(player2CP.getText().toString());
                        int player1APVal = Integer.parseInt(player1AP.getText().toString());
                        int player2APVal = Integer.parseInt(player2AP.getText().toString());
                        boolean player1Winner = player1Win.isChecked();
                        boolean player2Winner = player2Win.isChecked();

                        // Exactly one winner is checked here, so saveResults receives one true
                        // flag and never takes its draw branch from this path.
                        saveResults(player1Winner, player2Winner, player1CPVal, player2CPVal, player1APVal, player2APVal, 0, 0);
                    }
                    catch (Exception ex)
                    {
                        if (progress != null && progress.isShowing())
                        {
                            progress.hide();
                        }
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Second step of the password flow: asks player 2 for a password, then, when the current event
     * uses sportsmanship ratings, asks for player 2's rating of the opponent, and finally calls
     * saveResults. player1ThumbResult carries player 1's rating from collectPlayer1Info. p.player2
     * has to be non-null, since its name and password check are used.
     */
    public void collectPlayer2Info(final boolean player1Winner, final boolean player2Winner, final int player1CPVal, final int player2CPVal, final int player1APVal, final int player2APVal, final int player1ThumbResult)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder((EventActivity)mListener);
        // The prompt is titled with the player's full name so each player knows whose password is
        // being asked for.
        alert.setTitle(p.player2.getFullName() + " Password:");

        final EditText p2Pwd = new EditText((EventActivity)mListener);
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(p2Pwd);

        // AlertDialog buttons close the dialog when tapped, so a wrong password ends the flow with
        // a toast, and the players must start the submission again.
        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String player2Password = p2Pwd.getText().toString();


                if (!p.player2.passwordIsValid(player2Password))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // currentEvent is static state read when Submit is tapped; when usingSports is
                    // false no rating dialog appears.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                // Maps the list index to a rating: 0 ("Positive") gives 2, 1
                                // ("Average") gives 1, and 2 ("Negative") keeps the initial 0.
                                int p2sportsThumbResult = 0;
                                if (item == 0)
                                {
                                    p2sportsThumbResult = 2;
                                }
                                else if (item == 1)
                                {
                                    p2sportsThumbResult = 1;
                                }

                                // Player 2's rating of the opponent goes in the player1ThumbResult
                                // position and player 1's earlier rating in the player2ThumbResult
                                // position, so each rating is stored on the game of the player
                                // being rated.
                                saveResults(player1Winner, player2Winner, player1CPVal,player2CPVal, player1APVal, player2APVal, p2sportsThumbResult, player1ThumbResult);
                            }
                        });
                        builder.show();
                    } else {
                        // In this branch both ratings are passed as 0, including the
                        // player1ThumbResult received from the first step.
                        saveResults(player1Winner, player2Winner, player1CPVal, player2CPVal, player1APVal, player2APVal, 0, 0);
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only closes the prompt; no save or progress dialog has been started at
                // this point.
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Entry point of the password flow: asks player 1 for a password and, when the event uses
     * sportsmanship ratings, for player 1's rating of the opponent, then passes everything on to
     * collectPlayer2Info. p.player1 and p.player2 both have to be non-null, since both prompts use
     * their names and passwords.
     */
    public void collectPlayer1Info(final boolean player1Winner, final boolean player2Winner, final int player1CPVal, final int player2CPVal, final int player1APVal, final int player2APVal)
    {
        // The host is cast to EventActivity for the dialog context; mListener is null after
        // onDetach, so this works only while the fragment is attached.
        AlertDialog.Builder alert = new AlertDialog.Builder((EventActivity)mListener);
        alert.setTitle(p.player1.getFullName() + " Password:");

        final EditText p1Pwd = new EditText((EventActivity)mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(p1Pwd);

        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String player1Password = p1Pwd.getText().toString();


                // As in player 2's prompt, a wrong password shows a toast and stops the flow
                // before player 2 is asked anything.
                if (!p.player1.passwordIsValid(player1Password))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else {
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                // Same mapping as the second step: Positive gives 2, Average 1,
                                // Negative 0.
                                int p1sportsThumbResult = 0;
                                if (item == 0)
                                {
                                    p1sportsThumbResult = 2;
                                }
                                else if (item == 1)
                                {
                                    p1sportsThumbResult = 1;
                                }

                                // Player 1's rating travels as the last argument and ends up as
                                // player2ThumbResult when collectPlayer2Info calls saveResults.
                                collectPlayer2Info(player1Winner, player2Winner, player1CPVal,player2CPVal, player1APVal, player2APVal, p1sportsThumbResult);
                            }
                        });
                        builder.show();
                    } else {
                        // Without ratings, player 1's rating is passed as 0.
                        collectPlayer2Info(player1Winner, player2Winner, player1CPVal,player2CPVal, player1APVal, player2APVal, 0);
                    }
                }
            }

        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }


    /**
     * Saves the result through a chain of asynchronous calls: player 1's game (created when
     * p.player1Game is null, otherwise updated), then player 2's game by the same rule, then the
     * pairing with isDone true. Each step starts from the previous callback, so the order is
     * strict and the pairing is written only after its games' saves return. If player 1's game
     * fails, player 2's game and the pairing are still written and that first error is shown at
     * the end. A failure on player 2's game stops the chain. Callbacks call getActivity(), so they
     * expect the fragment to still be attached.
     */
    public void saveResults(final boolean player1Winner, final boolean player2Winner, final int p1CP, final int p2CP, final int p1AP, final int p2AP, final int player1ThumbResult, final int player2ThumbResult)
    {

        // Shown before any save starts; each outcome branch in the callbacks below dismisses it,
        // and each new call replaces this reference.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        // Worked codes: player1Winner true gives 2 and 0, so the margins are 2 - 0 = 2 for player
        // 1 and -2 for player 2; player2Winner alone gives the mirror; both false gives 1 and 1
        // with margin 0. If both flags are true, player 1's branch is taken.
        int p1Result = 0;
        int p2Result = 0;

        // 2 = win, 1 = draw, 0 = loss
        if (player1Winner)
        {
            p1Result = 2;
            p2Result = 0;
        }
        else if (player2Winner)
        {
            p1Result = 0;
            p2Result = 2;
        }
        else
        {
            p1Result = 1;
            p2Result = 1;
        }

        // Save everything ..

        final WHResultsFragment currentFragment = this;

        // Snapshot of the existing games taken before anything is saved; whether each is null
        // decides create or update, and the snapshot keeps that decision fixed while the callbacks
        // reassign p.player1Game and p.player2Game.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // Copies of the results, because p1Result and p2Result are reassigned above and anonymous
        // callbacks can only capture final or effectively final locals.
        final int finalp1Result = p1Result;
        final int finalp2Result = p2Result;

        // Top-level split: player 1 present (handle game 1, then player 2), only player 2 present,
        // or neither present.
        if (p.player1 != null )
        {
            // Create path for player 1: the pairing, player 1's result, margin and rating, p1CP,
            // p1AP and p.player1 are passed, with the remaining positional arguments fixed at 0 or
            // null.
            if (g1 == null)
            {
                // Player 1 exists but no game created

                Game.createNewGameWithPairing(p, 0, finalp1Result, (finalp1Result - finalp2Result), player1ThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, p1CP, p1AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player1, null, new BCPGameCallback<Game>() {
                    // The callback's g1 parameter shadows the snapshot g1, so inside it g1 is the
                    // game returned by the create call.
                    @Override
                    public void done(final Game g1, Exception error) {
                        // Success: player 2 is handled next by the same create-or-update rule.
                        if (error == null)
                        {
                            // Game1 created, now create game2 if necessary

                            if (p.player2 != null && g2 == null) {
                                // Player 2 exists but no game created
                                Game.createNewGameWithPairing(p, 0, finalp2Result, (finalp2Result - finalp1Result), player2ThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, p2CP, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    // Here g2 is likewise the newly created game and shadows the
                                    // null snapshot.
                                    @Override
                                    public void done(final Game g2, Exception error) {
                                        if (error == null) {

                                            // Game 1 and game 2 created, now we add the games to the pairing and save the pairing itself.

                                            p.isDone = true;
                                            // Both games are attached before the pairing is saved
                                            // so the stored pairing refers to them; if the pairing
                                            // save then fails, p keeps them and a resubmission
                                            // takes the update branches instead of creating new
                                            // games.
                                            p.player1Game = g1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null) {
                                                        // Full success is the only outcome that closes the
                                                        // fragment; the progress dialog is closed first.
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                                        progress.dismiss();
                                                        currentFragment.dismiss();
                                                    } else {
                                                        // On failure only the progress dialog closes; the
                                                        // form stays open for another attempt.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {

                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            // The pairing is not saved and p.player1Game is not
                                            // assigned on this path, so submitting again with the
                                            // same p goes through the create branch for player 1
                                            // again.
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else if (p.player2 != null)
                            {
                                // Player 2 already has a game, so we update it
                                g2.gameResult = finalp2Result;
                                // The update mirrors the create arguments: same result, scores and
                                // rating, and the margin is player 2's result minus player 1's,
                                // written onto the existing object before it is saved.
                                g2.WHControlPoints = p2CP;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = player2ThumbResult;
                                g2.marginOfVictory = (finalp2Result - finalp1Result);
                                // The game is saved before the pairing, so the pairing save runs
                                // only after this write reports back.
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String gameID, Exception error) {


                                        if (error == null)
                                        {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                                        progress.dismiss();
                                                        currentFragment.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // Game 1 created and there is no game2, so we skip straight to saving the pairing

                                p.isDone = true;
                                // Only player 1's game is assigned; player2Game is left unchanged.
                                p.player1Game = g1;

                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String pairingID, Exception error) {
                                        if (error == null)
                                        {
                                            // Success
                                            Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                            progress.dismiss();
                                            currentFragment.dismiss();
                                        }
                                        else
                                        {
                                            // An error occured

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();

                                        }
                                        // The progress dialog is closed whichever way the save
                                        // went; only the success branch also closes the fragment.
                                        progress.dismiss();

                                    }
                                });
                            }
                        }
                        else
                        {
                            // Game 1 created with an error

                            // Game 2 is still created or updated and the pairing saved, but the first error is reported afterwards

                            final String initialError = error.getMessage();

                            // Player 1's game failed to create; its message is kept in
                            // initialError, and the chain still writes player 2's game and the
                            // pairing, so the user sees the first failure even when the later
                            // saves succeed.
                            if (p.player2 != null && g2 == null) {
                                // Player 2 exists but no game created
                                Game.createNewGameWithPairing(p, 0, finalp2Result, (finalp2Result - finalp1Result), player2ThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, p2CP, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    // This g2 parameter shadows the snapshot, while the g1 in
                                    // scope is the one delivered by the failed create callback.
                                    @Override
                                    public void done(final Game g2, Exception error) {

                                        if (error == null) {

                                            // Game 2 created, now we add the games to the pairing and save the pairing itself even though game 1 was erroneous.

                                            p.isDone = true;
                                            // g1 is assigned as delivered by the failed create
                                            // callback for player 1.
                                            p.player1Game = g1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null) {
                                                        // Even though player 2's game and the pairing were
                                                        // saved, the toast reports player 1's error, and the
                                                        // fragment stays open.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();

                                                        progress.dismiss();

                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {

                                            // An error occurred and nothing worked.

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });

                            }
                            else if (p.player2 != null)
                            {
                                // Player 2 already has a game, so we update it
                                g2.gameResult = finalp2Result;
                                // Same update as on the success path; only the final message
                                // differs.
                                g2.WHControlPoints = p2CP;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = player2ThumbResult;
                                g2.marginOfVictory = (finalp2Result - finalp1Result);
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String gameID, Exception error) {

                                        if (error == null)
                                        {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null)
                                                    {
                                                        // The pairing was saved, but the stored first error
                                                        // is what the user sees.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // There is no game2, so we skip straight to saving the pairing

                                p.isDone = true;
                                // Player 1's callback game is attached even though its creation
                                // reported an error.
                                p.player1Game = g1;

                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String pairingID, Exception error) {
                                        if (error == null)
                                        {
                                            // Either branch shows an error message; the fragment
                                            // is never dismissed on this path.
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                        // Closes the progress dialog for both outcomes of the
                                        // pairing save.
                                        progress.dismiss();
                                    }
                                });
                            }
                        }
                    }
                });
            }
            else
            {
                // Player 1 exists and already has a game

                g1.gameResult = finalp1Result;
                // Update path for player 1: the existing game's fields are overwritten with the
                // new result, scores, rating and margin, then saved before player 2 is handled.
                g1.WHControlPoints = p1CP;
                g1.WHArmyPoints = p1AP;
                g1.sportsThumbResult = player1ThumbResult;
                g1.marginOfVictory = (finalp1Result - finalp2Result);
                // The chain continues from this callback whether or not the save succeeded; the
                // error only changes the final message.
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String gameID, Exception error) {

                        // Alias of the snapshot g1, so the nested callbacks, whose own parameters
                        // reuse the name g2, refer to player 1's game unambiguously.
                        final Game finalg1 = g1;
                        if (error == null)
                        {
                            // Player 2 is handled exactly as in player 1's create branch.
                            if (p.player2 != null && g2 == null) {

                                // Player 2 exists but no game created
                                Game.createNewGameWithPairing(p, 0, finalp2Result, (finalp2Result - finalp1Result), player2ThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, p2CP, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game g2, Exception error) {

                                        if (error == null) {

                                            // Game 2 created and Game 1 already has an object, now we add the games to the pairing and save the pairing itself.

                                            p.isDone = true;
                                            // The updated player 1 game and the new player 2 game
                                            // are attached before the pairing is saved.
                                            p.player1Game = finalg1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        currentFragment.dismiss();

                                                    } else {

                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {

                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            // Player 2's game failed, so the pairing is not saved
                                            // and the fragment stays open.
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else if (p.player2 != null)
                            {
                                // Player 2 already has a game, so we update it
                                g2.gameResult = finalp2Result;
                                g2.WHControlPoints = p2CP;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = player2ThumbResult;
                                g2.marginOfVictory = (finalp2Result - finalp1Result);
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String gameID, Exception error) {


                                        if (error == null)
                                        {
                                            p.isDone = true;
                                            // Both existing games are reattached so the saved
                                            // pairing refers to their updated state.
                                            p.player1Game = finalg1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                                        progress.dismiss();
                                                        currentFragment.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // Game 1 saved and there is no game2, so we skip straight to saving the pairing

                                p.isDone = true;
                                // Only player 1's game is assigned; player2Game is left unchanged.
                                p.player1Game = finalg1;

                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String pairingID, Exception error) {
                                        if (error == null)
                                        {
                                            Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                            progress.dismiss();
                                            currentFragment.dismiss();
                                        }
                                        else
                                        {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();

                                        }
                                        // Closes the progress dialog for both outcomes; the
                                        // fragment is dismissed only on success.
                                        progress.dismiss();
                                    }
                                });
                            }
                        }
                        else
                        {
                            // Player 1's update failed; the message is kept and shown after player
                            // 2's game and the pairing are written, mirroring the failed-create
                            // path.
                            final String initialError = error.getMessage();

                            if (p.player2 != null && g2 == null) {
                                // Player 2 exists but no game created
                                Game.createNewGameWithPairing(p, 0, finalp2Result, (finalp2Result - finalp1Result), player2ThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, p2CP, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game g2, Exception error) {

                                        if (error == null) {

                                            // Game 2 has been created and Game 1 already has an object.
                                            p.isDone = true;
                                            p.player1Game = finalg1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null) {
                                                        // The remaining saves succeeded, but the first error
                                                        // is still reported and the fragment stays open.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();

                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {

                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else if (p.player2 != null)
                            {
                                // Player 2 already has a game, so we update it
                                g2.gameResult = finalp2Result;
                                g2.WHControlPoints = p2CP;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = player2ThumbResult;
                                g2.marginOfVictory = (finalp2Result - finalp1Result);
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String gameID, Exception error) {


                                        if (error == null)
                                        {
                                            p.isDone = true;
                                            p.player1Game = finalg1;
                                            p.player2Game = g2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String pairingID, Exception error) {
                                                    if (error == null)
                                                    {
                                                        // The pairing save succeeded, yet player 1's update
                                                        // error is what the user sees.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // An error occurred

                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // There is no game2, so we skip straight to saving the pairing

                                p.isDone = true;
                                // The updated player 1 game is attached even though its save
                                // reported an error.
                                p.player1Game = finalg1;

                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String pairingID, Exception error) {
                                        if (error == null)
                                        {
                                            // The pairing was saved, but player 1's error is what
                                            // is reported.
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                        progress.dismiss();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
        else if (p.player2 != null && g2 == null)
        {
            // Player 1 does not exist but Player 2 does and has no game created
            Game.createNewGameWithPairing(p, 0, finalp2Result, (finalp2Result - finalp1Result), player2ThumbResult, 0, 0, 0, 0, 0, 0, 0, 0, p2CP, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                // Only player 2 is present and has no game, so it is created with player 2's
                // values; player 1's result still sets the margin, e.g. player 2 winning gives 2 -
                // 0 = 2.
                @Override
                public void done(final Game g2, Exception error) {
                    if (error == null)
                    {
                        // Game created, now we add the game to the pairing and save the pairing itself.
                        p.isDone = true;
                        // player1Game is set to null explicitly, since player 1 is absent on this
                        // path.
                        p.player1Game = null;
                        p.player2Game = g2;

                        p.saveAsync(new BCPStringCallback<String>() {
                            @Override
                            public void done(String pairingID, Exception error) {
                                if (error == null)
                                {
                                    Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                    progress.dismiss();
                                    // Only a successful pairing save closes the fragment.
                                    currentFragment.dismiss();

                                }
                                else
                                {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                    progress.dismiss();
                                }
                            }
                        });
                    }
                    else
                    {
                        // An error occurred
                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();

                        progress.dismiss();
                    }
                }
            });
        }
        else if (p.player2 != null) {
            // Player 1 does not exist but Player 2 exists and already has a game

            g2.gameResult = finalp2Result;
            // Only player 2 is present with an existing game: it is updated and saved, then the
            // pairing.
            g2.WHControlPoints = p2CP;
            g2.WHArmyPoints = p2AP;
            g2.sportsThumbResult = player2ThumbResult;
            g2.marginOfVictory = (finalp2Result - finalp1Result);
            g2.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String gameID, Exception error) {


                    // Alias of the snapshot g2 captured for the nested pairing callback.
                    final Game newg2 = g2;


                    if (error == null) {
                        p.isDone = true;
                        // player1Game is cleared here too, matching the create path for a lone
                        // player 2.
                        p.player1Game = null;
                        p.player2Game = newg2;

                        p.saveAsync(new BCPStringCallback<String>() {
                            @Override
                            public void done(String pairingID, Exception error) {
                                if (error == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                                    progress.dismiss();
                                    currentFragment.dismiss();

                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                    progress.dismiss();
                                }
                            }
                        });
                    } else {
                        // An error occurred

                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        progress.dismiss();
                    }
                }
            });
        }
        else
        {
            // Neither player 1 nor player 2 have been loaded

            p.isDone = true;

            // With neither player present, the pairing is marked done and saved with its game
            // references untouched, so the entered winner and scores are not written to any game.
            p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String pairingID, Exception error) {
                    if (error == null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();

                        progress.dismiss();
                        currentFragment.dismiss();

                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + error.getMessage(), Toast.LENGTH_SHORT).show();

                    }

                    // Closes the progress dialog regardless of the outcome; the fragment is
                    // dismissed only on success.
                    progress.dismiss();
                }
            });
        }


    }

    /**
     * Forwards a Uri to the host only while attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener throws a RuntimeException at attach time,
        // before a view is created.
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
        // Cleared so the fragment keeps no reference to a detached activity; the dialog-building
        // methods cast this field, so they cannot run after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
