/*
 * Dialog that lets the user replace either player of a pairing by picking a name from two
 * spinners. The pairing arrives as a sticky EventBus event that onCreateView removes, so a later
 * creation finds it only if it is posted again; without one the dialog dismisses itself. It loads
 * the event's players behind a non-cancellable progress dialog, fills both spinners with their
 * full names and preselects the current players. Each selection naming someone other than the
 * current player calls the pairing's exchange method at once and reports the outcome in a toast.
 * The save button only closes the dialog.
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

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SwapPlayersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SwapPlayersFragment extends DialogFragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Filled by the load callback; the selection listeners search it to turn a chosen name back
     * into a Player.
     */
    ArrayList<Player> players;
    private Pairing p;
    Spinner player1Spinner;
    Spinner player2Spinner;
    private ProgressDialog progress;
    public SwapPlayersFragment() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SwapPlayersFragment.
     */
    public static SwapPlayersFragment newInstance() {
        SwapPlayersFragment fragment = new SwapPlayersFragment();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_swap_players, container, false);

        // Because the sticky event is removed here, a recreated dialog finds nothing and closes.
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        if (p == null) {
            // The view is returned with no spinner or save handling wired.
            dismiss();
            return v;
        }
        player1Spinner = (Spinner) v.findViewById(R.id.player1SwapSpinner);
        player2Spinner = (Spinner) v.findViewById(R.id.player2SwapSpinner);

        final SwapPlayersFragment currentFragment = this;
        Button saveButton = (Button) v.findViewById(R.id.swapSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps are already applied by the spinner listeners, so saving just closes the
                // dialog.
                currentFragment.dismiss();
            }
        });

        // Without an event no players are loaded and the spinners stay empty.
        if(p != null && p.event != null) {
            progress = new ProgressDialog(this.getContext());
            progress.setTitle("Loading");
            progress.setMessage("Loading players...");
            // Not cancellable, so the dialog blocks input until the callback has filled the
            // spinners and dismissed it.
            progress.setCancelable(false);
            progress.show();
            FullEvent.loadPlayers(p.event.eventId, new BCPArrayCallback<ArrayList>() {
                @Override
                public void done(ArrayList arrayPlayers, Exception e2) {
                    players = arrayPlayers;
                    ArrayList<String> strList = new ArrayList<>();
                    // A placeholder leads the list when either slot is empty, shifting every name
                    // down one position in both spinners.
                    if(p.player1 == null || p.player2 == null){
                        strList.add("------");
                    }
                    // Serves below as the second spinner's selection index and stays 0, the first
                    // entry, when no name matches.
                    int defaultId = 0;
                    for (int j = 0; j < players.size(); j++) {
                        Player thisPlayer = players.get(j);
                        String fullName = thisPlayer.getFullName();
                        strList.add(fullName);
                    }
                    // Two adapters over one name list, so each spinner has its own adapter.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_item, strList);
                    ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_item, strList);
                    player1Spinner.setAdapter(dataAdapter);
                    if(p.player1 != null) {
                        int player1Id = 0;
                        // Case-insensitive search for the current player's name: the first match
                        // wins, and without one position 0 is selected.
                        for (int k = 0; k < player1Spinner.getCount(); k++) {
                            if (player1Spinner.getItemAtPosition(k).toString().equalsIgnoreCase(p.player1.getFullName())) {
                                player1Id = k;
                                break;
                            }
                        }
                        player1Spinner.setSelection(player1Id);
                    }
                    player2Spinner.setAdapter(dataAdapter2);
                    if(p.player2 != null) {
                        for (int k = 0; k < player2Spinner.getCount(); k++) {
                            if (player2Spinner.getItemAtPosition(k).toString().equalsIgnoreCase(p.player2.getFullName())) {
                                defaultId = k;
                                break;
                            }
                        }
                        player2Spinner.setSelection(defaultId);
                    }
                    progress.dismiss();
                }
            });
        }
        player1Spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the shown name back to a Player by exact, case-sensitive match; with
                // duplicate names the last one wins, and the placeholder matches no player unless
                // one carries that name.
                String newPlayerName = player1Spinner.getSelectedItem().toString();
                Player newPlayer = null;
                for(int q = 0; q < players.size(); q++){
                    if(players.get(q).getFullName().equals(newPlayerName)){
                        newPlayer = players.get(q);
                    }
                }
                if(newPlayer == null){
                    return;
                }
                // Swaps only when the choice differs from the current player, so selecting the
                // current player again, as the preselection after loading does, triggers no
                // exchange; an empty slot always counts as a change.
                boolean swapPlayer = p.player1 == null || !p.player1.getFullName().equals(newPlayer.getFullName());
                if(newPlayer != null && swapPlayer){
                    p.exchangePlayer1WithOtherPlayer(newPlayer, new BCPStringCallback<String>() {
                        @Override
                        public void done(String ret, Exception e) {
                            // Exceptions while showing the toast, such as when the fragment has no
                            // activity, are swallowed.
                            try {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully swapped players.",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while swapping that player.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch(Exception e2){
                            }
                        }
                    });
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        player2Spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same lookup and rules as the first spinner, applied to the second slot.
                String newPlayerName = player2Spinner.getSelectedItem().toString();
                Player newPlayer = null;
                for(int q = 0; q < players.size(); q++){
                    if(players.get(q).getFullName().equals(newPlayerName)){
                        newPlayer = players.get(q);
                    }
                }
                if(newPlayer == null){
                    return;
                }
                boolean swapPlayer = p.player2 == null || !p.player2.getFullName().equals(newPlayer.getFullName());
                if(newPlayer != null && swapPlayer){
                    // Runs the exchange for the second slot and reports through the same pair of
                    // toasts.
                    p.exchangePlayer2WithOtherPlayer(newPlayer, new BCPStringCallback<String>() {
                        @Override
                        public void done(String ret, Exception e) {
                            try {
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully swapped players.",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while swapping that player.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch(Exception e2){
                            }
                        }
                    });
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        return v;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host activity does not implement the listener.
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
        // Released on detach so the fragment stops referencing the activity.
        mListener = null;
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
