/*
 * Shows a pairing's two sides with their game points and army points, lets the user edit them, and
 * on submit writes them back as two Game records and marks the pairing done. onCreateView reads
 * the Pairing and a Boolean from EventBus sticky events, fills the labels and fields, and wires
 * the submit button. The click handler checks and parses the four fields, then calls saveResults.
 * saveResults turns the scores into result codes and runs a chain of asynchronous saves: the first
 * player's game, then the second's, then the pairing, each step started from the callback of the
 * one before. The progress dialog and the pairing p are shared by the click handler and every
 * callback in that chain.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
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

/**
 * Fragment for entering and submitting the scores and army points of both players in a pairing.
 */
public class InfinityResultsFragment extends ScoreFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed only forwards to it
     * while it is non-null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Dialog for the submission in progress. saveResults replaces it on every call, the click
     * handler hides it when input is rejected, and each final branch of the save chain dismisses
     * it.
     */
    private ProgressDialog progress;
    /**
     * Pairing being scored, read from the EventBus in onCreateView; saveResults reads its existing
     * games and players, then changes and saves it.
     */
    private Pairing p;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so setup is
     * done by the newInstance factories instead.
     */
    public InfinityResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory for individual scoring: the labels show each player's full name rather than a team
     * name.
     */
    public static InfinityResultsFragment newInstance() {
        InfinityResultsFragment fragment = new InfinityResultsFragment();
        fragment.teamScoring = false;
        return fragment;
    }

    /**
     * Factory where teamResults picks the labels: true shows the teamPlayer1 and teamPlayer2
     * names, false shows the players' full names.
     */
    public static InfinityResultsFragment newInstance(boolean teamResults) {
        InfinityResultsFragment fragment = new InfinityResultsFragment();
        fragment.teamScoring = teamResults;
        return fragment;
    }

    /**
     * Adds nothing to the superclass setup; all view work happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the form from two sticky EventBus events that the caller posts before showing the
     * fragment: the Pairing to score and a Boolean that decides whether the submit button is
     * shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_infinity_results, container, false);

        // removeStickyEvent both reads and clears the Pairing, so a later fragment will not see it
        // again. If none was posted, the fragment dismisses itself and returns the layout without
        // filling or wiring anything.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (p == null) {
            dismiss();
            return view;
        }
        // Also cleared as it is read; true shows the submit button, false hides it so scores
        // cannot be submitted from this screen.
        Boolean showSubmitButton = EventBus.getDefault().removeStickyEvent(Boolean.class);

        TextView playerOneLabel = ((TextView) view.findViewById(R.id.playerOneLabel));
        TextView playerTwoLabel = ((TextView) view.findViewById(R.id.playerTwoLabel));
        // Team mode labels each side with its team name, and individual mode with the player's
        // full name. A side with no team or player shows the placeholder "-----".
        if(teamScoring)
        {
            if(p.teamPlayer1 != null) {
                playerOneLabel.setText(p.teamPlayer1.name);
            } else {
                playerOneLabel.setText("-----");
            }
            if(p.teamPlayer2 != null) {
                playerTwoLabel.setText(p.teamPlayer2.name);
            } else {
                playerTwoLabel.setText("-----");
            }
        }
        else {
            if(p.player1 != null) {
                playerOneLabel.setText(p.player1.getFullName());
            } else {
                playerOneLabel.setText("-----");
            }
            if(p.player2 != null) {
                playerTwoLabel.setText(p.player2.getFullName());
            } else {
                playerTwoLabel.setText("-----");
            }
        }
        // Game points and army points for each side. The click handler looks these fields up again
        // from the clicked view rather than using these locals.
        final TextView player1ScoreView = (TextView)view.findViewById(R.id.player1ScoreValue);
        final TextView player2ScoreView = (TextView)view.findViewById(R.id.player2ScoreValue);
        final TextView player1APView = (TextView)view.findViewById(R.id.player1APValue);
        final TextView player2APView = (TextView)view.findViewById(R.id.player2APValue);
        // The submit button's visibility follows the Boolean event, and its handler is attached in
        // both cases.
        Button submitButton = (Button)view.findViewById(R.id.genericResultsSubmitButton);
        if(!showSubmitButton)
            submitButton.setVisibility(View.GONE);
        else
            submitButton.setVisibility(View.VISIBLE);

        // Prefill from games already recorded on the pairing. For example, a player1Game with
        // gamePoints 7 and WHArmyPoints 150 shows "7" and "150". A side with no game keeps the
        // layout's initial text.
        if(p.player1Game != null)
        {
            player1ScoreView.setText(Integer.toString(p.player1Game.gamePoints));
            player1APView.setText(Integer.toString(p.player1Game.WHArmyPoints));
        }
        if(p.player2Game != null)
        {
            player2ScoreView.setText(Integer.toString(p.player2Game.gamePoints));
            player2APView.setText(Integer.toString(p.player2Game.WHArmyPoints));
        }

        submitButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View v) {
                // Finds the fields through the button's grandparent, so in the layout the button
                // must stay two levels below a view that contains all four score fields.
                View parentView = (View) v.getParent().getParent();
                final TextView player1ScoreView = (TextView) parentView.findViewById(R.id.player1ScoreValue);
                final TextView player2ScoreView = (TextView) parentView.findViewById(R.id.player2ScoreValue);
                final TextView player1APView = (TextView) parentView.findViewById(R.id.player1APValue);
                final TextView player2APView = (TextView) parentView.findViewById(R.id.player2APValue);
                //Convert score and AP to ints
                if(player1ScoreView.getText().toString().equals("") || player2ScoreView.getText().toString().equals("") || player1APView.getText().toString().equals("") || player2APView.getText().toString().equals(""))
                {
                    // Any empty field rejects the submission before parsing. A progress dialog
                    // still showing from an earlier attempt is hidden before the toast.
                    if(progress != null && progress.isShowing())
                    progress.hide();
                    Toast.makeText(getActivity().getApplicationContext(),"You must enter scores for both players.",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Integer.parseInt throws NumberFormatException on text such as "7.5", "12a" or a
                // number beyond the int range, and the catch below turns that into a toast.
                // Sportsmanship values go in as 0 because this form has no field for them.
                try {
                    int player1Score = Integer.parseInt(player1ScoreView.getText().toString());
                    int player2Score = Integer.parseInt(player2ScoreView.getText().toString());
                    int player1AP = Integer.parseInt(player1APView.getText().toString());
                    int player2AP = Integer.parseInt(player2APView.getText().toString());
                    saveResults(player1Score, player2Score,player1AP,player2AP,0,0);
                }
                catch (Exception e)
                {
                    // This catch also receives any exception that saveResults throws
                    // synchronously, not only parsing failures.
                    if(progress != null && progress.isShowing())
                        progress.hide();
                    Toast.makeText(getActivity().getApplicationContext(),"The scores you entered are invalid.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Shows a non-cancelable progress dialog, then saves the two games and finally the pairing.
     * Each step starts only inside the callback of the step before, so the pairing is written
     * last. The fragment closes only when the first game save, the second game save and the
     * pairing save all succeed; any other outcome leaves it open with a toast.
     */
    public void saveResults(final int p1Score, final int p2Score, final int p1AP, final int p2AP, int p1Sports, final int p2Sports) {
        progress = new ProgressDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Submitting your results...");
        progress.setCancelable(false);
        progress.show();
        // Kept so the nested anonymous callbacks can dismiss the fragment, since inside them
        // "this" refers to the callback.
        final InfinityResultsFragment currentFragment = this;

        final int p2GameResult;
        final int p1Result;
        // Result codes: 2 for a win, 0 for a loss, 1 each for a draw. For p1Score 7 and p2Score 3,
        // p1Result is 2 and p2GameResult is 0, and the margins below are +4 and -4.
        if(p1Score > p2Score) {
            p2GameResult = 0;
            p1Result = 2;
        }
        else if(p2Score > p1Score) {
            p1Result = 0;
            p2GameResult = 2;
        }
        else {
            p1Result = 1;
            p2GameResult = 1;
        }
        // Read once, before any save starts. A null game means that side has none yet and one is
        // created. Otherwise the existing Game is updated in place and saved.
        final Game g1 = p.player1Game;
        final Game g2 = p.player2Game;
        // Nothing is saved without a first player; the final else branch only closes the progress
        // dialog.
        if(p.player1 != null) {
            if(g1 == null) {
                // Creates the first player's game for the pairing, passing p1Score, p1Result, the
                // margin, p1Sports and p1AP among otherwise zero arguments, with p.player1 as its
                // player. The callback continues the chain with the second game.
                Game.createNewGameWithPairing(p, p1Score, p1Result, p1Score - p2Score, p1Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, p1AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player1, null, new BCPGameCallback<Game>() {
                    @Override
                    public void done(final Game player1Game, Exception e) {
                        if (e == null) {
                            // First game stored: the second game is created if the pairing has
                            // none, otherwise updated.
                            if (g2 == null) {
                                Game.createNewGameWithPairing(p, p2Score, p2GameResult, p2Score - p1Score, p2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {//Both scores saved properly, we can save the pairing
                                            // The pairing is marked done and linked to the games
                                            // only after both game saves report success. Then it
                                            // is saved as the last step.
                                            p.isDone = true;
                                            p.player1Game = player1Game;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {

                                                @Override
                                                public void done(String s, Exception e) {
                                                    // Full success closes both the progress dialog and
                                                    // the fragment. A failed pairing save closes only
                                                    // the dialog, so the form stays open for another
                                                    // try.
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
                                            // Second game failed: the pairing is neither marked
                                            // done nor saved, and the fragment stays open.
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }

                                    }
                                });   //There wasn't a second game yet, so create it.
                            } else {
                                // The existing second game is updated with the mirrored values.
                                // For a 7 to 3 win by player one, it gets result 0, gamePoints 3
                                // and margin -4.
                                g2.gameResult = p2GameResult;
                                g2.gamePoints = p2Score;
                                g2.marginOfVictory = p2Score - p1Score;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = p2Sports;
                                g2.saveAsync(new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        // Same last step as the creation branch: mark the pairing
                                        // done, link both games and save it.
                                        if (e == null) {//Both scores saved properly, we can save the pairing
                                            p.isDone = true;
                                            p.player1Game = player1Game;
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
                                            // A failed update of the second game stops the chain
                                            // before the pairing is touched.
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your submission: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            progress.dismiss();
                                        }
                                    }
                                });
                            }

                        } else {
                            // First game failed: its message is kept, and the chain still saves
                            // the second game and the pairing.
                            final String initialError = e.getMessage();
                            if (g2 == null) {// There wasn't a second game, so create it
                                Game.createNewGameWithPairing(p, p2Score, p2GameResult, p2Score - p1Score, p2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = player1Game;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {

                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        // Even when this pairing save succeeds, the first
                                                        // game's error is shown and the fragment stays open.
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
                                // Same in-place update of the second game as in the success
                                // branch, with the first error still pending.
                                g2.gameResult = p2GameResult;
                                g2.gamePoints = p2Score;
                                g2.marginOfVictory = p2Score - p1Score;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = p2Sports;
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
                                                        // Success here still reports the first game's
                                                        // failure instead of a success message.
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
                // The first game already exists, so its fields are updated in place and it is
                // saved rather than created anew.
                g1.gameResult = p1Result;
                g1.gamePoints = p1Score;
                g1.marginOfVictory = p1Score - p2Score;
                g1.WHArmyPoints = p1AP;
                g1.sportsThumbResult = p1Sports;

                // Same chain as the creation path, except that the pairing links g1 rather than a
                // newly created game.
                g1.saveAsync(new BCPStringCallback<String>() {

                    @Override
                    public void done(final String s, Exception e) {
                        if (e == null) {
                            if (g2 == null) {
                                // The second game is created from p2 values with p.player2 as its
                                // player; on success the pairing is linked to g1 and this new
                                // game.
                                Game.createNewGameWithPairing(p, p2Score, p2GameResult, p2Score - p1Score, p2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game player2Game, Exception e) {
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
                                // The existing second game gets the mirrored result, p2Score and
                                // the negated margin before it is saved.
                                g2.gameResult = p2GameResult;
                                g2.gamePoints = p2Score;
                                g2.marginOfVictory = p2Score - p1Score;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = p2Sports;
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
                                                    // Only this full success closes the fragment along
                                                    // this path; a pairing save error shows its message
                                                    // and leaves the form open.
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
                            // As in the creation path, a failed first save still goes on with the
                            // second game and the pairing, then reports this first error.
                            final String initialError = e.getMessage();
                            if (g2 == null) {
                                Game.createNewGameWithPairing(p, p2Score, p2GameResult, p2Score - p1Score, p2Sports, 0, 0, 0, 0, 0, 0, 0, 0, 0, p2AP, 0, 0, 0, 0, 0, 0, 0, 0, p.player2, null, new BCPGameCallback<Game>() {
                                    @Override
                                    public void done(final Game player2Game, Exception e) {
                                        if (e == null) {
                                            p.isDone = true;
                                            p.player1Game = g1;
                                            p.player2Game = player2Game;
                                            p.saveAsync(new BCPStringCallback<String>() {

                                                @Override
                                                public void done(String s, Exception e) {
                                                    if (e == null) {
                                                        // Pairing saved, but the first game's earlier error
                                                        // is what the user sees, and the fragment is not
                                                        // dismissed.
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
                                // Same update of the existing second game as above, done even
                                // though the first game failed.
                                g2.gameResult = p2GameResult;
                                g2.gamePoints = p2Score;
                                g2.marginOfVictory = p2Score - p1Score;
                                g2.WHArmyPoints = p2AP;
                                g2.sportsThumbResult = p2Sports;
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
                                                        // Reports the first game's error even after the
                                                        // second game and the pairing were saved.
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
        } else {
            // With no first player, nothing is written. The dialog closes and the fragment stays
            // open with no message.
            progress.dismiss();
        }
    }

    /**
     * Forwards a Uri to the host activity and does nothing while detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // throws at once.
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
        // Cleared so the fragment keeps no reference to its host after detaching, which also makes
        // onButtonPressed do nothing.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri that onButtonPressed passes on.
         */
        void onFragmentInteraction(Uri uri);
    }
}
