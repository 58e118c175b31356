/*
 * Lets a user swap the players seated in a team pairing. The pairing is taken once from the
 * EventBus sticky store, and without one the dialog closes at once. The team players of the
 * pairing's event load asynchronously behind a blocking progress dialog. They then fill two
 * spinners, and each spinner preselects its seat's current player by name. Choosing a different
 * name in either spinner asks the pairing right away to exchange that seat's player, and a toast
 * reports the outcome. The save button only closes the dialog, because swaps have already been
 * sent.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SwapTeamPlayersFragment extends DialogFragment {

    /**
     * Filled by the load callback. Both selection listeners search it by name, so it must be set
     * before a selection can map to a player.
     */
    ArrayList<TeamPlayer> players;
    private Pairing pairing;

    private ProgressDialog progress;

    Spinner player1Spinner;
    Spinner player2Spinner;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so onButtonPressed forwards only
     * while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    public SwapTeamPlayersFragment() {
        // Required empty public constructor
    }

    public static SwapTeamPlayersFragment newInstance(String param1, String param2) {
        SwapTeamPlayersFragment fragment = new SwapTeamPlayersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swap_team_players, container, false);

        // removeStickyEvent both reads and clears the pairing. A pairing posted once therefore
        // feeds one dialog, and a later dialog without a new post finds null.
        pairing = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (pairing == null) {
            // Without a pairing there is nothing to edit. The inflated view is still returned
            // because onCreateView must return a view.
            dismiss();
            return view;
        }

        player1Spinner = (Spinner) view.findViewById(R.id.player1SwapSpinner);
        player2Spinner = (Spinner) view.findViewById(R.id.player2SwapSpinner);

        SwapTeamPlayersFragment currentFragment = this;

        Button saveButton = (Button) view.findViewById(R.id.swapSaveButton);
        // Swaps are sent as soon as a spinner changes, so this button only closes the dialog.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment.dismiss();
            }
        });

        if (pairing != null && pairing.event != null) {
            progress = new ProgressDialog(getContext());
            progress.setTitle("Loading");
            progress.setMessage("Loading teams...");
            progress.setCancelable(false);
            progress.show();

            // The load runs asynchronously. The spinners stay empty and the non-cancelable
            // progress dialog stays up until done runs.
            FullEvent.loadTeamPlayers(pairing.event.eventId, new BCPArrayCallback<ArrayList>() {
                @Override
                public void done(ArrayList teamPlayers, Exception e) {
                    players = teamPlayers;

                    ArrayList<String> spinnerArray = new ArrayList<String>();
                    // A placeholder row is added when either seat is empty, and it shifts every
                    // player's position by one in both spinners. Example: players A and B with
                    // seat 2 empty give the rows ------, A, B, so a seat 1 player named B is found
                    // at position 2.
                    if (pairing.teamPlayer1 == null || pairing.teamPlayer2 == null) {
                        spinnerArray.add("------");
                    }
                    for (int i = 0; i < teamPlayers.size(); i++) {
                        spinnerArray.add(((TeamPlayer) teamPlayers.get(i)).name);
                    }

                    // The two spinners get separate adapters over the same list of names.
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, spinnerArray);
                    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, spinnerArray);
                    player1Spinner.setAdapter(spinnerArrayAdapter);

                    if (pairing.teamPlayer1 != null) {
                        int spinnerPostion = 0;
                        // Case-insensitive search for the seat's current player. On a match the
                        // loop breaks at that position; otherwise it ends at getCount.
                        for (spinnerPostion = 0; spinnerPostion < player1Spinner.getCount(); spinnerPostion++) {
                            if (player1Spinner.getItemAtPosition(spinnerPostion).toString().equalsIgnoreCase(pairing.teamPlayer1.name)) {
                                break;
                            }
                        }
                        // Fall back to the first entry when the current player is not listed
                        if (spinnerPostion >= player1Spinner.getCount()) {
                            spinnerPostion = 0;
                        }
                        player1Spinner.setSelection(spinnerPostion);
                    }

                    player2Spinner.setAdapter(spinnerArrayAdapter2);

                    if (pairing.teamPlayer2 != null) {
                        int spinnerPostion = 0;
                        for (spinnerPostion = 0; spinnerPostion < player2Spinner.getCount(); spinnerPostion++) {
                            if (player2Spinner.getItemAtPosition(spinnerPostion).toString().equalsIgnoreCase(pairing.teamPlayer2.name)) {
                                break;
                            }
                        }
                        // Fall back to the first entry when the current player is not listed
                        if (spinnerPostion >= player2Spinner.getCount()) {
                            spinnerPostion = 0;
                        }
                        player2Spinner.setSelection(spinnerPostion);
                    }

                    progress.dismiss();
                }
            });
        }

        // The listeners are attached right after the load starts, so they can exist before the
        // names arrive. Each listener maps the chosen name back to a TeamPlayer and swaps only
        // when that player differs from the seat's current one.
        player1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItem = player1Spinner.getSelectedItem().toString();
                TeamPlayer foundPlayer = null;
                boolean playersAreDifferent = true;

                // Exact, case-sensitive match with no break, so if names repeat the last match
                // wins.
                for (int x = 0; x < players.size(); x++) {
                    if (players.get(x).name.equals(selectedItem)) {
                        foundPlayer = players.get(x);
                    }
                }

                if (foundPlayer == null) {
                    // The placeholder row, or any name not in players, maps to no player and sends
                    // nothing.
                    return;
                }

                // Reselecting the seat's current player, as when the preselection above lands on
                // it, sends no swap.
                if ((pairing.teamPlayer1 != null && pairing.teamPlayer1.name.equals(foundPlayer.name))) {
                    playersAreDifferent = false;
                }

                if (foundPlayer != null && playersAreDifferent) {
                    // The pairing performs the exchange for seat 1 and reports back through the
                    // callback.
                    pairing.exchangeTeamPlayer1WithOtherPlayer(foundPlayer, new BCPStringCallback<String>() {
                        @Override
                        public void done(String s, Exception e) {
                            // Showing the toast needs the activity. Any exception here, such as
                            // one after the fragment has been dismissed and detached, is swallowed
                            // so a late reply is ignored.
                            try {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully swapped players.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while swapping that player.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception exception) {

                            }
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        player2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same lookup and checks as the first spinner, applied to seat 2 and its own
                // exchange call.
                String selectedItem = player2Spinner.getSelectedItem().toString();
                TeamPlayer foundPlayer = null;
                boolean playersAreDifferent = true;

                for (int x = 0; x < players.size(); x++) {
                    if (players.get(x).name.equals(selectedItem)) {
                        foundPlayer = players.get(x);
                    }
                }

                if (foundPlayer == null) {
                    return;
                }

                if ((pairing.teamPlayer2 != null && pairing.teamPlayer2.name.equals(foundPlayer.name))) {
                    playersAreDifferent = false;
                }

                if (foundPlayer != null && playersAreDifferent) {
                    pairing.exchangeTeamPlayer2WithOtherPlayer(foundPlayer, new BCPStringCallback<String>() {
                        @Override
                        public void done(String s, Exception e) {
                            try {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully swapped players.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while swapping that player.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception exception) {

                            }
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context throws at once.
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
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
