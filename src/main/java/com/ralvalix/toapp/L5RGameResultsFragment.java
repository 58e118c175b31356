/*
 * Shows a dialog for entering the result of one paired game between two players, then writes it
 * back. onCreateView takes the pairing and a submit flag from EventBus sticky events, labels and
 * preselects two result spinners from any games already on the pairing, and on submit turns the
 * pair of selections into result codes and points. Submitting then runs a chain of dialogs: player
 * 1's PIN, an optional sportsmanship rating of the opponent, player 2's PIN and rating, and
 * finally saveResults. saveResults creates or updates each player's Game and then saves the
 * pairing. All steps share the pairing held in p and the attached listener, which the dialogs use
 * as an EventActivity.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link L5RGameResultsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link L5RGameResultsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class L5RGameResultsFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach. The PIN and rating dialogs cast it to EventActivity
     * for their Context, so those dialogs need the fragment attached to that activity.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Pairing taken from the EventBus sticky event in onCreateView. Every later step reads its
     * players and games, and saveResults writes the result back into it.
     */
    private Pairing p;
    /**
     * Created fresh by each saveResults call and dismissed by whichever callback ends the save
     * chain, on success or on failure.
     */
    private ProgressDialog progress;
    TextView player1GRLabel, player2GRLabel;
    /**
     * Preselected from existing games in onCreateView, then looked up again from the view tree
     * when submit is clicked.
     */
    Spinner player1Result, player2Result;
    /**
     * Shown only when the sticky Boolean posted with the pairing is true.
     */
    Button submitButton;

    /**
     * Empty constructor, because the framework recreates fragments through it; no state is passed
     * here.
     */
    public L5RGameResultsFragment() {
    }

    /**
     * Takes no arguments. Its data arrives through EventBus sticky events, which a caller must
     * post before the view is created because onCreateView removes them.
     */
    public static L5RGameResultsFragment newInstance() {
        L5RGameResultsFragment fragment = new L5RGameResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the view and prepares the dialog from the sticky events. It returns the inflated view
     * even when it dismisses itself for lack of a pairing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_l5r_game_results, container, false);
        // removeStickyEvent returns the stored Pairing and clears it, so each posted pairing is
        // used by one dialog only; opening the dialog again needs a new post.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        // With no pairing there is nothing to show, so the dialog closes at once. The unpopulated
        // view is still returned because onCreateView must return one.
        if (p == null) {
            dismiss();
            return rootView;
        }
        // The Boolean sticky event is consumed the same way, and below it decides whether results
        // can be submitted or only viewed.
        Boolean canSubmit = EventBus.getDefault().removeStickyEvent(Boolean.class);

        //Find our views
        player1GRLabel = (TextView) rootView.findViewById(R.id.player1GRLabel);
        player2GRLabel = (TextView) rootView.findViewById(R.id.player2GRLabel);

        //Label the game results
        player1GRLabel.setText(p.player1.getFullName() + " Game Result");
        player2GRLabel.setText(p.player2.getFullName() + " Game Result");

        //Find the result spinners
        player1Result = (Spinner) rootView.findViewById(R.id.player1GRspinner);
        player2Result = (Spinner) rootView.findViewById(R.id.player2GRSpinner);

        submitButton = (Button) rootView.findViewById(R.id.l5rResultsSubmitButton);
        // GONE also removes the button from the layout, which leaves a view-only dialog showing
        // the preselected results.
        if(!canSubmit) {
            submitButton.setVisibility(View.GONE);
        }
        else {
            submitButton.setVisibility(View.VISIBLE);
        }
        // Preselects from a game already saved for player 1. The checks invert what submit writes:
        // result 2 with 10 points is a Win, 2 with other points (6) a Modified Win, 0 with 1 point
        // a Loss, and 0 with other points (0) a Modified Loss. Spinner indexes 0 to 3 are
        // therefore taken to list the entries in that order. Any other gameResult leaves the
        // spinner on its default.
        if(p.player1Game != null) {
            if(p.player1Game.gameResult == 2 && p.player1Game.gamePoints == 10) {
                player1Result.setSelection(0);
            }
            else if(p.player1Game.gameResult == 2) {
                player1Result.setSelection(1);
            }
            else if(p.player1Game.gameResult == 0 && p.player1Game.gamePoints == 1) {
                player1Result.setSelection(2);
            }
            else if(p.player1Game.gameResult == 0) {
                player1Result.setSelection(3);
            }
        }
        // Same mapping for player 2. For example, a game stored as result 2 with 6 points selects
        // index 1.
        if(p.player2Game != null) {
            if(p.player2Game.gameResult == 2 && p.player2Game.gamePoints == 10) {
                player2Result.setSelection(0);
            }
            else if(p.player2Game.gameResult == 2) {
                player2Result.setSelection(1);
            }
            else if(p.player2Game.gameResult == 0 && p.player2Game.gamePoints == 1) {
                player2Result.setSelection(2);
            }
            else if(p.player2Game.gameResult == 0) {
                player2Result.setSelection(3);
            }
        }
        // Maps the two text selections to result codes and points. Only four consistent pairs are
        // accepted.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbs two parents up from the button and searches that view for the spinners.
                // The button must therefore stay nested two levels under a view that contains both
                // spinners.
                View v2 = (View) v.getParent().getParent();
                //Get the player's results
                player1Result = (Spinner) v2.findViewById(R.id.player1GRspinner);
                player2Result = (Spinner) v2.findViewById(R.id.player2GRSpinner);
                // The selected entry's text is compared with exact strings below, so renaming the
                // spinner entries would make every pair invalid.
                String player1Selected = player1Result.getSelectedItem().toString();
                String player2Selected = player2Result.getSelectedItem().toString();
                // Result codes use 2 for a win and 0 for a loss. Points are 10 and 1 for a plain
                // result, 6 and 0 for a modified one.
                int winner1;
                int winner2;
                int player1Points;
                int player2Points;
                //Case 1: win
                if(player1Selected.equals("Win") && player2Selected.equals("Loss")) {
                    // Win against Loss scores 10 to 1, so saveResults later records margins of 9
                    // and -9.
                    winner1 = 2;
                    winner2 = 0;
                    player1Points = 10;
                    player2Points = 1;
                }
                //Case 2: modified win
                else if(player1Selected.equals("Modified Win") && player2Selected.equals("Modified Loss")) {
                    // Modified Win against Modified Loss scores 6 to 0, giving margins of 6 and
                    // -6.
                    winner1 = 2;
                    winner2 = 0;
                    player1Points = 6;
                    player2Points = 0;
                }
                //Case 3: loss
                else if(player1Selected.equals("Loss") && player2Selected.equals("Win")) {
                    // Mirror of the Win case with player 2 ahead: 1 to 10, margins -9 and 9.
                    winner1 = 0;
                    winner2 = 2;
                    player1Points = 1;
                    player2Points = 10;
                }
                //Case 4: modified loss
                else if(player1Selected.equals("Modified Loss") && player2Selected.equals("Modified Win")) {
                    // Mirror of the modified case with player 2 ahead: 0 to 6, margins -6 and 6.
                    winner1 = 0;
                    winner2 = 2;
                    player1Points = 0;
                    player2Points = 6;
                }
                //If any other combination is selected, inform the players that their submission is invalid
                else {
                    // Mismatched pairs, such as Win with Win or Win with Modified Loss, stop here
                    // and no PIN dialog opens.
                    Toast.makeText(getActivity(), "The victory conditions you have entered are invalid.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Submitting from the button starts the PIN prompts, which collect sportsmanship
                // and then save.
                collectPlayer1Info(winner1, winner2, player1Points, player2Points);
            }
        });
        return rootView;
    }

    /**
     * Second PIN step. Its player2Sports argument is player 1's rating of player 2. Player 2's own
     * rating of player 1 is passed as the player1Sports argument of saveResults, so each player's
     * sportsmanship score comes from the opponent.
     */
    public void collectPlayer2Info(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1GamePoints, final int player2GamePoints, final int player2Sports) {
        // Builds the dialog on the attached activity. The cast throws ClassCastException if the
        // host is not an EventActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        final int player1GP = player1GamePoints;
        final int player2GP = player2GamePoints;
        final int winnerPlayer1 = winnerPlayer1Value;
        final int winnerPlayer2 = winnerPlayer2Value;
        final int player2Score = player2Sports;
        builder.setTitle(p.player2.getFullName() + " Event PIN:");

// Set up the input
        final EditText p2Pwd = new EditText((EventActivity) mListener);
// Specify the type of input expected
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The EditText is the dialog's only content, and its text is read only when Submit is
        // pressed.
        builder.setView(p2Pwd);

// Set up the buttons
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            // A standard AlertDialog closes after any of its buttons is pressed. A wrong PIN
            // therefore ends the chain, nothing is saved, and the players must press submit again.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pin = p2Pwd.getText().toString();
                // Checks the entered text against the pairing's player 2. The toast uses the
                // application context.
                if(!p.player2.passwordIsValid(pin)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Sportsmanship is asked only when the static current event has usingSports
                    // set. Otherwise both scores are saved as 0.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder builder2 = new AlertDialog.Builder((EventActivity) mListener);
                        builder2.setTitle("How was your opponent's sportsmanship?");
                        builder2.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Positive maps to 2, Average to 1 and Negative to 0. result
                                // starts at 0, so item 2 needs no branch.
                                int result = 0;
                                if (item == 0)
                                    result = 2;
                                else if (item == 1)
                                    result = 1;
                                // Player 2's rating becomes player 1's score. Example: player 1
                                // picks Positive (2) and player 2 picks Negative (0), so player 1
                                // is saved with 0 and player 2 with 2.
                                saveResults(winnerPlayer1, winnerPlayer2, player1GP, player2GP, result, player2Score);
                            }
                        });
                        // The chain continues only from a tap on a list item. Closing the list
                        // without choosing saves nothing.
                        builder2.show();
                    } else {
                        saveResults(winnerPlayer1, winnerPlayer2, player1GP, player2GP, 0, 0);
                    }
                }

            }
        });
        // Cancel closes this PIN dialog and drops player 1's PIN and rating; nothing is saved.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Shown without waiting; the rest of the flow runs from the button callbacks.
        builder.show();
    }

    /**
     * First PIN step, opened by submit with the four values decided there. After a correct PIN and
     * an optional rating it calls collectPlayer2Info, passing player 1's rating of the opponent.
     */
    public void collectPlayer1Info(final int winnerPlayer1Value, final int winnerPlayer2Value, final int player1GamePoints, final int player2GamePoints) {
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        final int player1GP = player1GamePoints;
        final int player2GP = player2GamePoints;
        final int winnerPlayer1 = winnerPlayer1Value;
        final int winnerPlayer2 = winnerPlayer2Value;
        builder.setTitle(p.player1.getFullName() + " Event PIN:");

// Set up the input
        final EditText p1Pwd = new EditText((EventActivity) mListener);
// Specify the type of input expected
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);

// Set up the buttons
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pin = p1Pwd.getText().toString();
                // A wrong PIN shows a toast and ends the chain here, before player 2 is asked.
                if(!p.player1.passwordIsValid(pin)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Same usingSports check as in collectPlayer2Info.
                    if (PairingsContent.currentEvent.usingSports) {
                        final CharSequence[] items = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder builder2 = new AlertDialog.Builder((EventActivity) mListener);
                        builder2.setTitle("How was your opponent's sportsmanship?");
                        builder2.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // This rating is passed on as player 2's score.
                                int result = 0;
                                if (item == 0)
                                    result = 2;
                                else if (item == 1)
                                    result = 1;
                                // Player 1's rating becomes collectPlayer2Info's player2Sports
                                // argument. For example, Average carries 1 forward.
                                collectPlayer2Info(winnerPlayer1, winnerPlayer2, player1GP, player2GP, result);
                            }
                        });
                        builder2.show();
                    } else {
                        // Without sportsmanship, 0 is carried forward as player 2's score.
                        collectPlayer2Info(winnerPlayer1, winnerPlayer2, player1GP, player2GP, 0);
                    }
                }

            }
        });
        // Cancel closes only the PIN prompt; the results dialog stays open so the pair can submit
        // again.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Writes the two games and then the pairing, each as a nested async callback. Player 1's game
     * is created if the pairing has none, or else updated in place and saved. Player 2's game
     * follows the same rule afterwards, even when player 1's save failed. The pairing is marked
     * done and saved only after player 2's game succeeds. The fragment closes only when every step
     * succeeds. Otherwise the toast shows the error of the last failing step, and player 1's error
     * appears only if everything after it succeeded.
     */
    public void saveResults(final int winnerPlayer1, final int winnerPlayer2, final int player1GamePoints, final int player2GamePoints, int player1Sports, final int player2Sports) {
        // Not cancelable, so the user cannot dismiss it while saves are pending. Each callback
        // that ends the chain dismisses it.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        progress.show();
        // Snapshot of the games present before saving. A null game means a new Game is created
        // rather than an existing one updated.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        final int p1GP = player1GamePoints;
        final int p2GP = player2GamePoints;
        final int p2Result = winnerPlayer2;
        final int p1Result = winnerPlayer1;
        final int p1Sports = player1Sports;
        final int p2Sports = player2Sports;
        // Kept so the nested callbacks can dismiss this dialog, because inside them this refers to
        // the anonymous callback.
        final DialogFragment currentFragment = this;
        if(p.player1 != null) {
            if (g1 == null) {
                // Creates player 1's game with its points, result code, margin p1GP - p2GP (Win:
                // 10 - 1 = 9) and the sportsmanship score that player 2 gave.
                Game.createNewGameWithPairing(p, p1GP, p1Result, p1GP - p2GP, p1Sports, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player1, null, new BCPGameCallback<Game>() {
                            @Override
                            public void done(final Game player1GameResult, Exception e) {
                                if (e == null) {
                                    // Player 2's game is handled only inside player 1's save
                                    // callback, so the two writes run one after the other.
                                    if (g2 == null) {
                                        // Player 2's margin is the negation of player 1's. For
                                        // example, Loss against Win gives -9 and Modified Loss
                                        // gives -6.
                                        Game.createNewGameWithPairing(p, p2GP, p2Result, p2GP - p1GP, p2Sports, 0, 0,
                                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(Game player2Game, Exception e) {
                                                        if (e == null) {
                                                            // The done flag and both game references are set on
                                                            // the pairing just before it is saved, and only
                                                            // after both games have saved.
                                                            p.isDone = true;
                                                            // player1GameResult is the game that the first
                                                            // create call returned.
                                                            p.player1Game = player1GameResult;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String response, Exception e) {
                                                                    // Full success: confirm, close the progress dialog,
                                                                    // then close the results dialog.
                                                                    if (e == null) {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                        currentFragment.dismiss();
                                                                    } else {
                                                                        // A failed pairing save keeps the results dialog
                                                                        // open so the players can retry.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }

                                                }
                                        );
                                    } else {
                                        // An existing player 2 game is changed in place before
                                        // saving, so the object keeps the new values even if the
                                        // save fails.
                                        g2.gameResult = p2Result;
                                        g2.gamePoints = p2GP;
                                        g2.marginOfVictory = p2GP - p1GP;
                                        g2.sportsThumbResult = p2Sports;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = player1GameResult;
                                                    p.player2Game = g2;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            if (e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                currentFragment.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Player 1's save failed. Its message is kept, and player 2's
                                    // game and the pairing are still written, but the dialog stays
                                    // open.
                                    final String initialError = e.getMessage();
                                    if (g2 == null) {
                                        Game.createNewGameWithPairing(p, p2GP, p2Result, p2GP - p1GP, p2Sports, 0, 0,
                                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(Game player2Game, Exception e) {
                                                        if (e == null) {
                                                            p.isDone = true;
                                                            p.player1Game = player1GameResult;
                                                            p.player2Game = player2Game;
                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String response, Exception e) {
                                                                    if (e == null) {
                                                                        // Even when the remaining saves succeeded, the toast
                                                                        // reports player 1's failure and the results dialog
                                                                        // stays open.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    } else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }

                                                }
                                        );
                                    } else {
                                        g2.gameResult = p2Result;
                                        g2.gamePoints = p2GP;
                                        g2.marginOfVictory = p2GP - p1GP;
                                        g2.sportsThumbResult = p2Sports;
                                        g2.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = player1GameResult;
                                                    p.player2Game = g2;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            if (e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
            } else {
                // Existing player 1 game: it is overwritten in place with the new result, points,
                // margin and sportsmanship score, then saved.
                g1.gameResult = p1Result;
                g1.gamePoints = p1GP;
                g1.marginOfVictory = p1GP - p2GP;
                g1.sportsThumbResult = p1Sports;
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(final String response, Exception e) {
                        if (e == null) {
                            // From here the steps repeat the branches of the create path above,
                            // with g1 as player 1's game.
                            if (g2 == null) {
                                Game.createNewGameWithPairing(p, p2GP, p2Result, p2GP - p1GP, p2Sports, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(Game player2Game, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            if (e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                currentFragment.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }

                                        }
                                );
                            } else {
                                // Both games already existed, so both are updated in place, player
                                // 1's first.
                                g2.gameResult = p2Result;
                                g2.gamePoints = p2GP;
                                g2.marginOfVictory = p2GP - p1GP;
                                g2.sportsThumbResult = p2Sports;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String response, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String response, Exception e) {
                                                    if (e == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        currentFragment.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        } else {
                            // Same failure handling as when a new player 1 game could not be
                            // created: the error is kept and reported after the remaining saves.
                            final String initialError = e.getMessage();
                            if (g2 == null) {
                                Game.createNewGameWithPairing(p, p2GP, p2Result, p2GP - p1GP, p2Sports, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(Game player2Game, Exception e) {
                                                if (e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = g1;
                                                    p.player2Game = player2Game;
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String response, Exception e) {
                                                            if (e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }

                                        }
                                );
                            } else {
                                g2.gameResult = p2Result;
                                g2.gamePoints = p2GP;
                                g2.marginOfVictory = p2GP - p1GP;
                                g2.sportsThumbResult = p2Sports;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String response, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = g2;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String response, Exception e) {
                                                    if (e == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards a Uri to the host while attached. After onDetach the listener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Requires the host to implement OnFragmentInteractionListener and throws RuntimeException
     * otherwise. The PIN dialogs also need the host to be an EventActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Clears the listener so the fragment holds no reference to the detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Single callback to the host, taking a Uri.
         */
        public void onFragmentInteraction(Uri uri);
    }

}
