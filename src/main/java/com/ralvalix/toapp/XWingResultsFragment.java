/*
 * Lets a user enter the result of one two-player pairing: which player won and each player's
 * score. The dialog takes its pairing and a submit flag from sticky EventBus events, which it
 * removes in onCreateView. It prefills the form from any games the pairing already holds. On
 * submit it validates the input and hands winner and score values to saveResults. saveResults
 * shows a blocking progress dialog, creates or updates a Game for each present player in turn,
 * then saves the pairing with those games attached, and it closes the dialog only when every save
 * succeeded. collectPlayer1Info and collectPlayer2Info form a separate chain that checks each
 * player's password and may gather sportsmanship ballots before calling saveResults.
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
 * Dialog fragment whose fields are shared by the form and by the asynchronous save callbacks. It
 * must be attached to a host that implements OnFragmentInteractionListener, or onAttach throws.
 */
public class XWingResultsFragment extends DialogFragment {

    /**
     * Per-event points value added to every margin of victory that saveResults computes. It is set
     * once in onCreateView and is 0 when no current event is loaded.
     */
    private int pointsValue;
    /**
     * Blocking progress dialog that each saveResults call creates afresh. Every callback path that
     * ends a submission, whether it succeeded or failed, dismisses it.
     */
    private ProgressDialog progress;

    /**
     * The host activity, set in onAttach and cleared in onDetach. The collect methods cast it to
     * EventActivity to build their dialogs, so they can only run while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The pairing being edited, taken from the sticky event in onCreateView. saveResults changes
     * its isDone flag and its game fields and then saves it, so every save callback reads and
     * writes this one object.
     */
    private Pairing currentPairing;
    public XWingResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments. The pairing and the submit flag reach the fragment as EventBus sticky
     * events, and both must be posted before its view is created.
     */
    public static XWingResultsFragment newInstance() {
        XWingResultsFragment fragment = new XWingResultsFragment();

        return fragment;
    }

    /**
     * Adds nothing to the superclass; all setup happens in onCreateView, because that is where the
     * sticky events are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the form, consumes both sticky events so that a later dialog cannot pick up stale
     * data, prefills earlier results and wires the submit handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_xwing_results, container, false);

        // removeStickyEvent both returns the sticky Pairing and clears it, so each posted pairing
        // feeds one dialog only.
        currentPairing = EventBus.getDefault().removeStickyEvent(Pairing.class);
        // With no pairing posted, the dialog closes at once. The inflated view is still returned,
        // because the framework expects a view from this method.
        if (currentPairing == null) {
            dismiss();
            return view;
        }

        // Cached because saveResults uses it in its margin arithmetic. With no current event the
        // margins reduce to the bare score difference.
        if(PairingsContent.currentEvent != null){
            this.pointsValue = PairingsContent.currentEvent.pointsValue;
        }else{
            this.pointsValue = 0;
        }

        // The submit flag is consumed the same way. A Boolean must be posted sticky alongside the
        // pairing, because it is unboxed in the visibility check below.
        Boolean canSubmit = EventBus.getDefault().removeStickyEvent(Boolean.class);

        // These labels use the same ids as the winner radio buttons fetched below, so they are the
        // same views. The player names are therefore set directly on the radio buttons.
        final TextView winnerPlayer1Text = (TextView)view.findViewById(R.id.winnerPlayer1);
        final TextView winnerPlayer2Text = (TextView)view.findViewById(R.id.winnerPlayer2);
        final TextView player1ScoreLabel = (TextView)view.findViewById(R.id.player1ScoreLabel);
        final TextView player2ScoreLabel = (TextView)view.findViewById(R.id.player2ScoreLabel);

        // A missing player shows a dashed placeholder both as the winner choice and as the score
        // label. saveResults then skips any game for that player.
        if(currentPairing.player1 != null){
            winnerPlayer1Text.setText(currentPairing.player1.getFullName());
            player1ScoreLabel.setText(currentPairing.player1.getFullName());
        }else{
            winnerPlayer1Text.setText("-----");
            player1ScoreLabel.setText("-----");
        }
        if(currentPairing.player2 != null){
            winnerPlayer2Text.setText(currentPairing.player2.getFullName());
            player2ScoreLabel.setText(currentPairing.player2.getFullName());

        }else{
            winnerPlayer2Text.setText("-----");
            player2ScoreLabel.setText("-----");
        }


        final EditText player1ScoreInput = (EditText)view.findViewById(R.id.player1ScoreValue);
        final EditText player2ScoreInput = (EditText)view.findViewById(R.id.player2ScoreValue);
        final RadioButton winnerPlayer1Button = (RadioButton)view.findViewById(R.id.winnerPlayer1);
        final RadioButton winnerPlayer2Button = (RadioButton)view.findViewById(R.id.winnerPlayer2);
        Button submitButton = (Button)view.findViewById(R.id.genericResultsSubmitButton);

        // With submit disallowed the form can be viewed but not sent. GONE also removes the button
        // from the layout space.
        if( !canSubmit){
            submitButton.setVisibility(View.GONE);
        }else{
            submitButton.setVisibility(View.VISIBLE);
        }

        // Load existing game data
        if(currentPairing.player1Game != null){
            // From player 1's side, a gameResult of 2 means player 1 won and 0 means player 1
            // lost, matching the values the submit handler produces. Any other value leaves both
            // buttons unchecked.
            if(currentPairing.player1Game.gameResult == 2){
                winnerPlayer1Button.setChecked(true);
                winnerPlayer2Button.setChecked(false);
            }else if(currentPairing.player1Game.gameResult == 0){
                winnerPlayer1Button.setChecked(false);
                winnerPlayer2Button.setChecked(true);
            }else{
                winnerPlayer1Button.setChecked(false);
                winnerPlayer2Button.setChecked(false);
            }
            // The score is prefilled from WHArmyPoints, the field saveResults writes each player's
            // score into.
            player1ScoreInput.setText(String.valueOf(currentPairing.player1Game.WHArmyPoints));
        }
        // Player 2's game is applied after player 1's, so when both exist it decides the checked
        // buttons. For example, if both games hold 2, only player 2 ends up checked.
        if(currentPairing.player2Game != null){
            // From player 2's side, 2 means player 2 won, so the checks are mirrored relative to
            // the block above.
            if(currentPairing.player2Game.gameResult == 2){
                winnerPlayer1Button.setChecked(false);
                winnerPlayer2Button.setChecked(true);
            }else if(currentPairing.player2Game.gameResult == 0){
                winnerPlayer1Button.setChecked(true);
                winnerPlayer2Button.setChecked(false);
            }else{
                winnerPlayer1Button.setChecked(false);
                winnerPlayer2Button.setChecked(false);
            }
            player2ScoreInput.setText(String.valueOf(currentPairing.player2Game.WHArmyPoints));
        }

        // Reads the form again, checks it, converts the choice to 2/0 result values and calls
        // saveResults directly. No password or sportsmanship step runs on this path.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is the button, so the inputs are found by id under its
                // grandparent. This assumes the button sits two levels below a container that
                // holds the inputs.
                View parentView = (View) view.getParent().getParent();
                EditText player1ScoreInput = (EditText)parentView.findViewById(R.id.player1ScoreValue);
                EditText player2ScoreInput = (EditText)parentView.findViewById(R.id.player2ScoreValue);
                RadioButton winnerPlayer1Button = (RadioButton)parentView.findViewById(R.id.winnerPlayer1);
                RadioButton winnerPlayer2Button = (RadioButton)parentView.findViewById(R.id.winnerPlayer2);


                // Every value starts at 0. The loser's result stays 0, and both sportsmanship
                // values are never changed here, so they reach saveResults as 0.
                int player1Score = 0;
                int player2Score = 0;
                int sportsPlayer1Value = 0;
                int sportsPlayer2Value = 0;
                int winnerPlayer1Value = 0;
                int winnerPlayer2Value = 0;

                // Passes only when both score fields are non-empty and exactly one winner is
                // checked. The last two conditions together form an exclusive-or on the radio
                // buttons.
                if(!player1ScoreInput.getText().toString().equals("") &&
                        !player2ScoreInput.getText().toString().equals("") &&
                        (winnerPlayer1Button.isChecked() ||
                                winnerPlayer2Button.isChecked()) &&
                        (!winnerPlayer1Button.isChecked() ||
                                !winnerPlayer2Button.isChecked())){

                    try{
                        // Integer.parseInt throws NumberFormatException on text that is not
                        // numeric or is out of int range, such as "12a", and that lands in the
                        // catch below.
                        player1Score = Integer.parseInt(player1ScoreInput.getText().toString());
                        player2Score = Integer.parseInt(player2ScoreInput.getText().toString());

                        // The winner gets 2 and the loser 0. For example, checking player 2 gives
                        // winnerPlayer1Value 0 and winnerPlayer2Value 2. Resetting player 1's
                        // value to 0 only matters if both were checked, which the guard above
                        // already excludes.
                        if(winnerPlayer1Button.isChecked()){
                            winnerPlayer1Value = 2;
                        }
                        if(winnerPlayer2Button.isChecked()){
                            winnerPlayer2Value = 2;
                            winnerPlayer1Value = 0;
                        }

                        // Called inside the try, so anything saveResults throws synchronously is
                        // also reported by the invalid-scores toast below.
                        saveResults(winnerPlayer1Value, winnerPlayer2Value, player1Score, player2Score, sportsPlayer1Value, sportsPlayer2Value);

                    }catch (Exception e){
                        // Shown for a parse failure or any other exception from the block above.
                        // Nothing is saved and the form stays open.
                        Toast.makeText(getActivity().getApplicationContext(),
                                "The scores you entered are invalid.",
                                Toast.LENGTH_SHORT).show();
                    }

                } else if( winnerPlayer1Button.isChecked() && winnerPlayer2Button.isChecked() ){
                    // The failure messages are chosen in this order: both winners checked, then no
                    // winner checked, then the remaining case.
                    Toast.makeText(getActivity().getApplicationContext(), "Only one player can win this game.", Toast.LENGTH_SHORT).show();
                } else if( !winnerPlayer1Button.isChecked() && !winnerPlayer2Button.isChecked() ){
                    Toast.makeText(getActivity().getApplicationContext(), "You must select a winner for this game.", Toast.LENGTH_SHORT).show();
                } else {
                    // Reached only when exactly one winner is checked but at least one score field
                    // is empty.
                    Toast.makeText(getActivity().getApplicationContext(),
                            "You must enter scores for both players.",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }

    /**
     * Second step of the password chain: asks for player 2's password, optionally collects player
     * 2's ballot on player 1, then saves. The last parameter carries player 1's ballot on player
     * 2, which is why it is passed on as player 2's sports value. It needs currentPairing.player2
     * and PairingsContent.currentEvent to be non-null.
     */
    public void collectPlayer2Info(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1Score, final int player2Score, final int sportsPlayer2Value){
        // The context is the host cast to EventActivity, so a host of any other type fails here
        // with ClassCastException.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        builder.setTitle(currentPairing.player2.getFullName() + " Password:");

        final EditText p2Pwd = new EditText((EventActivity) mListener);
        // The password variation masks the typed characters.
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p2Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String player2Password = p2Pwd.getText().toString();

                // A wrong password only shows a toast. The dialog closes with the click and
                // nothing is saved, so the whole chain must be started again.
                if(!currentPairing.player2.passwordIsValid(player2Password)) {
                    // Password failed
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    //Run the sportsmanship ballot
                    if(PairingsContent.currentEvent.usingSports){
                        // List positions 0, 1 and 2 map to ballot values 2, 1 and 0 below.
                        CharSequence[] sportsItems = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");

                        sportsBuilder.setItems(sportsItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Player 2 is rating the opponent, so this ballot is saved as
                                // player 1's sports value. For example, choosing Average passes 1
                                // as sportsPlayer1Value, while player 1's earlier ballot goes
                                // through as sportsPlayer2Value.
                                int player2SportsBallot;
                                if(item == 0){//Positive
                                    player2SportsBallot = 2;
                                }else if(item == 1){//Average
                                    player2SportsBallot = 1;
                                }else{//Negative
                                    player2SportsBallot = 0;
                                }

                                //Call to save data with the player 2 sports ballot added
                                saveResults(winnerPlayer1Value, winnerPlayer2Value, player1Score, player2Score, player2SportsBallot, sportsPlayer2Value);
                            }
                        });
                        // If this list is dismissed without a choice, saveResults is never called
                        // and nothing is stored.
                        sportsBuilder.show();
                    }else{
                        //Call to save data without the sports ballot
                        saveResults(winnerPlayer1Value, winnerPlayer2Value, player1Score, player2Score, 0, 0);
                    }
                }
            }
        });
        // Cancelling ends the chain; no results are saved.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show returns at once; everything after this happens in the button callbacks.
        builder.show();
    }


    /**
     * First step of the password chain: asks for player 1's password, optionally collects player
     * 1's ballot on player 2, then continues to collectPlayer2Info. The submit button does not use
     * this chain; it calls saveResults directly. It needs both players to be present, since the
     * next step reads player 2's name.
     */
    public void collectPlayer1Info(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1Score, final int player2Score){
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        builder.setTitle(currentPairing.player1.getFullName() + " Password:");

        final EditText p1Pwd = new EditText((EventActivity) mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String player1Password = p1Pwd.getText().toString();

                // On a wrong password the chain stops here with a toast, and player 2 is never
                // asked.
                if(!currentPairing.player1.passwordIsValid(player1Password)) {
                    // Password failed
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    //Run the sportsmanship ballot
                    if(PairingsContent.currentEvent.usingSports){
                        // Offered only when the current event uses sportsmanship scoring;
                        // otherwise player 1's ballot is passed on as 0.
                        CharSequence[] sportsItems = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder sportsBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        sportsBuilder.setTitle("How was your opponent's sportsmanship?");

                        sportsBuilder.setItems(sportsItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Player 1 is rating player 2, so this value travels in
                                // collectPlayer2Info's last parameter and ends up as player 2's
                                // sports value.
                                int player1SportsBallot;
                                if(item == 0){//Positive
                                    player1SportsBallot = 2;
                                }else if(item == 1){//Average
                                    player1SportsBallot = 1;
                                }else{//Negative
                                    player1SportsBallot = 0;
                                }

                                //Call to collect the player 2 password/collect ballot
                                collectPlayer2Info(winnerPlayer1Value, winnerPlayer2Value, player1Score, player2Score, player1SportsBallot);

                            }
                        });
                        sportsBuilder.show();
                    }else {
                        //Call to collect the player 2 password/collect ballot
                        collectPlayer2Info(winnerPlayer1Value, winnerPlayer2Value, player1Score, player2Score, 0);
                    }
                }
            }
        });
        // Cancelling before player 2 is asked ends the chain with nothing saved.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Saves the results in a fixed order: player 1's game, then player 2's game, then the pairing,
     * with each step started from the previous step's callback. A missing game is created with
     * Game.createNewGameWithPairing; an existing one has its fields overwritten and is saved. Each
     * margin is the player's own score minus the opponent's plus pointsValue. For example, with
     * scores 150 and 100 and pointsValue 200, player 1 gets 250 and player 2 gets 150.
     */
    public void saveResults(int winnerPlayer1Value, int winnerPlayer2Value, int player1Score, int player2Score, int sportsPlayer1Value, int sportsPlayer2Value) {
        // Shown before any save starts and cannot be cancelled, so the user cannot return to the
        // form until a callback dismisses it.
        progress = new ProgressDialog (getContext());
        progress.setTitle ("Loading");
        progress.setMessage ("Submitting your results...");
        progress.setCancelable (false); // disable dismiss by tapping outside of the dialog
        progress.show ();

        // Read once, before any callback runs. The branches below choose between creating and
        // updating a game by whether these are null.
        Game basePlayer1Game = currentPairing.player1Game;
        Game basePlayer2Game = currentPairing.player2Game;

        // A null player 1 means the slot is empty. The final else branch handles that case and
        // marks the pairing done without any player 1 step.
        if (currentPairing.player1 != null) {
            if (basePlayer1Game == null) {
                // Create a game, then save the pairing
                final XWingResultsFragment currentFragment = this;
                // Creates player 1's game from winnerPlayer1Value, the margin player1Score -
                // player2Score + pointsValue, sportsPlayer1Value and player1Score, with every
                // other numeric argument 0.
                Game.createNewGameWithPairing(currentPairing, 0, winnerPlayer1Value, player1Score - player2Score + pointsValue, sportsPlayer1Value, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1Score, 0, 0, 0, 0, 0, 0, 0, 0, currentPairing.player1, null, new BCPGameCallback<Game>() {
                    @Override
                    public void done(final Game player1Game, Exception e) {
                        // A failure on player 1's game is reported only after player 2's game and the pairing, not done, are saved
                        final Exception initialError = e;

                        // After player 1's step, player 2 is handled in one of three ways: create
                        // a game, update the existing one, or skip when player 2 is absent.
                        if (currentPairing.player2 != null && basePlayer2Game == null) {
                            // Create a game, then save the pairing
                            Game.createNewGameWithPairing(currentPairing, 0, winnerPlayer2Value, player2Score - player1Score + pointsValue, sportsPlayer2Value, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2Score, 0, 0, 0, 0, 0, 0, 0, 0, currentPairing.player2, null, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game player2Game, Exception e) {
                                    // A failed player 2 game stops the chain before the pairing is
                                    // saved, so the pairing keeps its old game references and its
                                    // old isDone value. Only player 2's error is shown in that
                                    // case.
                                    if (e != null) {
                                        // Report error and return
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "An error occured while saving your submission: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();

                                        progress.dismiss();

                                        return;
                                    }

                                    // The pairing is marked done only if player 1's step also
                                    // succeeded. Both game references are attached before the
                                    // single pairing save.
                                    currentPairing.isDone = initialError == null;
                                    currentPairing.player1Game = player1Game;
                                    currentPairing.player2Game = player2Game;

                                    currentPairing.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                // Even when the pairing saves, an earlier player 1
                                                // error is reported and the dialog stays open. A
                                                // retry then takes the update branch for any game
                                                // now attached to the pairing.
                                                if (initialError == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "Submission successful!",
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();

                                                    // The results dialog closes only here, after every
                                                    // step has succeeded.
                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "An error occured while saving your submission: " + initialError.getMessage(),
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();
                                                }

                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(),
                                                        "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();

                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                        } else if (currentPairing.player2 != null) {
                            // Player 2 already has a game, so its result, margin, score and sports
                            // value are overwritten in memory before it is saved.
                            basePlayer2Game.gameResult = winnerPlayer2Value;
                            basePlayer2Game.marginOfVictory = player2Score - player1Score + pointsValue;
                            basePlayer2Game.WHArmyPoints = player2Score;
                            basePlayer2Game.sportsThumbResult = sportsPlayer2Value;
                            // Otherwise save game result, then save the pairing
                            basePlayer2Game.saveAsync(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    // The same object that was changed above, now saved.
                                    Game player2Game = basePlayer2Game;
                                    if (e != null) {
                                        // Report error and return
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "An error occured while saving your submission: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();

                                        progress.dismiss();

                                        return;
                                    }

                                    // Same rule as the create branch: isDone depends on player 1's
                                    // outcome, and both games are linked before the pairing is
                                    // saved.
                                    currentPairing.isDone = initialError == null;
                                    currentPairing.player1Game = player1Game;
                                    currentPairing.player2Game = player2Game;

                                    currentPairing.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                if (initialError == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "Submission successful!",
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();

                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "An error occured while saving your submission: " + initialError.getMessage(),
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();
                                                }

                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(),
                                                        "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();

                                                progress.dismiss();
                                            }
                                        }
                                    });

                                }
                            });
                        } else {
                            // Player 2 is absent, so only player 1's game is linked. The pairing's
                            // player2Game is left as it is.
                            currentPairing.isDone = initialError == null;
                            currentPairing.player1Game = player1Game;

                            currentPairing.saveAsync(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    if (e == null) {
                                        if (initialError == null) {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    "Submission successful!",
                                                    Toast.LENGTH_SHORT).show();

                                            progress.dismiss();

                                            currentFragment.dismiss();
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    "An error occured while saving your submission: " + initialError.getMessage(),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "An error occured while saving your submission: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    // Dismissed after either outcome, so it covers the failure
                                    // branches above, which do not dismiss it themselves.
                                    progress.dismiss();
                                }
                            });

                        }
                    }
                });
            } else {
                // Player 1 already has a game, so it is overwritten with the same values the
                // create call would use and then saved. A save error here becomes the initialError
                // below.
                basePlayer1Game.gameResult = winnerPlayer1Value;
                basePlayer1Game.marginOfVictory = player1Score - player2Score + pointsValue;
                basePlayer1Game.WHArmyPoints = player1Score;
                basePlayer1Game.sportsThumbResult = sportsPlayer1Value;
                final XWingResultsFragment currentFragment = this;
                basePlayer1Game.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        // The updated object itself is what gets linked to the pairing, whatever
                        // the save outcome.
                        Game player1Game = basePlayer1Game;
                        // A failure on player 1's game is reported only after player 2's game and the pairing, not done, are saved
                        final Exception initialError = e;

                        // Same three-way handling of player 2 as after creating player 1's game.
                        if (currentPairing.player2 != null && basePlayer2Game == null) {
                            // Create a game, then save the pairing
                            Game.createNewGameWithPairing(currentPairing, 0, winnerPlayer2Value, player2Score - player1Score + pointsValue, sportsPlayer2Value, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2Score, 0, 0, 0, 0, 0, 0, 0, 0, currentPairing.player2, null, new BCPGameCallback<Game>() {
                                @Override
                                public void done(Game player2Game, Exception e) {
                                    // A failed player 2 create ends the submission here; the
                                    // pairing is not saved.
                                    if (e != null) {
                                        // Report error and return
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "An error occured while saving your submission: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();

                                        progress.dismiss();

                                        return;
                                    }

                                    // Done only when player 1's update also succeeded.
                                    currentPairing.isDone = initialError == null;
                                    currentPairing.player1Game = player1Game;
                                    currentPairing.player2Game = player2Game;

                                    currentPairing.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                if (initialError == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "Submission successful!",
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();

                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "An error occured while saving your submission: " + initialError.getMessage(),
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();
                                                }

                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(),
                                                        "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();

                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                        } else if (currentPairing.player2 != null) {
                            // Updates player 2's existing game with mirrored margin arithmetic:
                            // player2Score - player1Score + pointsValue.
                            basePlayer2Game.gameResult = winnerPlayer2Value;
                            basePlayer2Game.marginOfVictory = player2Score - player1Score + pointsValue;
                            basePlayer2Game.WHArmyPoints = player2Score;
                            basePlayer2Game.sportsThumbResult = sportsPlayer2Value;
                            // Otherwise save game result, then save the pairing
                            basePlayer2Game.saveAsync(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    Game player2Game = basePlayer2Game;
                                    if (e != null) {
                                        // Report error and return
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "An error occured while saving your submission: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();

                                        progress.dismiss();

                                        return;
                                    }

                                    // Both games are linked; isDone reflects player 1's save
                                    // result.
                                    currentPairing.isDone = initialError == null;
                                    currentPairing.player1Game = player1Game;
                                    currentPairing.player2Game = player2Game;

                                    currentPairing.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                if (initialError == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "Submission successful!",
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();

                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(),
                                                            "An error occured while saving your submission: " + initialError.getMessage(),
                                                            Toast.LENGTH_SHORT).show();

                                                    progress.dismiss();
                                                }

                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(),
                                                        "An error occured while saving your submission: " + e.getMessage(),
                                                        Toast.LENGTH_SHORT).show();

                                                progress.dismiss();
                                            }
                                        }
                                    });

                                }
                            });

                        } else {
                            // No player 2: only player 1's game is linked before the pairing is
                            // saved.
                            currentPairing.isDone = initialError == null;
                            currentPairing.player1Game = player1Game;

                            currentPairing.saveAsync(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    if (e == null) {
                                        if (initialError == null) {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    "Submission successful!",
                                                    Toast.LENGTH_SHORT).show();

                                            progress.dismiss();

                                            currentFragment.dismiss();
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    "An error occured while saving your submission: " + initialError.getMessage(),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                "An error occured while saving your submission: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    // Runs after every outcome of the pairing save.
                                    progress.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Player 1 is absent, so only player 2's game, if player 2 exists, is saved. Player
            // 2's margin still subtracts player1Score, which the form required the user to enter.
            if (currentPairing.player2 != null && basePlayer2Game == null) {
                // Create a game, then save the pairing
                final XWingResultsFragment currentFragment = this;
                Game.createNewGameWithPairing(currentPairing, 0, winnerPlayer2Value, player2Score - player1Score + pointsValue, sportsPlayer2Value, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2Score, 0, 0, 0, 0, 0, 0, 0, 0, currentPairing.player2, null, new BCPGameCallback<Game>() {
                    @Override
                    public void done(Game player2Game, Exception e) {
                        if (e != null) {
                            // Report error and return
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "An error occured while saving your submission: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();

                            progress.dismiss();

                            return;
                        }

                        // There is no player 1 step that could fail, so a successful player 2 game
                        // always marks the pairing done. Player 1's game reference is cleared.
                        currentPairing.isDone = true;
                        currentPairing.player1Game = null;
                        currentPairing.player2Game = player2Game;

                        currentPairing.saveAsync(new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "Submission successful!",
                                            Toast.LENGTH_SHORT).show();

                                    progress.dismiss();

                                    currentFragment.dismiss();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "An error occured while saving your submission: " + e.getMessage(),
                                            Toast.LENGTH_SHORT).show();

                                    progress.dismiss();
                                }
                            }
                        });
                    }
                });
            } else if (currentPairing.player2 != null) {
                // Updates player 2's existing game with the same values the create call above
                // would use.
                basePlayer2Game.gameResult = winnerPlayer2Value;
                basePlayer2Game.marginOfVictory = player2Score - player1Score + pointsValue;
                basePlayer2Game.WHArmyPoints = player2Score;
                basePlayer2Game.sportsThumbResult = sportsPlayer2Value;
                // Otherwise save game result, then save the pairing
                final XWingResultsFragment currentFragment = this;
                basePlayer2Game.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        Game player2Game = basePlayer2Game;
                        if (e != null) {
                            // Report error and return
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "An error occured while saving your submission: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();

                            progress.dismiss();

                            return;
                        }

                        // Same rule as the create path: done, with no player 1 game.
                        currentPairing.isDone = true;
                        currentPairing.player1Game = null;
                        currentPairing.player2Game = player2Game;

                        currentPairing.saveAsync(new BCPStringCallback<String>() {
                            @Override
                            public void done(String s, Exception e) {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "Submission successful!",
                                            Toast.LENGTH_SHORT).show();

                                    progress.dismiss();

                                    currentFragment.dismiss();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            "An error occured while saving your submission: " + e.getMessage(),
                                            Toast.LENGTH_SHORT).show();

                                    progress.dismiss();
                                }
                            }
                        });

                    }
                });
            } else {
                // Neither player is present, so there is no game to store; the pairing is simply
                // marked done and saved.
                currentPairing.isDone = true;
                final XWingResultsFragment currentFragment = this;
                currentPairing.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e == null) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Submission successful!",
                                    Toast.LENGTH_SHORT).show();

                            progress.dismiss();

                            currentFragment.dismiss();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "An error occured while saving your submission: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Runs after either outcome. On failure the dialog stays open so the user
                        // can try again.
                        progress.dismiss();
                    }
                });
            }
        }


    }


    /**
     * Forwards a Uri to the host while it is attached; after onDetach this does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails as soon as the fragment is attached if the host does not implement the interface,
        // rather than later when the listener is used.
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
        // Cleared on detach so the fragment keeps no reference to the activity. The collect
        // methods need it set, so they must not run after this.
        mListener = null;
    }

    /**
     * Callback contract the host activity must implement to receive Uri notifications through
     * onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
