/*
 * Score entry form for one pairing. It takes the Pairing and a submit flag from sticky EventBus
 * events and labels each side with team names or players' full names, using dashes when a side is
 * missing. It pre-fills existing game points and hides the submit button when submitting is not
 * allowed. On submit, both fields must hold integers; the form derives a 2/1/0 result and a margin
 * of victory for each side and passes the two maps to the team or individual save method inherited
 * from ScoreFragment. teamScoring, set only by newInstance, decides both the labels and which save
 * is used.
 */
package com.ralvalix.toapp;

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

import java.util.HashMap;

public class GenericResultsFragment extends ScoreFragment {



    Button submitButton;
    /**
     * The flag is set as a field on the new instance, not stored in arguments.
     */
    public static GenericResultsFragment newInstance(boolean isTeamScoring) {
        GenericResultsFragment fragment = new GenericResultsFragment();
        fragment.teamScoring = isTeamScoring;
        return fragment;
    }

    public static GenericResultsFragment newInstance(){
        GenericResultsFragment fragment = new GenericResultsFragment();
        fragment.teamScoring = false;
        return fragment;
    }

    public GenericResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_generic_results, container, false);

        // Set the pairing & can submit values and clear em
        p = EventBus.getDefault().removeStickyEvent(Pairing.class);
        // Without a pairing there is nothing to score, so the fragment dismisses itself and
        // returns the bare view.
        if (p == null) {
            dismiss();
            return view;
        }
        // Removing both sticky events consumes them, so the next form opened does not see this
        // pairing or flag.
        Boolean canSubmit = EventBus.getDefault().removeStickyEvent(Boolean.class);

        TextView player1Label = (TextView)view.findViewById(R.id.player1ScoreLabel);
        TextView player2Label = (TextView)view.findViewById(R.id.player2ScoreLabel);
        // Team scoring labels by team name, otherwise by player full name; a missing side shows
        // dashes.
        if(teamScoring){
            if(p.teamPlayer1 != null) {
                player1Label.setText(p.teamPlayer1.name+" Score:");
            }
            else{
                player1Label.setText("----- Score:");
            }
            if(p.teamPlayer2 != null) {
                player2Label.setText(p.teamPlayer2.name+" Score:");
            }
            else{
                player2Label.setText("----- Score:");
            }
        }
        else {
            if(p.player1 != null) {
                player1Label.setText(p.player1.getFullName() + " Score:");
            }
            else{
                player1Label.setText("----- Score:");
            }
            if(p.player2 != null) {
                player2Label.setText(p.player2.getFullName() + " Score:");
            }
            else{
                player2Label.setText("----- Score:");
            }
        }

        final TextView player1ScoreText = (TextView)view.findViewById(R.id.player1ScoreValue);
        final TextView player2ScoreText = (TextView)view.findViewById(R.id.player2ScoreValue);
        submitButton = (Button)view.findViewById(R.id.genericResultsSubmitButton);

        if(!canSubmit){
            submitButton.setVisibility(View.INVISIBLE);
        }
        else{
            submitButton.setVisibility(View.VISIBLE);
        }

        // Fields are pre-filled only for a side that already has a game; otherwise the layout's
        // own text remains.
        if(p.player1Game != null){
            player1ScoreText.setText(Integer.toString(p.player1Game.gamePoints));
        }

        if(p.player2Game != null){
            player2ScoreText.setText(Integer.toString(p.player2Game.gamePoints));
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The score fields are looked up from the button's grandparent, so they must stay
                // inside that ancestor in the layout.
                View parent = (View)view.getParent().getParent();
                final TextView player1TextView = (TextView)parent.findViewById(R.id.player1ScoreValue);
                final TextView player2TextView = (TextView)parent.findViewById(R.id.player2ScoreValue);

                // Both fields must be non-empty before parsing; otherwise a toast is shown and the
                // button is re-enabled.
                if(!player1TextView.getText().toString().equals("") && !player2TextView.getText().toString().equals(""))
                {
                    try {
                        int player1Score = Integer.parseInt(player1TextView.getText().toString());
                        int player2Score = Integer.parseInt(player2TextView.getText().toString());
                        // These starting values are always overwritten by one of the three
                        // branches below.
                        int player1Result = 2;
                        int player2Result = 0;
                        // 2 for the higher score, 0 for the lower, 1 each on a tie; e.g. 15 to 10
                        // gives 2 and 0 with margins 5 and -5, and 10 to 10 gives 1 and 1 with
                        // margins 0.
                        if(player1Score > player2Score)
                        {
                            player1Result = 2;
                            player2Result = 0;
                        }
                        else if(player2Score > player1Score)
                        {
                            player1Result = 0;
                            player2Result = 2;
                        }
                        else{
                            player1Result = 1;
                            player2Result = 1;
                        }

                        // Both maps carry the same three keys: gamePoints, gameResult and
                        // marginOfVictory.
                        final HashMap<String, Object> player1Results = new HashMap<String, Object>();
                        final HashMap<String, Object> player2Results = new HashMap<String, Object>();

                        player1Results.put("gamePoints", player1Score);
                        player2Results.put("gamePoints", player2Score);

                        player1Results.put("gameResult", player1Result);
                        player2Results.put("gameResult", player2Result);

                        player1Results.put("marginOfVictory", player1Score - player2Score);
                        player2Results.put("marginOfVictory", player2Score - player1Score);

                        // Disabled to block repeat submits. It is re-enabled only when validation
                        // or the save fails, because a completed save dismisses the fragment.
                        submitButton.setEnabled(false);
                        if(teamScoring){
                            saveTeamResults(player1Results, player2Results, new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    // The reply can arrive after the fragment has left its
                                    // activity; it is then ignored and the button stays disabled.
                                    if (getActivity() == null) return;
                                    // Shows the toast and dismisses only when the save succeeded.
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "Scores could not be submitted.", Toast.LENGTH_SHORT).show();
                                        submitButton.setEnabled(true);
                                        return;
                                    }
                                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            });
                        }
                        else {
                            saveResults(player1Results, player2Results, new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    // Same handling as the team branch: ignore if detached,
                                    // re-enable and toast on error, otherwise toast and dismiss.
                                    if (getActivity() == null) return;
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "Scores could not be submitted.", Toast.LENGTH_SHORT).show();
                                        submitButton.setEnabled(true);
                                        return;
                                    }
                                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            });
                        }
                    } catch (Exception ex){
                        // Integer.parseInt throws for text such as 12a or values beyond the int
                        // range, which lands here and lets the user retry.
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                        submitButton.setEnabled(true);
                    }
                }
                else{
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a score for both players.", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                }
            }
        });
        return view;
    }

    /**
     * Forwards the Uri to the host activity only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching throws.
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
