/*
 * Records the outcome of one paired game in a mission-based format and writes it back as Game
 * records linked to a Pairing. When the view is built, the pairing and a flag that controls
 * whether the submit button shows are taken from EventBus sticky events. Checkboxes for one
 * primary, one secondary and three tertiary missions per player are then filled in from any games
 * already stored on the pairing. Submitting copies the checkboxes into the public flag fields,
 * then updateScores turns the flags into points and saveResults turns the points and flags into
 * result codes. saveResults then saves player 1's game, then player 2's game, then the pairing,
 * through nested asynchronous callbacks. collectPlayer1Info and collectPlayer2Info chain password
 * prompts and optional sportsmanship ratings for both players and end in a call to saveResults.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

/**
 * A dialog fragment that keeps the state of one submission in public fields shared by the view
 * code, the scoring and the save chain. It must be attached to a Context that implements
 * OnFragmentInteractionListener. The password dialogs also cast that listener to EventList, so the
 * hosting activity has to be an EventList whenever those prompts are used.
 */
public class ITCGameResults extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach. Besides receiving interaction callbacks, it is cast
     * to EventList and used as the Context for the AlertDialogs and the EditTexts built in the
     * password prompts, so those prompts need the fragment to be attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * True when this player's primary checkbox was ticked at submit time. Both may be true at
     * once; updateScores and saveResults each treat "both" and "only one" differently.
     */
    public boolean player1HasEternal;
    public boolean player2HasEternal;

    /**
     * Mirror the secondary checkboxes at submit time and pair with the eternal flags in the same
     * exclusive-or-shared scoring.
     */
    public boolean player1HasMaelstorm;
    public boolean player2HasMaelstorm;

    /**
     * Each tertiary flag is independent of the opponent's. One player's tick has no effect on the
     * other player's score or result code for that tertiary.
     */
    public boolean player1HasTertiary1;
    public boolean player2HasTertiary1;

    public boolean player1HasTertiary2;
    public boolean player2HasTertiary2;

    public boolean player1HasTertiary3;
    public boolean player2HasTertiary3;

    /**
     * Filled by updateScores from the flags and read by saveResults to choose the game result and
     * the margin of victory. Callers must run updateScores first, or saveResults compares stale or
     * zero values.
     */
    public int player1Points;
    public int player2Points;

    /**
     * The pairing being scored, taken from the EventBus in onCreateView. Every callback in the
     * save chain reads its players and games and finally sets isDone and the game links on it
     * before saving it.
     */
    private Pairing p;
    /**
     * Replaced by a new dialog on each saveResults call. The asynchronous callbacks reach it
     * through this field to dismiss it once the chain finishes or fails.
     */
    private ProgressDialog progress;

    /**
     * Returns a plain new fragment. The two String parameters are not read; the pairing and the
     * submit flag reach the fragment through EventBus sticky events instead.
     */
    public static ITCGameResults newInstance(String param1, String param2) {
        ITCGameResults fragment = new ITCGameResults();
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so no state may
     * depend on constructor parameters.
     */
    public ITCGameResults() {
        // Required empty public constructor
    }

    /**
     * Reads no arguments or saved state; all setup happens in onCreateView, once the sticky events
     * can be consumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog content from the pairing posted as a sticky event. It labels players and
     * tertiaries from the current event's mission for the pairing's round, pre-ticks boxes from
     * existing games, and wires the submit button to validate and save.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_itc_game_results, container, false);
        // removeStickyEvent both reads and clears the pairing, so the same pairing is not picked
        // up by a later dialog. If none was posted, the dialog closes at once and the empty
        // inflated view is returned so the framework still has a view.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (p == null) {
            dismiss();
            return view;
        }
        // A Boolean posted as a sticky event next to the pairing decides whether the submit button
        // is shown. It is also cleared here, so each dialog consumes its own flag.
        Boolean showSubmit = EventBus.getDefault().removeStickyEvent(Boolean.class);

        final CheckBox primaryPlayer1 = view.findViewById(R.id.primaryPlayer1);
        final CheckBox primaryPlayer2 = view.findViewById(R.id.primaryPlayer2);

        final CheckBox secondaryPlayer1 = view.findViewById(R.id.secondaryPlayer1);
        final CheckBox secondaryPlayer2 = view.findViewById(R.id.secondaryPlayer2);

        final CheckBox player1Tertiary1 = view.findViewById(R.id.player1Tertiary1);
        final CheckBox player1Tertiary2 = view.findViewById(R.id.player1Tertiary2);
        final CheckBox player1Tertiary3 = view.findViewById(R.id.player1Tertiary3);

        final CheckBox player2Tertiary1 = view.findViewById(R.id.player2Tertiary1);
        final CheckBox player2Tertiary2 = view.findViewById(R.id.player2Tertiary2);
        final CheckBox player2Tertiary3 = view.findViewById(R.id.player2Tertiary3);

        final TextView player1TertiariesLabel = view.findViewById(R.id.player1TertiariesLabel);
        final TextView player2TertiariesLabel = view.findViewById(R.id.player2TertiariesLabel);

        TextView player1Label = view.findViewById(R.id.player1Label);
        TextView player2Label = view.findViewById(R.id.player2Label);

        // An empty player slot shows five dashes instead of a name. The same placeholder is reused
        // in the tertiary labels below.
        if(p.player1 != null) {
            player1Label.setText(p.player1.getFullName());
        }
        else {
            player1Label.setText("-----");
        }

        if(p.player2 != null) {
            player2Label.setText(p.player2.getFullName());
        }
        else {
            player2Label.setText("-----");
        }

        // The mission set for the pairing's round supplies the three tertiary names. The same
        // three names are shown to both players, so checkbox N means the same tertiary on both
        // sides.
        ITCMission m = PairingsContent.currentEvent.getITCMissionForRound(p.roundNumber);

        player1Tertiary1.setText(m.tertiaryOne.missionName);
        player2Tertiary1.setText(m.tertiaryOne.missionName);

        player1Tertiary2.setText(m.tertiaryTwo.missionName);
        player2Tertiary2.setText(m.tertiaryTwo.missionName);

        player1Tertiary3.setText(m.tertiaryThree.missionName);
        player2Tertiary3.setText(m.tertiaryThree.missionName);

        // Builds headings such as a player's full name followed by " Tertiaries:". With an empty
        // slot this gives "----- Tertiaries:".
        player1TertiariesLabel.setText((p.player1 != null ? p.player1.getFullName() : "-----") + " Tertiaries:");
        player2TertiariesLabel.setText((p.player2 != null ? p.player2.getFullName() : "-----") + " Tertiaries:");

        final Button submit = view.findViewById(R.id.genericResultsSubmitButton);

        // Without the submit button the boxes can still be toggled, but nothing in this view can
        // save the changes, so the dialog acts only as a display of the stored result.
        if(!showSubmit) {
            submit.setVisibility(View.GONE);
        }
        else {
            submit.setVisibility(View.VISIBLE);
        }

        // Pre-ticks player 1's boxes from an existing game. A stored primary or secondary code of
        // 2 (held alone) or 1 (shared, as saveResults writes it) both tick the box; 0 and any
        // other value untick it. Without a game the boxes keep their layout defaults.
        if(p.player1Game != null) {
            if(p.player1Game.ITCEternalMissionResult == 2) {
                primaryPlayer1.setChecked(true);
            }
            else if(p.player1Game.ITCEternalMissionResult == 1) {
                primaryPlayer1.setChecked(true);
            }
            else {
                primaryPlayer1.setChecked(false);
            }

            // Same mapping as the primary result: codes 2 and 1 tick the secondary box, anything
            // else unticks it.
            if(p.player1Game.ITCMaelstromMissionResult == 2) {
                secondaryPlayer1.setChecked(true);
            }
            else if(p.player1Game.ITCMaelstromMissionResult == 1) {
                secondaryPlayer1.setChecked(true);
            }
            else {
                secondaryPlayer1.setChecked(false);
            }

            // saveResults writes tertiaries only as 2 or 0, but a stored 1 is also read back as
            // achieved here.
            if(p.player1Game.ITCTertiary1Result == 2 || p.player1Game.ITCTertiary1Result == 1) {
                player1Tertiary1.setChecked(true);
            }
            else {
                player1Tertiary1.setChecked(false);
            }

            if(p.player1Game.ITCTertiary2Result == 2 || p.player1Game.ITCTertiary2Result == 1) {
                player1Tertiary2.setChecked(true);
            }
            else {
                player1Tertiary2.setChecked(false);
            }

            if(p.player1Game.ITCTertiary3Result == 2 || p.player1Game.ITCTertiary3Result == 1) {
                player1Tertiary3.setChecked(true);
            }
            else {
                player1Tertiary3.setChecked(false);
            }
        }

        // Player 2's boxes follow exactly the same mapping from player2Game. They are skipped when
        // that game is null, for example before any result was submitted.
        if(p.player2Game != null) {
            if(p.player2Game.ITCEternalMissionResult == 2) {
                primaryPlayer2.setChecked(true);
            }
            else if(p.player2Game.ITCEternalMissionResult == 1) {
                primaryPlayer2.setChecked(true);
            }
            else {
                primaryPlayer2.setChecked(false);
            }

            if(p.player2Game.ITCMaelstromMissionResult == 2) {
                secondaryPlayer2.setChecked(true);
            }
            else if(p.player2Game.ITCMaelstromMissionResult == 1) {
                secondaryPlayer2.setChecked(true);
            }
            else {
                secondaryPlayer2.setChecked(false);
            }

            if(p.player2Game.ITCTertiary1Result == 2 || p.player2Game.ITCTertiary1Result == 1) {
                player2Tertiary1.setChecked(true);
            }
            else {
                player2Tertiary1.setChecked(false);
            }

            if(p.player2Game.ITCTertiary2Result == 2 || p.player2Game.ITCTertiary2Result == 1) {
                player2Tertiary2.setChecked(true);
            }
            else {
                player2Tertiary2.setChecked(false);
            }

            if(p.player2Game.ITCTertiary3Result == 2 || p.player2Game.ITCTertiary3Result == 1) {
                player2Tertiary3.setChecked(true);
            }
            else {
                player2Tertiary3.setChecked(false);
            }
        }

        // The submit handler only validates and copies box states. Scoring happens in updateScores
        // and saving in saveResults, with zero sportsmanship ratings for both players.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbs two parents from the button to reach a view holding all the checkboxes.
                // This depends on the layout nesting; if the button moves to a different depth,
                // these lookups can return null.
                View thisView = (View)v.getParent().getParent();
                CheckBox primaryPlayer1 = thisView.findViewById(R.id.primaryPlayer1);
                CheckBox primaryPlayer2 = thisView.findViewById(R.id.primaryPlayer2);

                CheckBox secondaryPlayer1 = thisView.findViewById(R.id.secondaryPlayer1);
                CheckBox secondaryPlayer2 = thisView.findViewById(R.id.secondaryPlayer2);

                CheckBox player1Tertiary1 = thisView.findViewById(R.id.player1Tertiary1);
                CheckBox player1Tertiary2 = thisView.findViewById(R.id.player1Tertiary2);
                CheckBox player1Tertiary3 = thisView.findViewById(R.id.player1Tertiary3);

                CheckBox player2Tertiary1 = thisView.findViewById(R.id.player2Tertiary1);
                CheckBox player2Tertiary2 = thisView.findViewById(R.id.player2Tertiary2);
                CheckBox player2Tertiary3 = thisView.findViewById(R.id.player2Tertiary3);


                // Requires at least one primary box and at least one secondary box ticked, on
                // either side. Ticking both sides of a mission is allowed and counts as shared.
                // Tertiaries are optional, so all six may be left clear.
                if((primaryPlayer1.isChecked() || primaryPlayer2.isChecked()) && (secondaryPlayer1.isChecked() || secondaryPlayer2.isChecked())) {

                    // The flags are only overwritten once validation passes, so a rejected submit
                    // leaves the values from any earlier submit in place.
                    player1HasEternal = primaryPlayer1.isChecked();
                    player2HasEternal = primaryPlayer2.isChecked();

                    player1HasMaelstorm = secondaryPlayer1.isChecked();
                    player2HasMaelstorm = secondaryPlayer2.isChecked();

                    player1HasTertiary1 = player1Tertiary1.isChecked();
                    player1HasTertiary2 = player1Tertiary2.isChecked();
                    player1HasTertiary3 = player1Tertiary3.isChecked();

                    player2HasTertiary1 = player2Tertiary1.isChecked();
                    player2HasTertiary2 = player2Tertiary2.isChecked();
                    player2HasTertiary3 = player2Tertiary3.isChecked();

                    // Must run before saveResults, which compares player1Points and player2Points
                    // to pick the result codes and the margin.
                    updateScores();

                    // Both ratings are zero on this path, since no password or sportsmanship
                    // dialog is shown from the submit button.
                    saveResults(0, 0);
                }
                else {
                    // Nothing is saved and the dialog stays open, so the user can correct the
                    // boxes and submit again.
                    Toast.makeText(getActivity().getApplicationContext(), "You must select both a primary and secondary mission result.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Second step of the password chain. player2Sports carries the rating player 1 gave in
     * collectPlayer1Info, that is player 1's view of player 2. It is passed through unchanged to
     * saveResults as the value stored on player 2's game. Calls getFullName on p.player2, so
     * player 2 must be present.
     */
    public void collectPlayer2Info(final int player2Sports) {
        // The listener doubles as the Context for the dialog. This cast fails unless the host is
        // an EventList and the fragment is still attached.
        AlertDialog.Builder player2Password = new AlertDialog.Builder((EventList)mListener);
        player2Password.setTitle(p.player2.getFullName() + " Password:");

        final EditText p2Pwd = new EditText((EventList)mListener);
        // Combining the text class with the password variation masks the typed characters.
        p2Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        player2Password.setView(p2Pwd);

        player2Password.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p2Password = p2Pwd.getText().toString();

                // On a wrong password only a toast is shown. The prompt closes as the positive
                // button is handled and nothing is saved, so the whole chain has to be started
                // again.
                if(!p.player2.passwordIsValid(p2Password)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // When the event uses sportsmanship scoring, player 2 rates player 1 in a list
                    // dialog before saving. Otherwise both ratings are zero.
                    if(PairingsContent.currentEvent.usingSports) {
                        //Create the bldr object and set the message
                        final CharSequence[] sportsThumbItems = {"Positive", "Average", "Negative"};
                        AlertDialog.Builder sportsThumbBuilder = new AlertDialog.Builder((EventList)mListener);
                        sportsThumbBuilder.setTitle("How was your opponent's sportsmanship?");
                        //Adding items to the bldr
                        sportsThumbBuilder.setItems(sportsThumbItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // i is the index position of the selected item
                                int sportsThumbResult = 1;

                                // Maps list position to a rating: Positive (0) gives 2, Average
                                // (1) gives 1, Negative (2) gives 0. Every branch assigns a value,
                                // so the starting value of 1 is always replaced.
                                if (i == 0) {
                                    sportsThumbResult = 2;
                                } else if (i == 1) {
                                    sportsThumbResult = 1;
                                } else {
                                    sportsThumbResult = 0;
                                }

                                // The first argument is player 2's rating of player 1 and ends up
                                // on player 1's game; the second is player 1's rating of player 2
                                // and ends up on player 2's game. Each game therefore stores the
                                // rating the opponent gave.
                                saveResults(sportsThumbResult, player2Sports);
                            }

                        });

                        sportsThumbBuilder.show();

                    }
                    else {
                        saveResults(0, 0);
                    }
                }
            }
        });
        // Cancelling ends the chain at this step; neither game nor the pairing is touched.
        player2Password.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        player2Password.show();
    }

    /**
     * Entry point of the password chain: player 1 confirms, optionally rates the opponent, then
     * collectPlayer2Info runs with that rating. Needs p.player1 to be non-null, and p is only set
     * once onCreateView has consumed the sticky pairing.
     */
    public void collectPlayer1Info() {
        AlertDialog.Builder player1Password = new AlertDialog.Builder((EventList) mListener);
        player1Password.setTitle(p.player1.getFullName() + " Password:");

        final EditText p1Pwd = new EditText((EventList) mListener);
        p1Pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        player1Password.setView(p1Pwd);

        player1Password.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String p1Password = p1Pwd.getText().toString();

                // A failed check stops here, before player 2 is ever asked.
                if (!p.player1.passwordIsValid(p1Password)) {
                    Toast.makeText(getActivity().getApplicationContext(), "Your password is incorrect.", Toast.LENGTH_SHORT).show();
                } else {
                    // The sportsmanship setting is read from the shared current event, not from
                    // the pairing, so both players in the chain get the same choice.
                    if (PairingsContent.currentEvent.usingSports) {
                        //Create the builder object and set the message
                        final CharSequence[] sportsThumbItems = {"Positive", "Average", "Negative"};

                        AlertDialog.Builder sportsThumbBuilder = new AlertDialog.Builder((EventList) mListener);
                        sportsThumbBuilder.setTitle("How was your opponent's sportsmanship?");
                        //Adding items to the builder
                        sportsThumbBuilder.setItems(sportsThumbItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // i is the index position of the selected item
                                int sportsThumbResult = 1;

                                // Same position-to-rating mapping as in player 2's step: 0 gives
                                // 2, 1 gives 1, anything else gives 0.
                                if (i == 0) {
                                    sportsThumbResult = 2;
                                } else if (i == 1) {
                                    sportsThumbResult = 1;
                                } else {
                                    sportsThumbResult = 0;
                                }

                                // Player 1's rating of player 2 is forwarded so it can be stored
                                // on player 2's game once player 2 confirms.
                                collectPlayer2Info(sportsThumbResult);
                            }
                        });

                        sportsThumbBuilder.show();
                    } else {
                        // With sportsmanship off, zero is forwarded as player 1's rating.
                        collectPlayer2Info(0);
                    }
                }
            }
        });
        player1Password.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        player1Password.show();
    }

    /**
     * Derives per-player result codes from the points and flags, then persists them asynchronously
     * in a fixed order: player 1's game (created or updated), then player 2's game, then the
     * pairing. Each step starts only from the previous step's callback. sportsThumbResult is
     * stored on player 1's game and p2Sports on player 2's game. The pairing is only marked done
     * in a callback, so its state changes only after at least one game step has reported back.
     */
    public void saveResults(int sportsThumbResult, int p2Sports) {

        // A non-cancellable progress dialog blocks the user for the whole chain. The existing
        // inline comment covers only taps outside the dialog. Each terminal callback below
        // dismisses it.
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        // Every code uses 0, 1 or 2. The game, eternal and maelstrom codes are symmetric: 2 for
        // the side ahead, 0 for the other, 1 each when level. Tertiaries stay 0 unless achieved.
        int player1GameResult = 0;
        int player2GameResult = 0;
        int player1EternalResult = 0;
        int player2EternalResult = 0;
        int player1MaelstromResult = 0;
        int player2MaelstromResult = 0;
        int player1Tertiary1Result = 0;
        int player1Tertiary2Result = 0;
        int player1Tertiary3Result = 0;
        int player2Tertiary1Result = 0;
        int player2Tertiary2Result = 0;
        int player2Tertiary3Result = 0;

        // Example: 13 points to 6 gives player 1 code 2 and player 2 code 0; 9 to 9 gives 1 each.
        // The margins stored later are 7 and -7 in the first case.
        if(player1Points > player2Points) {
            player1GameResult = 2;
            player2GameResult = 0;
        }
        else if(player2Points > player1Points) {
            player1GameResult = 0;
            player2GameResult = 2;
        }
        else {
            player1GameResult = 1;
            player2GameResult = 1;
        }

        // Holding the primary alone gives 2 against 0. Both holding it and neither holding it both
        // give 1 to each side, matching how updateScores splits shared points.
        if(player1HasEternal && !player2HasEternal) {
            player1EternalResult = 2;
            player2EternalResult = 0;
        }
        else if(!player1HasEternal && player2HasEternal) {
            player1EternalResult = 0;
            player2EternalResult = 2;
        }
        else {
            player1EternalResult = 1;
            player2EternalResult = 1;
        }

        // Secondary mission codes use the same rule: exclusive holder 2, opponent 0, shared or
        // unheld 1 each.
        if(player1HasMaelstorm && !player2HasMaelstorm) {
            player1MaelstromResult = 2;
            player2MaelstromResult = 0;
        }
        else if(!player1HasMaelstorm && player2HasMaelstorm) {
            player1MaelstromResult = 0;
            player2MaelstromResult = 2;
        }
        else {
            player1MaelstromResult = 1;
            player2MaelstromResult = 1;
        }

        // Tertiary codes are per player: 2 when ticked, otherwise the initial 0. There is no
        // shared value of 1 for tertiaries.
        if(player1HasTertiary1) {
            player1Tertiary1Result = 2;
        }

        if(player1HasTertiary2) {
            player1Tertiary2Result = 2;
        }

        if(player1HasTertiary3) {
            player1Tertiary3Result = 2;
        }

        if(player2HasTertiary1) {
            player2Tertiary1Result = 2;
        }

        if(player2HasTertiary2) {
            player2Tertiary2Result = 2;
        }

        if(player2HasTertiary3) {
            player2Tertiary3Result = 2;
        }

        // A null game means this player has no stored result yet and a new Game is created through
        // createNewGameWithPairing. A non-null game is updated field by field and saved with
        // saveAsync.
        Game player1Game = p.player1Game;
        Game player2Game = p.player2Game;

        // With player 1 present, player 1's game is handled first and player 2's work nests inside
        // its callback. Without player 1, only player 2's game or the bare pairing is saved.
        if (p.player1 != null) {
            if(player1Game == null) {
                // These locals are reassigned in the if/else chains above, so they are not
                // effectively final. Final copies are needed for the anonymous callbacks to
                // capture player 2's codes.
                final int finalp2Result = player2GameResult;
                final int finalp2Eternal = player2EternalResult;
                final int finalp2Maelstrom = player2MaelstromResult;
                final int finalp2Tert1 = player2Tertiary1Result;
                final int finalp2Tert2 = player2Tertiary2Result;
                final int finalp2Tert3 = player2Tertiary3Result;

                // Captured so the nested callback can tell whether player 2 needs a new game or an
                // update, without reading p.player2Game again after it has been changed.
                final Game existingPlayer2Game = player2Game;

                // Inside the anonymous callbacks this refers to the callback object, so the
                // fragment is captured here for the final dismiss.
                final ITCGameResults currentFragment = this;

                // Creates player 1's game from the points, the result code, the margin
                // (player1Points - player2Points), the rating, and the eternal, maelstrom and
                // three tertiary codes. Every remaining numeric field is passed as zero, followed
                // by player 1 as owner and null.
                Game.createNewGameWithPairing(p, player1Points, player1GameResult, player1Points - player2Points, sportsThumbResult,
                        player1EternalResult, player1MaelstromResult,
                        player1Tertiary1Result,
                        player1Tertiary2Result,
                        player1Tertiary3Result,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0, p.player1, null, new BCPGameCallback<Game>() {
                            @Override
                            public void done(final Game finalg1, Exception e) {
                                if(e == null) {
                                    // Three cases for player 2: present without a game means
                                    // create one; present with a game means update and save it; an
                                    // empty slot means only the pairing is saved.
                                    if(p.player2 != null && existingPlayer2Game == null) {
                                        // Player 2's margin is the negation of player 1's; for 13
                                        // to 6 it stores -7.
                                        Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports,
                                                finalp2Eternal,
                                                finalp2Maelstrom,
                                                finalp2Tert1,
                                                finalp2Tert2,
                                                finalp2Tert3,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0, p.player2, null, new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(final Game finalg2, Exception e) {
                                                        if(e == null) {
                                                            // The pairing is marked done and linked to both new
                                                            // games only after both creations succeeded, then
                                                            // saved. A failure here leaves the pairing's fields
                                                            // unchanged.
                                                            p.isDone = true;
                                                            p.player1Game = finalg1;
                                                            p.player2Game = finalg2;

                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    if(e == null) {
                                                                        // The length argument 0 is the value of
                                                                        // Toast.LENGTH_SHORT. On success both the progress
                                                                        // dialog and this fragment close; on any failure
                                                                        // only the progress dialog closes, so the result can
                                                                        // be submitted again.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", 0).show();
                                                                        progress.dismiss();
                                                                        currentFragment.dismiss();
                                                                    }
                                                                    else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    }
                                    else if(p.player2 != null) {
                                        // Overwrites player 2's existing game with the same values
                                        // a new game would receive, including player 1's rating of
                                        // player 2, then saves it.
                                        existingPlayer2Game.gamePoints = player2Points;
                                        existingPlayer2Game.gameResult = finalp2Result;
                                        existingPlayer2Game.marginOfVictory = player2Points - player1Points;
                                        existingPlayer2Game.ITCTertiary1Result = finalp2Tert1;
                                        existingPlayer2Game.ITCTertiary2Result = finalp2Tert2;
                                        existingPlayer2Game.ITCTertiary3Result = finalp2Tert3;
                                        existingPlayer2Game.ITCEternalMissionResult = finalp2Eternal;
                                        existingPlayer2Game.ITCMaelstromMissionResult = finalp2Maelstrom;
                                        existingPlayer2Game.sportsThumbResult = p2Sports;

                                        existingPlayer2Game.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                // Taken from the captured reference so the pairing
                                                // links to the same object that was just saved.
                                                final Game finalg2 = existingPlayer2Game;
                                                if(e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = finalg2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if(e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                currentFragment.dismiss();
                                                            }
                                                            else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();

                                                }
                                            }
                                        });
                                    }
                                    else {
                                        // Player 2's slot is empty, so only player 1's game is
                                        // linked. player2Game on the pairing is left as it was.
                                        p.isDone = true;
                                        p.player1Game = finalg1;

                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if(e == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                    currentFragment.dismiss();
                                                }
                                                else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                                // The progress dialog is dismissed whether the
                                                // pairing save succeeded or failed.
                                                progress.dismiss();
                                            }
                                        });
                                    }
                                }
                                else {
                                    // Player 1's creation failed, but player 2's game and the
                                    // pairing are still saved. The original message is kept so the
                                    // final toast reports it even if those later saves succeed.
                                    final String initialError = e.getMessage();
                                    if(p.player2 != null && existingPlayer2Game == null) {
                                        Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports,
                                                finalp2Eternal,
                                                finalp2Maelstrom,
                                                finalp2Tert1,
                                                finalp2Tert2,
                                                finalp2Tert3,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0,
                                                0, p.player2, null, new BCPGameCallback<Game>() {
                                                    @Override
                                                    public void done(final Game finalg2, Exception e) {
                                                        if(e == null) {
                                                            p.isDone = true;
                                                            // The game returned with the failed callback is
                                                            // still linked to the pairing, and the pairing is
                                                            // marked done.
                                                            p.player1Game = finalg1;
                                                            p.player2Game = finalg2;

                                                            p.saveAsync(new BCPStringCallback<String>() {
                                                                @Override
                                                                public void done(String s, Exception e) {
                                                                    if(e == null) {
                                                                        // Even when player 2 and the pairing saved, the
                                                                        // toast reports player 1's original error, and the
                                                                        // fragment stays open.
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                    else {
                                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                        progress.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                    }
                                    else if(p.player2 != null) {
                                        // Same in-place update of player 2's existing game as in
                                        // the success branch, run after player 1's creation
                                        // failed.
                                        existingPlayer2Game.gamePoints = player2Points;
                                        existingPlayer2Game.gameResult = finalp2Result;
                                        existingPlayer2Game.marginOfVictory = player2Points - player1Points;
                                        existingPlayer2Game.ITCTertiary1Result = finalp2Tert1;
                                        existingPlayer2Game.ITCTertiary2Result = finalp2Tert2;
                                        existingPlayer2Game.ITCTertiary3Result = finalp2Tert3;
                                        existingPlayer2Game.ITCEternalMissionResult = finalp2Eternal;
                                        existingPlayer2Game.ITCMaelstromMissionResult = finalp2Maelstrom;
                                        existingPlayer2Game.sportsThumbResult = p2Sports;

                                        existingPlayer2Game.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                final Game finalg2 = existingPlayer2Game;

                                                if(e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = finalg2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if(e == null) {
                                                                // A successful pairing save still shows player 1's
                                                                // first error, so the user sees that part of the
                                                                // submission did not save.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                            else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();

                                                }
                                            }
                                        });
                                    }
                                    else {
                                        // With no player 2, the pairing is linked to player 1's
                                        // result and marked done even though its creation reported
                                        // an error.
                                        p.isDone = true;
                                        p.player1Game = finalg1;

                                        p.saveAsync(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if(e == null) {
                                                    // The pairing save worked, so the first error is
                                                    // what is reported. The progress dialog closes
                                                    // either way, but the fragment stays open.
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                                progress.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
            else {
                // Player 1 already has a game, so it is updated in place with the new points,
                // result code, margin (player1Points - player2Points), rating and mission codes.
                player1Game.gamePoints = player1Points;
                player1Game.gameResult = player1GameResult;
                player1Game.marginOfVictory = player1Points - player2Points;
                player1Game.ITCTertiary1Result = player1Tertiary1Result;
                player1Game.ITCTertiary2Result = player1Tertiary2Result;
                player1Game.ITCTertiary3Result = player1Tertiary3Result;
                player1Game.ITCEternalMissionResult = player1EternalResult;
                player1Game.ITCMaelstromMissionResult = player1MaelstromResult;
                player1Game.sportsThumbResult = sportsThumbResult;

                // Final copy so the save callback can link this same object to the pairing.
                final Game player1GameToSave = player1Game;

                // Same final copies of player 2's codes as in the creation branch, for capture by
                // the nested callbacks.
                final int finalp2Result = player2GameResult;
                final int finalp2Eternal = player2EternalResult;
                final int finalp2Maelstrom = player2MaelstromResult;
                final int finalp2Tert1 = player2Tertiary1Result;
                final int finalp2Tert2 = player2Tertiary2Result;
                final int finalp2Tert3 = player2Tertiary3Result;

                final Game existingPlayer2Game = player2Game;

                final ITCGameResults currentFragment = this;

                // After player 1's update is saved, player 2 is handled with the same three-way
                // split as in the creation branch, then the pairing is saved.
                player1GameToSave.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(final String s, Exception e) {
                        final Game finalg1 = player1GameToSave;

                        if(e == null) {
                            // Player 2 has no game yet, so one is created with player 2's points,
                            // result code, negated margin and rating.
                            if(p.player2 != null && existingPlayer2Game == null) {
                                Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports,
                                        finalp2Eternal,
                                        finalp2Maelstrom,
                                        finalp2Tert1,
                                        finalp2Tert2,
                                        finalp2Tert3,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0, p.player2, null, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(final Game finalg2, Exception e) {
                                                if(e == null) {
                                                    // Links both games and marks the pairing done only
                                                    // after player 2's creation succeeded.
                                                    p.isDone = true;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = finalg2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if(e == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                                currentFragment.dismiss();
                                                            }
                                                            else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }

                                                    });
                                                }
                                                else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            }
                            else if(p.player2 != null) {
                                // Player 2's existing game gets the same values in place before
                                // being saved.
                                existingPlayer2Game.gamePoints = player2Points;
                                existingPlayer2Game.gameResult = finalp2Result;
                                existingPlayer2Game.marginOfVictory = player2Points - player1Points;
                                existingPlayer2Game.ITCTertiary1Result = finalp2Tert1;
                                existingPlayer2Game.ITCTertiary2Result = finalp2Tert2;
                                existingPlayer2Game.ITCTertiary3Result = finalp2Tert3;
                                existingPlayer2Game.ITCEternalMissionResult = finalp2Eternal;
                                existingPlayer2Game.ITCMaelstromMissionResult = finalp2Maelstrom;
                                existingPlayer2Game.sportsThumbResult = p2Sports;

                                existingPlayer2Game.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        final Game finalg2 = existingPlayer2Game;
                                        if(e == null) {
                                            p.isDone = true;
                                            p.player1Game = finalg1;
                                            p.player2Game = finalg2;

                                            // On success the toast is shown and the progress
                                            // dialog is closed; on failure the error message is
                                            // shown instead.
                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if(e == null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                    else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();

                                        }
                                    }

                                });
                            }
                            else {
                                // Player 2's slot is empty, so the pairing records only player 1's
                                // game.
                                p.isDone = true;
                                p.player1Game = finalg1;

                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if(e == null) {
                                            Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                            currentFragment.dismiss();
                                        }
                                        else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                        // Reached on both outcomes, so the progress dialog closes
                                        // even when the pairing save failed.
                                        progress.dismiss();
                                    }
                                });
                            }
                        }
                        else {
                            // Player 1's save failed. The message is kept while player 2 and the
                            // pairing are still saved, and it becomes the final toast if those
                            // succeed.
                            final String initialError = e.getMessage();

                            if(p.player2 != null && existingPlayer2Game == null) {
                                Game.createNewGameWithPairing(p, player2Points, finalp2Result, player2Points - player1Points, p2Sports,
                                        finalp2Eternal,
                                        finalp2Maelstrom,
                                        finalp2Tert1,
                                        finalp2Tert2,
                                        finalp2Tert3,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0, p.player2, null, new BCPGameCallback<Game>() {
                                            @Override
                                            public void done(final Game finalg2, Exception e) {
                                                if(e == null) {
                                                    p.isDone = true;
                                                    p.player1Game = finalg1;
                                                    p.player2Game = finalg2;

                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            if(e == null) {
                                                                // Both later saves worked, yet the toast shows
                                                                // player 1's original error and the fragment stays
                                                                // open.
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                            else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                progress.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            }
                            else if(p.player2 != null) {
                                // Player 2's existing game is updated and saved even though player
                                // 1's save failed.
                                existingPlayer2Game.gamePoints = player2Points;
                                existingPlayer2Game.gameResult = finalp2Result;
                                existingPlayer2Game.marginOfVictory = player2Points - player1Points;
                                existingPlayer2Game.ITCTertiary1Result = finalp2Tert1;
                                existingPlayer2Game.ITCTertiary2Result = finalp2Tert2;
                                existingPlayer2Game.ITCTertiary3Result = finalp2Tert3;
                                existingPlayer2Game.ITCEternalMissionResult = finalp2Eternal;
                                existingPlayer2Game.ITCMaelstromMissionResult = finalp2Maelstrom;
                                existingPlayer2Game.sportsThumbResult = p2Sports;

                                existingPlayer2Game.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(final String s, Exception e) {
                                        final Game finalg2 = existingPlayer2Game;
                                        if(e == null) {
                                            p.isDone = true;
                                            p.player1Game = finalg1;
                                            p.player2Game = finalg2;

                                            p.saveAsync(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    if(e == null) {
                                                        // Reports the first failure even though this pairing
                                                        // save succeeded.
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                    else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();

                                        }
                                    }

                                });
                            }
                            else {
                                // No player 2: the pairing is marked done and linked to player 1's
                                // game despite its save error.
                                p.isDone = true;
                                p.player1Game = finalg1;

                                p.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        if(e == null) {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + initialError, Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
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
        else {
            // No player 1 in this pairing: only player 2's game is saved
            if(p.player2 != null && player2Game == null){

                // Captured so the innermost callback can dismiss the fragment rather than the
                // callback object.
                final ITCGameResults currentFragment = this;

                // Only player 2 is present. Their game is created with codes from a comparison
                // against player1Points, which updateScores may still have filled from the player
                // 1 boxes.
                Game.createNewGameWithPairing(p, player2Points, player2GameResult, player2Points - player1Points, p2Sports,
                        player2EternalResult,
                        player2MaelstromResult,
                        player2Tertiary1Result,
                        player2Tertiary2Result,
                        player2Tertiary3Result,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0, p.player2, null, new BCPGameCallback<Game>() {
                            @Override
                            public void done(Game finalg2, Exception e) {
                                if(e == null) {
                                    // player1Game is set to null here, so the pairing links only
                                    // to player 2's game.
                                    p.isDone = true;
                                    p.player1Game = null;
                                    p.player2Game = finalg2;

                                    p.saveAsync(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if(e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                                currentFragment.dismiss();
                                            }
                                            else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                            }
                                        }
                                    });
                                }
                                else {
                                    // Player 2's creation failed. The pairing is not saved, and
                                    // only the progress dialog is closed.
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show(); progress.dismiss();
                                }
                            }
                        });
            }
            else if(p.player2 != null) {
                // Player 2's existing game is overwritten with the new codes and rating before the
                // save.
                player2Game.gamePoints = player2Points;
                player2Game.gameResult = player2GameResult;
                player2Game.marginOfVictory = player2Points - player1Points;
                player2Game.ITCTertiary1Result = player2Tertiary1Result;
                player2Game.ITCTertiary2Result = player2Tertiary2Result;
                player2Game.ITCTertiary3Result = player2Tertiary3Result;
                player2Game.ITCEternalMissionResult = player2EternalResult;
                player2Game.ITCMaelstromMissionResult = player2MaelstromResult;
                player2Game.sportsThumbResult = p2Sports;

                // Final copy for capture by the save callback.
                final Game game = player2Game;

                player2Game.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if(e == null) {
                            p.isDone = true;
                            // As in the creation branch, the empty player 1 slot is recorded as a
                            // null game.
                            p.player1Game = null;
                            p.player2Game = game;

                            p.saveAsync(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    if(e == null) {
                                        // On success the toast is shown and the progress dialog
                                        // closes; on failure the error message is shown instead.
                                        Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                                        progress.dismiss();
                                    }
                                    else {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        progress.dismiss();
                                    }
                                }
                            });
                        }
                        else {
                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            progress.dismiss();

                        }
                    }
                });
            }
            else {
                // Neither slot has a player, so no game is written; the pairing is only marked
                // done and saved.
                p.isDone = true;

                final ITCGameResults currentFragment = this;

                p.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String s, Exception e) {
                        if(e == null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Submission successful!", Toast.LENGTH_SHORT).show();
                            progress.dismiss();
                            currentFragment.dismiss();
                        }
                        else {
                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        // Closes the progress dialog after either outcome of the pairing save.
                        progress.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds both totals from the flags, starting from zero so repeated submits do not add up.
     * The primary and secondary missions are each worth 8 to a sole holder, 4 to each player when
     * shared, and 0 when neither holds them. Each tertiary adds 1, so the range is 0 to 19 per
     * player. Example: player 1 holds the primary alone, both hold the secondary, player 1 has one
     * tertiary and player 2 has two. That gives 8 + 4 + 1 = 13 against 0 + 4 + 2 = 6.
     */
    public void updateScores() {
        player1Points = 0;
        player2Points = 0;

        // Checking "both" first matters: testing either flag alone first would hand the full 8 to
        // one side when the mission is shared.
        if(player1HasEternal && player2HasEternal) {
            player1Points += 4;
            player2Points += 4;
        }
        else if(player1HasEternal) {
            player1Points += 8;
        }
        else if(player2HasEternal) {
            player2Points += 8;
        }

        if(player1HasMaelstorm && player2HasMaelstorm) {
            player1Points += 4;
            player2Points += 4;
        }
        else if(player1HasMaelstorm) {
            player1Points += 8;
        }
        else if(player2HasMaelstorm) {
            player2Points += 8;
        }

        // Tertiaries add to each player's own total only, with no comparison against the opponent.
        if(player1HasTertiary1) {
            player1Points += 1;
        }

        if(player1HasTertiary2) {
            player1Points += 1;
        }

        if(player1HasTertiary3) {
            player1Points += 1;
        }

        if(player2HasTertiary1) {
            player2Points += 1;
        }

        if(player2HasTertiary2) {
            player2Points += 1;
        }

        if(player2HasTertiary3) {
            player2Points += 1;
        }
    }

    /**
     * Forwards a Uri to the host only while attached; after onDetach the listener is null and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Stores the host as the listener. A host that does not implement the interface makes
     * attachment throw a RuntimeException, so the fragment cannot be shown there.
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach stops the fragment holding on to the activity. It also
        // means the password prompts, which cast this field, can only run while attached.
        mListener = null;
    }

    /**
     * Implemented by the hosting activity to receive Uri interactions from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
