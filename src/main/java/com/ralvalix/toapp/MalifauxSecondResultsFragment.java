/*
 * Collects and submits the result of one two-player game. It loads a pairing by the id in its
 * arguments, fills in each present player's name and saved strategy and scheme points, and fills
 * spinners with that player's subfactions and the active schemes, preselecting earlier choices. A
 * progress dialog stays up until four load flags are all set, one per subfaction list and one per
 * scheme list for each player; an absent player sets its two flags at once. On Submit the spinner
 * texts are matched back to the loaded objects, the six point fields are checked and summed, and a
 * 2/1/0 result and a margin are worked out. Two maps then go to saveTeamResults or saveResults,
 * chosen by the teamScoring argument.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds its screen in onCreateView and fills it from asynchronous callbacks, so the view fields
 * and lists below are only valid after those calls have run.
 */
public class MalifauxSecondResultsFragment extends ScoreFragment {
    /**
     * Player one's widgets, bound in onCreateView; the spinners stay without an adapter until the
     * matching load callback runs, and stay that way for good if player one is absent.
     */
    public TextView player1Name;
    public Spinner player1MasterSpinner;
    public Spinner player1Scheme1LabelSpinner;
    public Spinner player1Scheme2LabelSpinner;
    public TextInputEditText player1StratVP;
    public TextInputEditText player1Scheme1VP;
    public TextInputEditText player1Scheme2VP;

    public TextView player2Name;
    public Spinner player2MasterSpinner;
    public Spinner player2Scheme1LabelSpinner;
    public Spinner player2Scheme2LabelSpinner;
    public TextInputEditText player2StratVP;
    public TextInputEditText player2Scheme1VP;
    public TextInputEditText player2Scheme2VP;

    /**
     * Starts validation and saving; pressing it before the spinners are filled reads selections
     * from spinners that have no items.
     */
    public Button submitButton;

    /**
     * Set by the subfaction load callbacks; Submit finds the chosen object by comparing the
     * spinner text with factionName.
     */
    public ArrayList<BCPSubFaction> player1SubFactions;
    public ArrayList<BCPSubFaction> player2SubFactions;
    /**
     * Shared by both players' scheme spinners on Submit, but each scheme load callback replaces
     * it, so it holds whichever list arrived last.
     */
    public ArrayList<BCPScheme> allSchemes;

    /**
     * Completion flags for the four list loads; each callback sets its own flag and then checks
     * all four, so whichever load finishes last closes the progress dialog.
     */
    public boolean p1SFLoaded = false;
    public boolean p2SFLoaded = false;
    public boolean p1SCLoaded = false;
    public boolean p2SCLoaded = false;

    /**
     * Created and shown in onCreateView; closed by the last load, by a failed pairing load, or in
     * onDestroyView.
     */
    public ProgressDialog progress;

    /**
     * Host activity captured in onAttach and cleared in onDetach; onButtonPressed does nothing
     * while it is null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Argument keys; newInstance writes them and onCreate reads them back, so both must keep the
     * same strings.
     */
    private static final String ARG_PARAM1 = "pairingId";
    private static final String ARG_PARAM2 = "teamScoring";
    /**
     * Both stay at their defaults, null and false, if the fragment was created without arguments.
     */
    private String pairingId;
    private boolean teamScoring;

    public MalifauxSecondResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the pairing id and the scoring mode into the arguments Bundle, which is read back in
     * onCreate.
     */
    public static MalifauxSecondResultsFragment newInstance(String param1, boolean teamScoring) {
        MalifauxSecondResultsFragment fragment = new MalifauxSecondResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, teamScoring);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument factory with teamScoring set to false, so Submit goes through
     * saveResults.
     */
    public static MalifauxSecondResultsFragment newInstance(String param1) {
        MalifauxSecondResultsFragment fragment = new MalifauxSecondResultsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean returns false when the key is absent, so a Bundle without the flag means
        // individual scoring.
        if (getArguments() != null) {
            pairingId = getArguments().getString(ARG_PARAM1);
            teamScoring = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    /**
     * Binds the widgets, wires Submit, shows the progress dialog and starts the pairing load; it
     * returns the view at once, and the spinners are filled later by the callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_malifiux_results_new_2, container, false);

        player1Name = (TextView) v.findViewById(R.id.playerOneLabel);
        player2Name = (TextView) v.findViewById(R.id.playerTwoLabel);

        player1MasterSpinner = (Spinner) v.findViewById(R.id.player1Master);
        player2MasterSpinner = (Spinner) v.findViewById(R.id.player2Master);

        player1StratVP = (TextInputEditText) v.findViewById(R.id.player1StratVPInput);
        player2StratVP = (TextInputEditText) v.findViewById(R.id.player2StratVPInput);

        player1Scheme1LabelSpinner = (Spinner) v.findViewById(R.id.player1Scheme1Label);
        player1Scheme2LabelSpinner = (Spinner) v.findViewById(R.id.player1Scheme2Label);

        player1Scheme1VP = (TextInputEditText) v.findViewById(R.id.player1Scheme1VPInput);
        player1Scheme2VP = (TextInputEditText) v.findViewById(R.id.player1Scheme2VPInput);

        player2Scheme1LabelSpinner = (Spinner) v.findViewById(R.id.player2Scheme1Label);
        player2Scheme2LabelSpinner = (Spinner) v.findViewById(R.id.player2Scheme2Label);

        player2Scheme1VP = (TextInputEditText) v.findViewById(R.id.player2Scheme1VPInput);
        player2Scheme2VP = (TextInputEditText) v.findViewById(R.id.player2Scheme2VPInput);

        submitButton = (Button) v.findViewById(R.id.genericResultsSubmitButton);

        // Reads the screen state only when clicked, so it sees whatever the load callbacks have
        // set by then, including the field p.
        submitButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each stays null unless a spinner entry matches a loaded object by name; the
                // check below relies on that null.
                BCPSubFaction p1Sub = null;
                BCPSubFaction p2Sub = null;

                BCPScheme p1Scheme1 = null;
                BCPScheme p1Scheme2 = null;

                BCPScheme p2Scheme1 = null;
                BCPScheme p2Scheme2 = null;

                // Only a present player's spinners are read; an absent player's spinners never get
                // an adapter, and its objects stay null.
                if (p.player1 != null) {
                    String p1MasterS = player1MasterSpinner.getSelectedItem().toString();
                    // There is no break here, so if two subfactions share a name the last one in
                    // the list is the one chosen, unlike the preselection loops, which stop at the
                    // first match.
                    for (int i = 0; i < player1SubFactions.size(); i++) {
                        if (p1MasterS != null) {
                            if (p1MasterS.equals(player1SubFactions.get(i).factionName)) {
                                p1Sub = player1SubFactions.get(i);
                            }
                        }
                    }

                    // Scheme names are compared exactly here, while preselection compares them
                    // without case; the spinner text always comes from schemeName, so both agree.
                    String p1Scheme1S = player1Scheme1LabelSpinner.getSelectedItem().toString();
                    for (int i = 0; i < allSchemes.size(); i++) {
                        if (p1Scheme1S != null) {
                            if (p1Scheme1S.equals(allSchemes.get(i).schemeName)) {
                                p1Scheme1 = allSchemes.get(i);
                            }
                        }
                    }

                    String p1Scheme2S = player1Scheme2LabelSpinner.getSelectedItem().toString();
                    for (int i = 0; i < allSchemes.size(); i++) {
                        if (p1Scheme2S != null) {
                            if (p1Scheme2S.equals(allSchemes.get(i).schemeName)) {
                                p1Scheme2 = allSchemes.get(i);
                            }
                        }
                    }
                }

                // Mirrors player one's lookup, using player two's subfactions but the same shared
                // allSchemes list.
                if (p.player2 != null) {
                    String p2MasterS = player2MasterSpinner.getSelectedItem().toString();
                    for (int i = 0; i < player2SubFactions.size(); i++) {
                        if (p2MasterS != null) {
                            if (p2MasterS.equals(player2SubFactions.get(i).factionName)) {
                                p2Sub = player2SubFactions.get(i);
                            }
                        }
                    }

                    String p2Scheme1S = player2Scheme1LabelSpinner.getSelectedItem().toString();
                    for (int i = 0; i < allSchemes.size(); i++) {
                        if (p2Scheme1S != null) {
                            if (p2Scheme1S.equals(allSchemes.get(i).schemeName)) {
                                p2Scheme1 = allSchemes.get(i);
                            }
                        }
                    }

                    String p2Scheme2S = player2Scheme2LabelSpinner.getSelectedItem().toString();
                    for (int i = 0; i < allSchemes.size(); i++) {
                        if (p2Scheme2S != null) {
                            if (p2Scheme2S.equals(allSchemes.get(i).schemeName)) {
                                p2Scheme2 = allSchemes.get(i);
                            }
                        }
                    }
                }

                // A present player needs a master and both schemes. All six point fields must be
                // non-empty even when a player is absent, because those fields are only prefilled
                // for present players with a saved game.
                if ((p.player1 != null && (p1Sub == null || p1Scheme1 == null || p1Scheme2 == null)) ||
                        (p.player2 != null && (p2Sub == null || p2Scheme1 == null || p2Scheme2 == null)) ||
                        "".equals(player1StratVP.getText().toString()) ||
                        "".equals(player2StratVP.getText().toString()) ||
                        "".equals(player1Scheme1VP.getText().toString()) ||
                        "".equals(player1Scheme2VP.getText().toString()) ||
                        "".equals(player2Scheme1VP.getText().toString()) ||
                        "".equals(player2Scheme2VP.getText().toString())
                ) {
                    // Nothing is saved and the screen stays open, so the user can correct the
                    // input and press Submit again.
                    Toast.makeText(getActivity().getApplicationContext(), "You must select Masters, Schemes, and enter values for both players.", Toast.LENGTH_SHORT).show();
                } else {
                    // parseInt rejects text such as "7.5" or a value beyond int range; the catch
                    // below turns that into a single "invalid" message, before anything is saved.
                    try {
                        int p1Strat = Integer.parseInt(player1StratVP.getText().toString());
                        int p2Strat = Integer.parseInt(player2StratVP.getText().toString());
                        int p1Scheme1VP = Integer.parseInt(player1Scheme1VP.getText().toString());
                        int p1Scheme2VP = Integer.parseInt(player1Scheme2VP.getText().toString());
                        int p2Scheme1VP = Integer.parseInt(player2Scheme1VP.getText().toString());
                        int p2Scheme2VP = Integer.parseInt(player2Scheme2VP.getText().toString());

                        // Totals are strategy plus both schemes, for example 4 + 2 + 1 = 7 against
                        // 3 + 2 + 2 = 7, which is a tie.
                        int p1PointsTotal = p1Strat + p1Scheme1VP + p1Scheme2VP;
                        int p2PointsTotal = p2Strat + p2Scheme1VP + p2Scheme2VP;

                        // Results are encoded as 2 for a win, 1 for a tie and 0 for a loss; these
                        // starting values are always overwritten by one of the three branches
                        // below.
                        int p1Result = 2;
                        int p2Result = 1;
                        // With totals 8 and 5 player one gets 2 and player two gets 0; in the 7 to
                        // 7 case above both get 1.
                        if (p1PointsTotal > p2PointsTotal) {
                            p1Result = 2;
                            p2Result = 0;
                        } else if (p2PointsTotal > p1PointsTotal) {
                            p1Result = 0;
                            p2Result = 2;
                        } else {
                            p1Result = 1;
                            p2Result = 1;
                        }

                        // Raw maps keyed by strings; the key names are what saveResults and
                        // saveTeamResults receive, so changing one changes what is submitted.
                        HashMap player1Results = new HashMap();
                        HashMap player2Results = new HashMap();


                        player1Results.put("gamePoints", p1PointsTotal);
                        player2Results.put("gamePoints", p2PointsTotal);

                        player1Results.put("gameResult", p1Result);
                        player2Results.put("gameResult", p2Result);

                        // Master and scheme objects are added only when they were matched, which
                        // for an absent player means these keys are left out, while point keys are
                        // always present.
                        if (p1Sub != null) {
                            player1Results.put("MFMaster", p1Sub);
                        }
                        if (p2Sub != null) {
                            player2Results.put("MFMaster", p2Sub);
                        }

                        player1Results.put("MFStrategyPoints", p1Strat);
                        player2Results.put("MFStrategyPoints", p2Strat);

                        if (p1Scheme1 != null) {
                            player1Results.put("MFScheme1", p1Scheme1);
                        }
                        if (p1Scheme2 != null) {
                            player1Results.put("MFScheme2", p1Scheme2);
                        }
                        if (p2Scheme1 != null) {
                            player2Results.put("MFScheme1", p2Scheme1);
                        }
                        if (p2Scheme2 != null) {
                            player2Results.put("MFScheme2", p2Scheme2);
                        }

                        player1Results.put("MFScheme1Points", p1Scheme1VP);
                        player1Results.put("MFScheme2Points", p1Scheme2VP);
                        player2Results.put("MFScheme1Points", p2Scheme1VP);
                        player2Results.put("MFScheme2Points", p2Scheme2VP);

                        // Each margin is that player's own total minus the opponent's, so the two
                        // are opposites: 8 against 5 gives +3 and -3, and a tie gives 0 to both.
                        player1Results.put("marginOfVictory", p1PointsTotal - p2PointsTotal);
                        player2Results.put("marginOfVictory", p2PointsTotal - p1PointsTotal);

                        // teamScoring comes from the arguments read in onCreate; both branches
                        // build the same maps and differ only in the save method.
                        if (teamScoring) {
                            saveTeamResults(player1Results, player2Results, new BCPStringCallback<String>() {
                                @Override
                                public void done(String o, Exception e) {
                                    // On a save error the screen is not dismissed, so the entered
                                    // values remain for another try.
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while submitting your scores.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                                    // dismiss() is called only after a successful save.
                                    dismiss();
                                }
                            });
                        } else {
                            saveResults(player1Results, player2Results, new BCPStringCallback<String>() {
                                @Override
                                public void done(String o, Exception e) {
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while submitting your scores.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(getActivity().getApplicationContext(), "Scores submitted.", Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Also catches any exception thrown while the save calls are being set up,
                        // which shows the same "invalid" message.
                        Toast.makeText(getActivity().getApplicationContext(), "The scores you entered are invalid.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Shown before the pairing load starts; from then on it is closed only by the completion
        // checks, by the failure branch, or in onDestroyView.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading your information...");
        progress.show();

        // Everything else on the screen depends on this result: it sets p, the names, the
        // prefilled points, and starts the list loads for each present player.
        Pairing.loadPairingWithPairingId(pairingId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList objects, Exception e) {
                // An error, a null list and an empty list all count as failure; only the first
                // element is used when the list has several.
                if (e == null && objects != null && objects.size() > 0) {
                    // p is set here before any list load starts, and Submit and all the nested
                    // callbacks read it afterwards.
                    p = (Pairing) objects.get(0);
                    if (p.player1 != null) {
                        player1Name.setText(p.player1.getFullName());
                        // A saved game prefills the three point fields; without one they stay
                        // empty and must be typed in.
                        if (p.player1Game != null) {
                            player1StratVP.setText(Integer.toString(p.player1Game.MFStrategyPoints));
                            player1Scheme1VP.setText(Integer.toString(p.player1Game.MFScheme1Points));
                            player1Scheme2VP.setText(Integer.toString(p.player1Game.MFScheme2Points));
                        }

                        // Loads the subfactions for player one's armyId; a failure is handled in
                        // loadFailed, and the flag is then never set.
                        BCPSubFaction.loadSubFactionsWithArmyId(p.player1.armyId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList objects, Exception e) {
                                if (loadFailed(objects, e)) {
                                    return;
                                }
                                // Kept so that Submit can map the selected name back to the
                                // object; the spinner itself only holds names.
                                player1SubFactions = objects;
                                ArrayList<String> subFactionsStringArray = new ArrayList<>();

                                for(int i = 0; i < objects.size(); i++) {
                                    subFactionsStringArray.add(((BCPSubFaction)objects.get(i)).factionName);
                                }

                                // getContext() is non-null here because loadFailed has already
                                // returned true for a detached fragment.
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, subFactionsStringArray);

                                player1MasterSpinner.setAdapter(arrayAdapter);

                                // Restores an earlier master choice by case-insensitive name, so
                                // "abc" in the saved game selects "ABC".
                                if (p.player1Game != null) {
                                    if (p.player1Game.MFMaster != null) {
                                        // Stays 0 when no entry matches, so an unknown saved name
                                        // leaves the first entry selected.
                                        int newSpinnerPosition = 0;
                                        for (int i = 0; i < player1MasterSpinner.getCount(); i++) {
                                            if (player1MasterSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player1Game.MFMaster.factionName)) {
                                                newSpinnerPosition = i;
                                                break; //stop if we've already found the first instance
                                            }
                                        }

                                        player1MasterSpinner.setSelection(newSpinnerPosition);
                                    }
                                }

                                // Setting this flag before the check lets this callback close the
                                // dialog when it is the last of the four to finish.
                                p1SFLoaded = true;
                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });

                        // Player one's scheme load is separate from player two's, even though both
                        // fetch the same active list.
                        BCPScheme.loadAllActiveSchemes(new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList objects, Exception e) {
                                if (loadFailed(objects, e)) {
                                    return;
                                }
                                // Overwrites any list stored by the other player's scheme load.
                                allSchemes = objects;
                                ArrayList<String> allSchemeStringArray = new ArrayList<>();

                                for(int i = 0; i < objects.size(); i++) {
                                    allSchemeStringArray.add(((BCPScheme)objects.get(i)).schemeName);
                                }

                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, allSchemeStringArray);

                                player1Scheme1LabelSpinner.setAdapter(arrayAdapter);

                                if (p.player1Game != null) {
                                    if (p.player1Game.MFScheme1 != null) {
                                        int newSpinnerPosition = 0;
                                        for (int i = 0; i < player1Scheme1LabelSpinner.getCount(); i++) {
                                            if (player1Scheme1LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player1Game.MFScheme1.schemeName)) {
                                                newSpinnerPosition = i;
                                                break; //stop if we've already found the first instance
                                            }
                                        }

                                        player1Scheme1LabelSpinner.setSelection(newSpinnerPosition);
                                    }
                                }


                                // Each scheme spinner gets its own adapter over the same name
                                // list, and its selection is restored on its own.
                                ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, allSchemeStringArray);

                                player1Scheme2LabelSpinner.setAdapter(arrayAdapter2);

                                if (p.player1Game != null) {
                                    if (p.player1Game.MFScheme2 != null) {
                                        int newSpinnerPosition = 0;
                                        for (int i = 0; i < player1Scheme2LabelSpinner.getCount(); i++) {
                                            if (player1Scheme2LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player1Game.MFScheme2.schemeName)) {
                                                newSpinnerPosition = i;
                                                break; //stop if we've already found the first instance
                                            }
                                        }

                                        player1Scheme2LabelSpinner.setSelection(newSpinnerPosition);
                                    }
                                }

                                // Marks player one's schemes as ready; the subfaction flag is set
                                // separately in the other callback.
                                p1SCLoaded = true;
                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });
                    } else {
                        // An absent player shows a placeholder name and sets both flags at once,
                        // so only the other player's loads are still waited for.
                        player1Name.setText("----");
                        p1SFLoaded = true;
                        p1SCLoaded = true;
                    }
                    // Same flow as player one, with player two's widgets, flags and game data.
                    if (p.player2 != null) {
                        player2Name.setText(p.player2.getFullName());
                        if (p.player2Game != null) {
                            player2StratVP.setText(Integer.toString(p.player2Game.MFStrategyPoints));
                            player2Scheme1VP.setText(Integer.toString(p.player2Game.MFScheme1Points));
                            player2Scheme2VP.setText(Integer.toString(p.player2Game.MFScheme2Points));
                        }

                        // Loads player two's subfactions by their own armyId, stored apart from
                        // player one's.
                        BCPSubFaction.loadSubFactionsWithArmyId(p.player2.armyId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList objects, Exception e) {
                                if (loadFailed(objects, e)) {
                                    return;
                                }
                                player2SubFactions = objects;
                                ArrayList<String> subFactionsStringArray = new ArrayList<>();

                                for(int i = 0; i < objects.size(); i++) {
                                    subFactionsStringArray.add(((BCPSubFaction)objects.get(i)).factionName);
                                }

                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, subFactionsStringArray);

                                player2MasterSpinner.setAdapter(arrayAdapter);

                                if (p.player2Game != null) {
                                    if (p.player2Game.MFMaster != null) {
                                        int newSpinnerPosition = 0;
                                        for (int i = 0; i < player2MasterSpinner.getCount(); i++) {
                                            if (player2MasterSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player2Game.MFMaster.factionName)) {
                                                newSpinnerPosition = i;
                                                break; //stop if we've already found the first instance
                                            }
                                        }

                                        player2MasterSpinner.setSelection(newSpinnerPosition);
                                    }
                                }

                                p2SFLoaded = true;
                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });

                        BCPScheme.loadAllActiveSchemes(new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList objects, Exception e) {
                                if (loadFailed(objects, e)) {
                                    return;
                                }
                                // Replaces allSchemes again, so Submit matches both players
                                // against the list from whichever load finished last.
                                allSchemes = objects;
                                ArrayList<String> allSchemeStringArray = new ArrayList<>();

                                for(int i = 0; i < objects.size(); i++) {
                                    allSchemeStringArray.add(((BCPScheme)objects.get(i)).schemeName);
                                }

                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, allSchemeStringArray);

                                player2Scheme1LabelSpinner.setAdapter(arrayAdapter);

                                if (p.player2Game != null) {
                                    if (p.player2Game.MFScheme1 != null) {
                                        int newSpinnerPosition = 0;
                                        for (int i = 0; i < player2Scheme1LabelSpinner.getCount(); i++) {
                                            if (player2Scheme1LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player2Game.MFScheme1.schemeName)) {
                                                newSpinnerPosition = i;
                                                break; //stop if we've already found the first instance
                                            }
                                        }

                                        player2Scheme1LabelSpinner.setSelection(newSpinnerPosition);
                                    }
                                }


                                // A second adapter over the same names, as for player one, so each
                                // of the two spinners is restored separately.
                                ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, allSchemeStringArray);

                                player2Scheme2LabelSpinner.setAdapter(arrayAdapter2);

                                if (p.player2Game != null) {
                                    if (p.player2Game.MFScheme2 != null) {
                                        int newSpinnerPosition = 0;
                                        for (int i = 0; i < player2Scheme2LabelSpinner.getCount(); i++) {
                                            if (player2Scheme2LabelSpinner.getItemAtPosition(i).toString().equalsIgnoreCase(p.player2Game.MFScheme2.schemeName)) {
                                                newSpinnerPosition = i;
                                                break; //stop if we've already found the first instance
                                            }
                                        }

                                        player2Scheme2LabelSpinner.setSelection(newSpinnerPosition);
                                    }
                                }

                                p2SCLoaded = true;
                                if (p1SFLoaded && p2SFLoaded && p1SCLoaded && p2SCLoaded) {
                                    progress.dismiss();
                                }
                            }
                        });
                    } else {
                        // Same as for player one: the placeholder name and both flags set, so the
                        // dialog waits only for player one's loads.
                        player2Name.setText("----");
                        p2SCLoaded = true;
                        p2SFLoaded = true;
                    }
                } else {
                    // The progress dialog is closed here directly, because no list loads were
                    // started that could close it.
                    progress.dismiss();
                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while loading your pairing information.", Toast.LENGTH_SHORT).show();
                }
            }
        });



        // Returned before any load finishes; the widgets are filled later by the callbacks above.
        return v;
    }

    /**
     * Forwards the uri to the host only while it is attached; before onAttach or after onDetach
     * this does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException, not later on first use.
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
        // Cleared so the fragment holds no reference to the host after it is detached.
        mListener = null;
    }

    /**
     * True when the dialog is gone or a list failed to load. A failed load is reported and closes
     * the dialog, so Submit never reads an empty spinner.
     */
    private boolean loadFailed(ArrayList objects, Exception e) {
        // A null context means the fragment is no longer attached; the result is dropped without a
        // toast or adapter, and the flag is not set.
        if (getContext() == null) {
            return true;
        }
        // A successful load with an empty list passes this check, so the spinner gets an adapter
        // with no entries.
        if (e != null || objects == null) {
            Toast.makeText(getContext(), "An error occured while loading your pairing information.", Toast.LENGTH_SHORT).show();
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Closes the loading dialog if the view is destroyed while loads are still running; a
        // callback that arrives later returns early in loadFailed.
        if (progress != null) {
            progress.dismiss();
        }
        super.onDestroyView();
    }
}
