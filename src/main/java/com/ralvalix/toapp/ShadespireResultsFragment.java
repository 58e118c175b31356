/*
 * Shows a dialog for entering a two-player Shadespire result (each player's wins and glory) and
 * writes it to the pairing's Game records. The pairing and a flag saying whether saving is allowed
 * arrive as sticky EventBus events that onCreateView consumes, so they must be posted before the
 * fragment's view is built. Submitting parses the four fields, derives a 2/1/0 result per player
 * from the wins, and calls saveResults. collectPlayer1Info and collectPlayer2Info form a
 * PIN-checked route that gathers optional sportsmanship ratings first and ends in the same
 * saveResults call. saveResults chains asynchronous saves (player one's game, player two's game,
 * then the pairing marked done) and closes the dialog only when every step succeeds.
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

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link ShadespireResultsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShadespireResultsFragment extends DialogFragment {

    /**
     * Progress spinner shown while saveResults runs. It is stored in a field so that the nested
     * save callbacks, which run later, can dismiss it. Each saveResults call replaces it with a
     * new instance.
     */
    private ProgressDialog progress;
    /**
     * Pairing consumed from the sticky event in onCreateView. Every other method reads its players
     * and games, so none of them may run before the view is created. saveResults also writes the
     * new games and the done flag back into it.
     */
    private Pairing p;
    /**
     * Host set in onAttach and cleared in onDetach. The PIN and sportsmanship dialogs cast it to
     * EventActivity to use it as their context, so those dialogs need the host to be an
     * EventActivity that is still attached.
     */
    private OnFragmentInteractionListener mListener;

    public ShadespireResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets no bundle. The pairing and the save flag reach the fragment
     * through sticky EventBus events instead, and those events must be posted before the
     * fragment's view is created.
     */
    public static ShadespireResultsFragment newInstance() {
        ShadespireResultsFragment fragment = new ShadespireResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated up front so that a view can be returned even on the early-exit path below.
        View view = inflater.inflate(R.layout.fragment_shadespire_results, container, false);

        // removeStickyEvent both reads and clears the pairing, so it is consumed once. A later
        // dialog would not see it unless the caller posts it again.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        // With no pairing there is nothing to show or save, so the dialog closes itself and the
        // inflated but unfilled view is returned.
        if (p == null) {
            dismiss();
            return view;
        }
        // Also a consumed sticky event; below, it decides whether the submit button appears.
        Boolean canSave = EventBus.getDefault().removeStickyEvent(Boolean.class);
        // Label views are filled from the pairing's players, while the value fields further down
        // are filled from its games.
        TextView player1PDLabel = view.findViewById(R.id.player1PDLabel);
        TextView player2PDLabel = view.findViewById(R.id.player2PDLabel);
        TextView player1GRLabel = view.findViewById(R.id.player1GRLabel);
        TextView player2GRLabel = view.findViewById(R.id.player2GRLabel);

        // Each player's labels carry the full name, or dashes when that side of the pairing has no
        // player. For example, a missing first player gives "----- Wins:" and "----- Glory:".
        if (p.player1 != null) {
            player1PDLabel.setText(p.player1.getFullName() + " Wins:");
            player1GRLabel.setText(p.player1.getFullName() + " Glory:");
        } else {
            player1PDLabel.setText("----- Wins:");
            player1GRLabel.setText("----- Glory:");
        }

        // Same labelling rule for the second player, handled independently so either side can be
        // empty.
        if (p.player2 != null) {
            player2PDLabel.setText(p.player2.getFullName() + " Wins:");
            player2GRLabel.setText(p.player2.getFullName() + " Glory:");
        } else {
            player2PDLabel.setText("----- Wins:");
            player2GRLabel.setText("----- Glory:");
        }

        // These references are used only for prefilling; the submit handler looks the fields up
        // again.
        final TextView player1PDText = view.findViewById(R.id.player1PDValue);
        final TextView player2PDText = view.findViewById(R.id.player2PDValue);
        final TextView player1GR = view.findViewById(R.id.player1GRText);
        final TextView player2GR = view.findViewById(R.id.player2GRText);
        Button submitButton = view.findViewById(R.id.genericResultsSubmitButton);

        // When saving is not allowed, the button is removed from the layout with GONE, so the
        // entered values cannot be submitted from this dialog. Otherwise it is explicitly made
        // visible.
        if (!canSave) {
            submitButton.setVisibility(View.GONE);
        } else {
            submitButton.setVisibility(View.VISIBLE);
        }

        // Existing games prefill the fields: glory comes from gamePoints and the wins field from
        // numberOfWins. A side without a game keeps the layout's default text.
        if (p.player1Game != null) {
            player1GR.setText(Integer.toString(p.player1Game.gamePoints));
            player1PDText.setText(Integer.toString(p.player1Game.numberOfWins));
        }
        if (p.player2Game != null) {
            player2GR.setText(Integer.toString(p.player2Game.gamePoints));
            player2PDText.setText(Integer.toString(p.player2Game.numberOfWins));
        }
        // The handler reads the field text at click time, so edits made after the prefill are what
        // gets saved.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up again from the button's grandparent rather than through
                // the captured views. This depends on the button sitting two levels below a
                // container that holds all four fields; changing that nesting changes what these
                // lookups find.
                View result = (View)v.getParent().getParent();
                TextView player1GR = result.findViewById(R.id.player1GRText);
                TextView player2GR = result.findViewById(R.id.player2GRText);
                TextView player1PD = result.findViewById(R.id.player1PDValue);
                TextView player2PD = result.findViewById(R.id.player2PDValue);
                // WL holds each player's wins and WH each player's glory; result1 and result2 are
                // the derived match results.
                int WL1;
                int WL2;
                int WH1;
                int WH2;
                int result1;
                int result2;

                // Only the two wins fields are checked for emptiness here. An empty or non-numeric
                // glory field is left to the parse below.
                if (player1PD.getText().toString().equals("") || player2PD.getText().toString().equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                } else {
                    // Any parse failure, including an empty glory field or text outside int range,
                    // throws and lands in the catch, which shows one generic message and saves
                    // nothing.
                    try {
                        WL1 = Integer.parseInt(player1PD.getText().toString());
                        WL2 = Integer.parseInt(player2PD.getText().toString());
                        WH1 = Integer.parseInt(player1GR.getText().toString());
                        WH2 = Integer.parseInt(player2GR.getText().toString());
                        // The result is decided by wins alone, with glory ignored. Equal wins give
                        // 1 each; otherwise the higher total gets 2 and the other 0. For example,
                        // wins of 3 and 1 give result1 = 2 and result2 = 0.
                        if (WL1 == WL2) {
                            // tie
                            result1 = 1;
                            result2 = 1;
                        } else if (WL1 > WL2) {
                            // 1 wins
                            result1 = 2;
                            result2 = 0;
                        } else {
                            // 2 wins
                            result1 = 0;
                            result2 = 2;
                        }
                        // Submitting here skips the PIN and sportsmanship steps, so both
                        // sportsmanship values are sent as 0. The wins are passed as the PD values
                        // and the glory as game points.
                        saveResults(result1, result2, WL1, WL2, WH1, WH2, 0, 0);
                    } catch (Exception e) {
                        // Because saveResults is called inside the try, an exception it throws
                        // before its first asynchronous step also ends here with the same message.
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Second step of the PIN route: asks player two for their Event PIN. When the PIN matches and
     * the event uses sportsmanship, it also asks player two to rate player one. That rating is
     * mapped Positive 2, Average 1, Negative 0 and passed to saveResults as player1Sports, while
     * player2Sports is the rating player one gave earlier. A wrong PIN shows a toast and ends the
     * flow without saving; Cancel just closes the prompt. Requires a non-null player two and an
     * attached EventActivity host.
     */
    public void collectPlayer2Info(final int winnerPlayer1Value,
                                   final int winnerPlayer2Value,
                                   final int player1PDValue,
                                   final int player2PDValue,
                                   final int player1GamePoints,
                                   final int player2GamePoints,
                                   final int player2Sports) {
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
        builder.setTitle(p.player2.getFullName() + " Event PIN:");
        final EditText p2Pwd = new EditText((EventActivity)mListener);
        // Masks the typed PIN as password text while still allowing letters, not only digits.
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p2Pwd);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p2Password = p2Pwd.getText().toString();
                // The check is delegated to the player object. No attempt count is kept here, so a
                // retry means starting this prompt again.
                if (!p.player2.passwordIsValid(p2Password)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your Event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    // Whether to ask for a rating is read from the shared current event, not from
                    // the pairing.
                    if (PairingsContent.currentEvent.usingSports) {
                        CharSequence[] choices = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int p2Value;
                                // List index to score: index 0 (Positive) gives 2, index 1
                                // (Average) gives 1, and any other index gives 0.
                                if (which == 0) {
                                    p2Value = 2;
                                } else if (which == 1) {
                                    p2Value = 1;
                                } else {
                                    p2Value = 0;
                                }
                                // Player two's rating of the opponent goes into the player1Sports
                                // slot, so each player's sportsmanship score is the one given by
                                // their opponent.
                                saveResults(winnerPlayer1Value, winnerPlayer2Value, player1PDValue, player2PDValue, player1GamePoints, player2GamePoints, p2Value, player2Sports);
                            }
                        });
                        builder.show();
                    } else {
                        // Without sportsmanship both ratings are sent as 0, dropping the value
                        // passed in player2Sports.
                        saveResults(winnerPlayer1Value, winnerPlayer2Value, player1PDValue, player2PDValue, player1GamePoints, player2GamePoints, 0, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * First step of the PIN route: checks player one's Event PIN. In sportsmanship events it also
     * takes player one's rating of player two. It then hands all values to collectPlayer2Info,
     * which carries that rating as player2Sports; without sportsmanship the rating handed on is 0.
     * The prompts therefore run player one first, then player two, and nothing is saved until both
     * PINs match. Both players must be non-null, since this method reads player one's name and
     * collectPlayer2Info reads player two's.
     */
    public void collectPlayer1Info(final int winnerPlayer1Value,
                                   final int winnerPlayer2Value,
                                   final int player1PDValue,
                                   final int player2PDValue,
                                   final int player1GamePoints,
                                   final int player2GamePoints) {
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
        builder.setTitle(p.player1.getFullName() + " Event PIN:");
        final EditText p1Pwd = new EditText((EventActivity)mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(p1Pwd);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p1Password = p1Pwd.getText().toString();
                // On a wrong PIN the chain stops here, so collectPlayer2Info and saveResults are
                // not reached.
                if (!p.player1.passwordIsValid(p1Password)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your Event PIN is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    if (PairingsContent.currentEvent.usingSports) {
                        CharSequence[] choices = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                        builder.setTitle("How was your opponent's sportsmanship?");
                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int p1Value;
                                if (which == 0) {
                                    p1Value = 2;
                                } else if (which == 1) {
                                    p1Value = 1;
                                } else {
                                    p1Value = 0;
                                }
                                // The rating given by player one describes player two, so it
                                // travels on as player2Sports.
                                collectPlayer2Info(winnerPlayer1Value, winnerPlayer2Value, player1PDValue, player2PDValue, player1GamePoints, player2GamePoints, p1Value);
                            }
                        });
                        builder.show();
                    } else {
                        collectPlayer2Info(winnerPlayer1Value, winnerPlayer2Value, player1PDValue, player2PDValue, player1GamePoints, player2GamePoints, 0);
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Writes the result in up to three asynchronous steps, each started from the previous step's
     * callback: player one's game, then player two's game, then the pairing with isDone set. A
     * missing game is created with createNewGameWithPairing; an existing one is updated in place
     * and saved. Margin of victory is own glory minus the opponent's, so glory of 12 and 9 gives
     * +3 and -3. Each game stores its own wins as numberOfWins and WHArmyPoints and the opponent's
     * wins as numberOfLosses. A failed player one step still lets the later steps run, which then
     * report that first error.
     */
    public void saveResults(final int winnerPlayer1Value,
                            final int winnerPlayer2Value,
                            final int player1PDValue,
                            final int player2PDValue,
                            final int player1GamePoints,
                            final int player2GamePoints,
                            final int player1Sports,
                            final int player2Sports) {
        // Built from the fragment's context and not cancelable, so the user cannot dismiss it
        // while saves are pending. Each callback path dismisses it when its chain ends.
        progress = new ProgressDialog(this.getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        // The pairing's games are captured before any asynchronous work. Every branch below
        // therefore decides between create and update from the state at the time of the call, not
        // from fields the callbacks change later.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // Kept so the nested anonymous callbacks can dismiss this dialog; inside them, this refers
        // to the callback object.
        final ShadespireResultsFragment currentFragment = this;
        progress.show();
        // Three top-level paths: player one present with no game, player one present with a game,
        // or no player one. Within each path, player two is likewise created, updated or skipped.
        if (p.player1 != null) {
            if (g1 == null) {
                // The long run of zeros fills score fields this dialog does not collect. The
                // values after them are the opponent's wins, then the player's own wins, matching
                // numberOfLosses and numberOfWins in the update branches, followed by the owning
                // player and a null.
                Game.createNewGameWithPairing(p, player1GamePoints, winnerPlayer1Value, player1GamePoints - player2GamePoints, player1Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player2PDValue, player1PDValue, p.player1, null, new BCPGameCallback<Game>() {
                    @Override
                    public void done(final Game player1Game, Exception e) {
                        // Player one's game was created, so the chain continues with player two
                        // under the same create-or-update rule.
                        if (e == null) {
                            // Player two gets a new game only if present and without one. The
                            // margin is mirrored, so glory of 9 against 12 gives -3.
                            if (p.player2 != null && g2 == null) {
                                Game.createNewGameWithPairing(p, player2GamePoints, winnerPlayer2Value, player2GamePoints - player1GamePoints, player2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1PDValue, player2PDValue, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game player2Game, Exception e) {
                                        if (e == null) {
                                            // The pairing is updated only after both games exist
                                            // so that it can reference them, and it is marked done
                                            // before being saved.
                                            p.isDone = true;
                                            p.player1Game = player1Game;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        // This success path closes the results dialog; the
                                                        // error paths leave it open with the entered values.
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
                            } else {
                                // Player two already has a game, so its fields are overwritten
                                // with this submission and saved before the pairing.
                                if (p.player2 != null) {
                                    g2.gameResult = winnerPlayer2Value;
                                    g2.WHArmyPoints = player2PDValue;
                                    g2.gamePoints = player2GamePoints;
                                    g2.marginOfVictory = player2GamePoints - player1GamePoints;
                                    g2.sportsThumbResult = player2Sports;
                                    // A player's losses are the opponent's wins, so player one's
                                    // wins become player two's numberOfLosses.
                                    g2.numberOfLosses = player1PDValue;
                                    g2.numberOfWins = player2PDValue;
                                    g2.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                p.isDone = true;
                                                p.player1Game = player1Game;
                                                // The pairing keeps the same g2 object that was just
                                                // updated.
                                                p.player2Game = g2;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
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
                                } else {
                                    // No second player: only player one's game is attached and the
                                    // pairing is marked done.
                                    p.isDone = true;
                                    p.player1Game = player1Game;
                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                                currentFragment.dismiss();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                            progress.dismiss();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Player one's save failed, but the remaining steps still run. This
                            // message is kept so it can be shown once they finish, even if they
                            // succeed.
                            final String initialError = e.getMessage();
                            if (p.player2 != null && g2 == null) {
                                Game.createNewGameWithPairing(p, player2GamePoints, winnerPlayer2Value, player2GamePoints - player1GamePoints, player2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1PDValue, player2PDValue, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game player2Game, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            // The value delivered with the failed callback is
                                            // still stored as player one's game.
                                            p.player1Game = player1Game;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        // Every step after the first succeeded, yet the
                                                        // outcome is still reported as an error with player
                                                        // one's original message, and the dialog stays open.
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
                            } else {
                                // Same in-place update of player two's existing game as on the
                                // success path; only the final message differs.
                                if (p.player2 != null) {
                                    g2.gameResult = winnerPlayer2Value;
                                    g2.WHArmyPoints = player2PDValue;
                                    g2.gamePoints = player2GamePoints;
                                    g2.marginOfVictory = player2GamePoints - player1GamePoints;
                                    g2.sportsThumbResult = player2Sports;
                                    g2.numberOfLosses = player1PDValue;
                                    g2.numberOfWins = player2PDValue;
                                    g2.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                p.isDone = true;
                                                p.player1Game = player1Game;
                                                p.player2Game = g2;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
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
                                } else {
                                    // With no player two, the pairing is still marked done and
                                    // saved despite player one's failure.
                                    p.isDone = true;
                                    p.player1Game = player1Game;
                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                            progress.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            } else {
                // Player one already has a game, so its fields are overwritten in place from this
                // submission: own glory as gamePoints, and own wins as both numberOfWins and
                // WHArmyPoints.
                g1.gameResult = winnerPlayer1Value;
                g1.WHArmyPoints = player1PDValue;
                g1.gamePoints = player1GamePoints;
                // For example, glory of 5 against 8 gives player one a margin of -3.
                g1.marginOfVictory = player1GamePoints - player2GamePoints;
                g1.sportsThumbResult = player1Sports;
                g1.numberOfLosses = player2PDValue;
                g1.numberOfWins = player1PDValue;
                // The pairing is not touched until this save returns, and its outcome decides
                // which message the later steps end with.
                g1.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if (e == null) {
                            // Player two is handled the same way as after a newly created player
                            // one game, but the pairing keeps g1 rather than a callback result.
                            if (p.player2 != null && g2 == null) {
                                Game.createNewGameWithPairing(p, player2GamePoints, winnerPlayer2Value, player2GamePoints - player1GamePoints, player2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1PDValue, player2PDValue, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game player2Game, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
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
                            } else {
                                // Both games existed, so both are updated and the pairing points
                                // at the same two objects.
                                if (p.player2 != null) {
                                    g2.gameResult = winnerPlayer2Value;
                                    g2.WHArmyPoints = player2PDValue;
                                    g2.gamePoints = player2GamePoints;
                                    g2.marginOfVictory = player2GamePoints - player1GamePoints;
                                    g2.sportsThumbResult = player2Sports;
                                    g2.numberOfLosses = player1PDValue;
                                    g2.numberOfWins = player2PDValue;
                                    g2.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                p.isDone = true;
                                                p.player1Game = g1;
                                                p.player2Game = g2;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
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
                                } else {
                                    // No second player: only g1 is attached before the pairing is
                                    // saved.
                                    p.isDone = true;
                                    p.player1Game = g1;
                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                                currentFragment.dismiss();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                            progress.dismiss();
                                        }
                                    });
                                }
                            }
                        } else {
                            // The update of g1 failed. As in the create branch, its message is
                            // held and shown after the remaining saves finish.
                            final String initialError = e.getMessage();
                            if (p.player2 != null && g2 == null) {
                                Game.createNewGameWithPairing(p, player2GamePoints, winnerPlayer2Value, player2GamePoints - player1GamePoints, player2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1PDValue, player2PDValue, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(Game player2Game, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            // g1 keeps the fields changed above even though its
                                            // save failed, and the pairing still references it.
                                            p.player1Game = g1;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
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
                            } else {
                                if (p.player2 != null) {
                                    g2.gameResult = winnerPlayer2Value;
                                    g2.WHArmyPoints = player2PDValue;
                                    g2.gamePoints = player2GamePoints;
                                    g2.marginOfVictory = player2GamePoints - player1GamePoints;
                                    g2.sportsThumbResult = player2Sports;
                                    g2.numberOfLosses = player1PDValue;
                                    g2.numberOfWins = player2PDValue;
                                    g2.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                p.isDone = true;
                                                p.player1Game = g1;
                                                p.player2Game = g2;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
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
                                } else {
                                    // The pairing is marked done even though g1 did not save.
                                    p.isDone = true;
                                    p.player1Game = g1;
                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                            progress.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        } else {
            // No first player: the chain starts directly with player two, and player one's slot in
            // the pairing is cleared.
            if (p.player2 != null && g2 == null) {
                Game.createNewGameWithPairing(p, player2GamePoints, winnerPlayer2Value, player2GamePoints - player1GamePoints, player2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, player1PDValue, player2PDValue, p.player2, null, new BCPGameCallback<Game>() {
                    @Override
                    public void done(Game player2Game, Exception e) {
                        if (e == null) {
                            p.isDone = true;
                            // Set to null explicitly, since there is no player one to own a game.
                            p.player1Game = null;
                            p.player2Game = player2Game;
                            p.saveAsync(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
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
            } else {
                // Player two's existing game is overwritten and saved, then the pairing.
                if (p.player2 != null) {
                    g2.gameResult = winnerPlayer2Value;
                    g2.WHArmyPoints = player2PDValue;
                    g2.gamePoints = player2GamePoints;
                    g2.marginOfVictory = player2GamePoints - player1GamePoints;
                    g2.sportsThumbResult = player2Sports;
                    g2.numberOfLosses = player1PDValue;
                    g2.numberOfWins = player2PDValue;
                    g2.saveAsync(new BCPStringCallback<String>() {
                        @Override
                        public void done(String s, Exception e) {
                            if (e == null) {
                                p.isDone = true;
                                p.player1Game = null;
                                p.player2Game = g2;
                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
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
                } else {
                    // Neither player is present, so no game is written and only the pairing's done
                    // flag is saved. Its existing game references are left as they are.
                    p.isDone = true;
                    p.saveAsync(new BCPStringCallback<String>() {
                        @Override
                        public void done(String s, Exception e) {
                            if (e == null) {
                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                progress.dismiss();
                                currentFragment.dismiss();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            progress.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Forwards a URI to the host if it is still attached; after onDetach the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Attaching to any other context throws at once
        // rather than failing later when a dialog or callback uses mListener.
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
        // Cleared so the fragment holds no reference to a detached host. The PIN dialogs build on
        // this field, so they need the fragment to be attached.
        mListener = null;
    }

    /**
     * Contract the host must fulfil; its single method receives whatever URI onButtonPressed
     * passes.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
