/*
 * Shows one team's details and roster within an event, and lets the user register a new team,
 * check it in, edit its name, captain and PIN, and drop, un-drop, un-check or remove it.
 * newInstance packs the column count, event id and team id into arguments that onCreate unpacks.
 * onCreateView wires the buttons, hands the roster RecyclerView and this fragment to the static
 * TeamRosterContent holder, and then either loads the existing team or prepares an empty form. The
 * loaded or created team lives in the field p and, after creation, also in TeamRosterContent.p,
 * which onClick reads to choose between creating and updating. Each network step answers through a
 * callback that changes the buttons or shows a toast, and the host activity received in onAttach
 * serves as listener, Activity and dialog context.
 */
package com.ralvalix.toapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * A simple Fragment subclass.
 */
public class TeamRosterFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate; if a key differs between the two, onCreate
     * gets the Bundle default for that value, which is 0 for the int and null for the strings.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    private static final String ARG_TEAMPLAYER_ID = "teamplayer-id";
    /**
     * These defaults survive only when the fragment has no arguments at all; with arguments,
     * onCreate overwrites both ids, even with null.
     */
    private String eventId = "0";
    /**
     * A null id, not "0", sends onCreateView down the new-team path, so a fragment built without
     * arguments tries to load a team with the id "0".
     */
    private String teamPlayerId = "0";
    /**
     * A value of 1 or less gives a single-column list, and a larger value gives a grid with that
     * many columns.
     */
    private int mColumnCount = 1;
    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick and launchTeamCaptainDialog
     * also cast it to Activity or EventActivity, so it is only usable while the fragment is
     * attached.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Team being edited, null until the load in onCreateView or a create in onClick succeeds;
     * while it is null the options button does nothing and the email lookup runs.
     */
    private TeamPlayer p;
    public Button doneButton;
    public Button addPlayerButton;
    public Button btnCheckInTeam;
    public Button btnRegisterTeam;
    public Button btnTeamOptions;
    public EditText teamNameText;
    public EditText teamCaptainEmailText;
    public EditText teamCaptainFirstNameText;
    public EditText teamCaptainLastNameText;
    public EditText teamCaptainPINText;
    /**
     * One field is reused for every blocking progress dialog; each new dialog replaces the
     * reference, and the callback that follows dismisses whichever dialog is stored at that
     * moment.
     */
    public ProgressDialog progress;
    /**
     * Captain found by the email lookup or created in onClick; when it is non-null, registering a
     * new team skips user creation, and the captain dialog can offer to add this user as a player.
     */
    private User teamCaptain;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TeamRosterFragment() {
    }

    /**
     * Stores the three values as fragment arguments so the framework can rebuild the fragment
     * through the empty constructor with the same values; pass null as teamPlayerId to open a
     * blank form for a new team.
     */
    @SuppressWarnings("unused")
    public static TeamRosterFragment newInstance(int columnCount, String eventId, String teamPlayerId) {
        TeamRosterFragment fragment = new TeamRosterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        args.putString(ARG_TEAMPLAYER_ID, teamPlayerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the arguments into fields before onCreateView runs, because onCreateView uses
     * mColumnCount, eventId and teamPlayerId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the field defaults stay in place: column count 1 and both ids "0".
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
            teamPlayerId = getArguments().getString(ARG_TEAMPLAYER_ID);
        }
    }

    /**
     * Builds the form, finds and fills the roster list, then either loads the team named by
     * teamPlayerId or sets up a new-team form, and attaches the email lookup listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_team_roster_list, container, false);

        // Find the RecyclerView among the children or grandchildren of the layout
        View recyclerView = null;
        // Looks only one and two levels deep. Each direct child that is not a RecyclerView is cast
        // to ViewGroup without a check, so the layout must keep that shape. The break leaves only
        // the inner loop, so when several matches exist the last one found wins: for example, if
        // child 0 holds a RecyclerView and child 1 is one, child 1 is used.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
            View nextChild = ((ViewGroup) view).getChildAt(i);
            if (!(nextChild instanceof RecyclerView)) {
                for (int j = 0; j < ((ViewGroup) nextChild).getChildCount(); ++j) {
                    View nextChild2 = ((ViewGroup) nextChild).getChildAt(j);
                    if (nextChild2 instanceof RecyclerView) {
                        recyclerView = nextChild2;
                        break;
                    }
                }

            }
            else {
                recyclerView = nextChild;
            }
        }


        // Until a team exists, adding players is hidden and the back button reads Cancel; the load
        // callback and the create callbacks in onClick reveal the button and change the label to
        // Done.
        addPlayerButton = view.findViewById(R.id.btnAddPlayer);
        addPlayerButton.setOnClickListener(this);
        addPlayerButton.setVisibility(View.GONE);
        doneButton = view.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);
        doneButton.setText("Cancel");
        teamNameText = view.findViewById(R.id.teamNameText);
        teamCaptainEmailText = view.findViewById(R.id.teamCaptainEmailText);
        teamCaptainFirstNameText = view.findViewById(R.id.teamCaptainFirstNameText);
        teamCaptainLastNameText = view.findViewById(R.id.teamCaptainLastNameText);
        teamCaptainPINText = view.findViewById(R.id.teamCaptainPINText);
        btnRegisterTeam = view.findViewById(R.id.btnRegisterTeam);
        btnRegisterTeam.setOnClickListener(this);
        btnCheckInTeam = view.findViewById(R.id.btnCheckinTeam);
        btnCheckInTeam.setOnClickListener(this);
        btnTeamOptions = view.findViewById(R.id.btnTeamOptions);
        btnTeamOptions.setOnClickListener(this);

        // When no RecyclerView is found, the list is not set up and TeamRosterContent gets no
        // caller or fragment from this view, but the loading steps below still run.
        if ( recyclerView != null && recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerViewInner = (RecyclerView) recyclerView;
            // For example, a column count of 0 or 1 gives a vertical list, and a column count of 3
            // gives a grid of three columns.
            if (mColumnCount <= 1) {
                recyclerViewInner.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerViewInner.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The list and this fragment are registered with the static TeamRosterContent before
            // any loadPlayers call below, and the adapter is built over its shared PLAYERS list.
            TeamRosterContent.setCaller(recyclerViewInner);
            TeamRosterContent.setFragment(this);
            recyclerViewInner.setAdapter(new MyTeamRosterRecyclerViewAdapter(TeamRosterContent.PLAYERS, mListener));
        }

        // A team id means an existing team: the labels switch to Update and Check In, and the form
        // is filled only once the asynchronous load returns.
        if (teamPlayerId != null) {
            btnRegisterTeam.setText("Update");
            btnCheckInTeam.setText("Check In");
            // The loading dialog is hidden as the first step of the callback, so it closes whether
            // or not the load succeeded.
            TeamRosterContent.startLoadingDialog();
            TeamPlayer.loadTeamPlayerForId(teamPlayerId, new BCPArrayCallback<java.util.ArrayList>() {
                @Override
                public void done(ArrayList arr, Exception error) {
                    TeamRosterContent.hideLoadingDialog();
                    // An error or an empty result leaves the form blank, with add-player hidden
                    // and Cancel showing; on success only the first element is used.
                    if (arr != null && arr.size() != 0) {
                        addPlayerButton.setVisibility(View.VISIBLE);
                        doneButton.setText("Done");
                        btnTeamOptions.setVisibility(View.VISIBLE);
                        p = (TeamPlayer) arr.get(0);
                        teamNameText.setText(p.name);
                        // The captain fields stay empty when the team has no captain; the PIN
                        // field is never filled from the loaded team.
                        if (p.teamCaptain != null) {
                            teamCaptainEmailText.setText(p.teamCaptain.email);
                            teamCaptainFirstNameText.setText(p.teamCaptain.firstName);
                            teamCaptainLastNameText.setText(p.teamCaptain.lastName);
                        }
                        // A checked-in team cannot be registered again, so Register is hidden and
                        // the check-in button takes the Update label, because pressing check-in
                        // again saves edits.
                        if (p.checkedIn == true) {
                            btnRegisterTeam.setVisibility(View.GONE);
                            btnCheckInTeam.setText("Update");
                        }
                        // The roster is loaded only after p is set, so TeamRosterContent receives
                        // the loaded team.
                        TeamRosterContent.loadPlayers(eventId, p);
                    }
                }
            });
        }
        else {
            // New-team form: the options button is hidden because it needs p, and loadPlayers gets
            // the current p, which is null on a fresh fragment.
            btnRegisterTeam.setText("Register");
            btnCheckInTeam.setText("Check In");
            btnTeamOptions.setVisibility(View.GONE);
            TeamRosterContent.loadPlayers(eventId, p);
        }

        // When focus leaves the email field, the field tries to prefill the captain's name from an
        // existing user.
        teamCaptainEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    View view = (View) v.getParent().getParent();

                    // An empty email skips everything. Trimming writes back into the field, so
                    // later reads in onClick get the trimmed address.
                    if ( !teamCaptainEmailText.getText().toString().equals("") ) {
                        teamCaptainEmailText.setText(teamCaptainEmailText.getText().toString().trim());
                        // The lookup runs only while no team is loaded or created, so it never
                        // overwrites the names of an existing team's captain.
                        if (p == null) {
                            progress = new ProgressDialog(getActivity());
                            progress.setTitle("Loading");
                            progress.setMessage("Loading your information...");
                            progress.setCancelable(false);
                            progress.show();

                            // A found user fills the name fields and is kept in teamCaptain, which
                            // lets the register and check-in actions reuse that user instead of
                            // creating one.
                            User.getUserForEmail(teamCaptainEmailText.getText().toString(), "", new BCPUserCallback<User>() {
                                public void done(User teamCaptain, Exception error) {
                                    if (error == null && teamCaptain != null) {
                                        if (teamCaptain != null) {

                                            teamCaptainFirstNameText.setText(teamCaptain.firstName);
                                            teamCaptainLastNameText.setText(teamCaptain.lastName);
                                            TeamRosterFragment.this.teamCaptain = teamCaptain;
                                        }
                                        // The dialog is not cancelable, so it is dismissed on both
                                        // the success and the failure path to avoid blocking the
                                        // screen.
                                        progress.dismiss();

                                    } else {
                                        progress.dismiss();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Reads all five fields once, before dispatching on the button id, so every branch and its
     * callbacks use the text as it was at the click.
     */
    public void onClick(View v) {

        String teamName = teamNameText.getText().toString();
        final String email = teamCaptainEmailText.getText().toString();
        final String firstName = teamCaptainFirstNameText.getText().toString();
        final String lastName = teamCaptainLastNameText.getText().toString();
        final String password = teamCaptainPINText.getText().toString();

        switch (v.getId()) {
            case R.id.btnDone:
                ((Activity) mListener).onBackPressed();
                break;
            case R.id.btnAddPlayer:
                // The add-player button is visible only after a team is loaded or created, so
                // teamPlayerId holds that team's id here.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PlayerDetailFragment frag = PlayerDetailFragment.newInstance(teamPlayerId, true);
                frag.show(fm, "fragment_player_detail");
                break;
            case R.id.btnRegisterTeam:
                // Only an exactly empty field fails this test; a field holding only spaces passes.
                if (email.equals("") || firstName.equals("") || lastName.equals("") || password.equals("") || teamName.equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a Team Name, an Email, a First Name, a Last Name, and enter a PIN to save this team.", Toast.LENGTH_SHORT).show();
                }
                else if (TeamRosterContent.p == null && teamCaptain == null) {
                    // No team and no known captain: the captain is created as an inactive user
                    // first, and the team is created inside that callback so it always gets the
                    // new user.
                    User.createInactiveUserWithEmail(email, firstName, lastName, new BCPUserCallback<User>() {
                        public void done(User user, Exception error) {
                            teamCaptain = user;
                            // The register path passes false as the fifth argument, while the
                            // matching check-in calls pass true.
                            TeamPlayer.createNewTeamPlayer(teamName, teamCaptain, password, TeamRosterContent.currentEvent, false, new BCPParseObjectCallback<ParseObject>() {
                                public void done(ParseObject obj, Exception error) {
                                    // On failure the form stays unchanged, with Register still
                                    // visible, so the user can press it again.
                                    if (error != null || obj == null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while creating this team.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The new team is stored both in the shared
                                    // TeamRosterContent.p and in p, and its object id replaces
                                    // teamPlayerId, so add-player and the captain dialog target
                                    // this team.
                                    TeamRosterContent.p = TeamPlayer.teamPlayerWithParseObject(obj);
                                    p = TeamRosterContent.p;
                                    teamPlayerId = TeamRosterContent.p.parseSelf.getObjectId();
                                    // Register is hidden so the same team cannot be created twice;
                                    // the UI now matches a loaded team.
                                    btnRegisterTeam.setVisibility(View.GONE);
                                    addPlayerButton.setVisibility(View.VISIBLE);
                                    doneButton.setText("Done");
                                    btnTeamOptions.setVisibility(View.VISIBLE);
                                    launchTeamCaptainDialog();
                                }
                            });
                        }
                    });
                }
                else if (TeamRosterContent.p == null) {
                    // The email lookup already supplied a captain, so only the team is created,
                    // with that user.
                    TeamPlayer.createNewTeamPlayer(teamName, teamCaptain, password, TeamRosterContent.currentEvent, false, new BCPParseObjectCallback<ParseObject>() {
                        public void done(ParseObject obj, Exception error) {
                            TeamRosterContent.p = TeamPlayer.teamPlayerWithParseObject(obj);
                            p = TeamRosterContent.p;
                            teamPlayerId = TeamRosterContent.p.parseSelf.getObjectId();
                            btnRegisterTeam.setVisibility(View.GONE);
                            addPlayerButton.setVisibility(View.VISIBLE);
                            doneButton.setText("Done");
                            btnTeamOptions.setVisibility(View.VISIBLE);
                            launchTeamCaptainDialog();
                        }
                    });
                }
                else {
                    // A team already exists: the email is looked up again because the user may
                    // have changed it since the team was created or loaded.
                    User.getUserForEmail(teamCaptainEmailText.getText().toString(), "", new BCPUserCallback<User>() {
                        public void done(User teamCaptain, Exception error) {
                            if (error == null && teamCaptain != null) {

                                // The new name and captain are set on p in memory before
                                // changeTeamCaptainPassword is called, and that call's error
                                // decides which toast appears.
                                p.name = teamName;
                                p.teamCaptain = teamCaptain;
                                p.changeTeamCaptainPassword(password, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String string, Exception error) {
                                        if (error == null) {
                                            Toast.makeText(getActivity().getApplicationContext(), "Team changes saved.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving this team.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            else if (error == null) {
                                // No user has this email and the lookup did not fail, so an
                                // inactive user is created and becomes the captain. If the lookup
                                // returned an error, neither branch runs and no message appears.
                                User.createInactiveUserWithEmail(email, firstName, lastName, new BCPUserCallback<User>() {
                                    public void done(User teamCaptain, Exception error) {
                                        TeamRosterFragment.this.teamCaptain = teamCaptain;

                                        p.name = teamName;
                                        p.teamCaptain = teamCaptain;
                                        // This path also clears p.checkedIn, which the found-user
                                        // branch above leaves as it was.
                                        p.checkedIn = false;
                                        p.changeTeamCaptainPassword(password, new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String string, Exception error) {
                                                // The success toast shows here without checking the
                                                // error.
                                                Toast.makeText(getActivity().getApplicationContext(), "Team changes saved.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

                break;
            // Mirrors the register action, except that new teams are created with true, and a team
            // checked in after play has begun is also added as a late team.
            case R.id.btnCheckinTeam:
                if (email.equals("") || firstName.equals("") || lastName.equals("") || password.equals("") || teamName.equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a Team Name, an Email, a First Name, a Last Name, and enter a PIN to save this team.", Toast.LENGTH_SHORT).show();
                }
                else if (TeamRosterContent.p == null && teamCaptain == null) {
                    User.createInactiveUserWithEmail(email, firstName, lastName, new BCPUserCallback<User>() {
                        public void done(User user, Exception error) {
                            teamCaptain = user;
                            // Passes true where the register path passes false.
                            TeamPlayer.createNewTeamPlayer(teamName, teamCaptain, password, TeamRosterContent.currentEvent, true, new BCPParseObjectCallback<ParseObject>() {
                                public void done(ParseObject obj, Exception error) {
                                    TeamRosterContent.p = TeamPlayer.teamPlayerWithParseObject(obj);
                                    p = TeamRosterContent.p;
                                    teamPlayerId = TeamRosterContent.p.parseSelf.getObjectId();
                                    btnRegisterTeam.setVisibility(View.GONE);
                                    addPlayerButton.setVisibility(View.VISIBLE);
                                    doneButton.setText("Done");
                                    btnTeamOptions.setVisibility(View.VISIBLE);
                                    // The round is read from RosterContent.currentEvent, while the
                                    // late team is added to TeamRosterContent.currentEvent. For
                                    // example, currentRound 0 opens the captain dialog at once,
                                    // and currentRound 2 first shows a blocking dialog and runs
                                    // addLateTeamPlayer.
                                    if (RosterContent.currentEvent.currentRound >= 1) {
                                        progress = new ProgressDialog(getActivity());
                                        progress.setTitle("Adding Team");
                                        progress.setMessage("Adding a late team...");
                                        progress.setCancelable(false);
                                        progress.show();

                                        // The captain dialog opens only after the late-add
                                        // callback returns, whatever its error, so the two dialogs
                                        // never overlap.
                                        AmazonUtil.addLateTeamPlayer(TeamRosterContent.currentEvent, p, getContext(), new BCPStringCallback<String>() {
                                            public void done(String s, Exception error) {
                                                progress.dismiss();
                                                launchTeamCaptainDialog();
                                            }
                                        });
                                    }
                                    else {
                                        launchTeamCaptainDialog();
                                    }
                                }
                            });
                        }
                    });
                }
                else if (TeamRosterContent.p == null) {
                    // Same as the branch above, but the captain came from the email lookup, so no
                    // user is created first.
                    TeamPlayer.createNewTeamPlayer(teamName, teamCaptain, password, TeamRosterContent.currentEvent, true, new BCPParseObjectCallback<ParseObject>() {
                        public void done(ParseObject obj, Exception error) {
                            TeamRosterContent.p = TeamPlayer.teamPlayerWithParseObject(obj);
                            p = TeamRosterContent.p;
                            teamPlayerId = TeamRosterContent.p.parseSelf.getObjectId();
                            btnRegisterTeam.setVisibility(View.GONE);
                            addPlayerButton.setVisibility(View.VISIBLE);
                            doneButton.setText("Done");
                            btnTeamOptions.setVisibility(View.VISIBLE);
                            if (RosterContent.currentEvent.currentRound >= 1) {
                                progress = new ProgressDialog(getActivity());
                                progress.setTitle("Adding Team");
                                progress.setMessage("Adding a late team...");
                                progress.setCancelable(false);
                                progress.show();

                                AmazonUtil.addLateTeamPlayer(TeamRosterContent.currentEvent, p, getContext(), new BCPStringCallback<String>() {
                                    public void done(String s, Exception error) {
                                        progress.dismiss();
                                        launchTeamCaptainDialog();
                                    }
                                });
                            }
                            else {
                                launchTeamCaptainDialog();
                            }
                        }
                    });
                }
                else {
                    // The team exists: the captain is looked up by email, and the team is marked
                    // checked in and saved through changeTeamCaptainPassword.
                    User.getUserForEmail(teamCaptainEmailText.getText().toString(), "", new BCPUserCallback<User>() {
                        public void done(User teamCaptain, Exception error) {
                            if (error == null && teamCaptain != null) {

                                // The previous check-in state is captured before p.checkedIn is
                                // overwritten, because the late-add test below must see the old
                                // value.
                                final boolean oldCheckedIn = p.checkedIn;
                                p.name = teamName;
                                p.teamCaptain = teamCaptain;
                                p.checkedIn = true;
                                p.changeTeamCaptainPassword(password, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String string, Exception error) {

                                        Toast.makeText(getActivity().getApplicationContext(), "Team changes saved.", Toast.LENGTH_SHORT).show();

                                        // A team is added late only when it becomes checked in
                                        // now. For example, oldCheckedIn false with currentRound 1
                                        // runs addLateTeamPlayer, while oldCheckedIn true with
                                        // currentRound 3 only shows the toast.
                                        if (RosterContent.currentEvent.currentRound >= 1 && oldCheckedIn == false) {
                                            progress = new ProgressDialog(getActivity());
                                            progress.setTitle("Adding Team");
                                            progress.setMessage("Adding a late team...");
                                            progress.setCancelable(false);
                                            progress.show();

                                            AmazonUtil.addLateTeamPlayer(TeamRosterContent.currentEvent, p, getContext(), new BCPStringCallback<String>() {
                                                public void done(String s, Exception error) {
                                                    progress.dismiss();
                                                }
                                            });
                                        }

                                    }
                                });
                            }
                            else if (error == null) {
                                // No user has this email: an inactive user is created and becomes
                                // the captain before the check-in save.
                                User.createInactiveUserWithEmail(email, firstName, lastName, new BCPUserCallback<User>() {
                                    public void done(User teamCaptain, Exception error) {
                                        // The previous state is captured inside this callback,
                                        // before the assignment below, for the same late-add test.
                                        final boolean oldCheckedIn = p.checkedIn;
                                        TeamRosterFragment.this.teamCaptain = teamCaptain;

                                        p.name = teamName;
                                        p.teamCaptain = teamCaptain;
                                        p.checkedIn = true;
                                        p.changeTeamCaptainPassword(password, new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String string, Exception error) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Team changes saved.", Toast.LENGTH_SHORT).show();

                                                if (RosterContent.currentEvent.currentRound >= 1 && oldCheckedIn == false) {
                                                    progress = new ProgressDialog(getActivity());
                                                    progress.setTitle("Adding Team");
                                                    progress.setMessage("Adding a late team...");
                                                    progress.setCancelable(false);
                                                    progress.show();

                                                    AmazonUtil.addLateTeamPlayer(TeamRosterContent.currentEvent, p, getContext(), new BCPStringCallback<String>() {
                                                        public void done(String s, Exception error) {
                                                            progress.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }

                break;
            // Opens a menu of team actions whose items depend on the team's current state.
            case R.id.btnTeamOptions:
                // Without a loaded or created team there is nothing to act on, so no menu opens.
                if (p == null) {
                    return;
                }
                // The label follows p.dropped at the moment the menu opens, and the same flag
                // picks drop or un-drop when the item is tapped.
                String dropTitleString = "Drop Player";
                if (p.dropped) {
                    dropTitleString = "Un-Drop Player";
                }
                // Only checked-in teams get the third item, Undo Check-In.
                if (p.checkedIn == true) {
                    final CharSequence[] items = {"Remove From Roster", dropTitleString, "Undo Check-In"};
                    // The builder needs the host to be an EventActivity, unlike the other dialogs,
                    // which need only an Activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                    builder.setTitle("Options");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The item index equals the position in items: 0 removes, 1 toggles
                            // dropped, and 2 undoes check-in.
                            switch (item) {
                                case 2:
                                    p.unCheckIn(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String string, Exception error) {
                                            if (error == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Player is no longer checked in.", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while un-checking this player.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    // Drop and un-drop are chosen by p.dropped at tap time,
                                    // matching the label built above.
                                    if (p.dropped != true) {
                                        p.drop(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String string, Exception error) {
                                                if (error == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully dropped team.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while dropping this team.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        p.unDrop(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String string, Exception error) {
                                                if (error == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully re-added player.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while re-adding this player.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 0:
                                    // Removal asks for confirmation first; No is given a null
                                    // listener, so it only closes the dialog.
                                    new AlertDialog.Builder((Activity) mListener)
                                            .setTitle("Remove this team?")
                                            .setMessage("Do you want to remove this team from the roster?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    p.delete(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String string, Exception error) {
                                                            if (error == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Successfully removed team from roster.", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while removing this team.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, null)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                    break;

                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // Teams that are not checked in get the same menu without Undo Check-In, so
                    // indices 0 and 1 keep the same meaning as above.
                    final CharSequence[] items = {"Remove From Roster", dropTitleString};
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                    builder.setTitle("Options");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Same dispatch as the checked-in menu, limited to indices 0 and 1.
                            switch (item) {
                                case 1:
                                    if (p.dropped != true) {
                                        p.drop(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String string, Exception error) {
                                                if (error == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully dropped team.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while dropping this team.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        p.unDrop(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String string, Exception error) {
                                                if (error == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully re-added team.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while re-adding this team.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 0:
                                    // Same confirmation step as in the checked-in menu before
                                    // p.delete runs.
                                    new AlertDialog.Builder((Activity) mListener)
                                            .setTitle("Remove this team?")
                                            .setMessage("Do you want to remove this team from the roster?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    p.delete(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String string, Exception error) {
                                                            if (error == null) {
                                                                Toast.makeText(getActivity().getApplicationContext(), "Successfully removed team from roster.", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while removing this team.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, null)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                    break;

                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                break;
        }
    }

    /**
     * Asks whether the captain should also join the team as a player. Called after a team is
     * created, sometimes from inside a network callback.
     */
    public void launchTeamCaptainDialog() {
        ((Activity) mListener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Team Captain?");
                alertDialog.setMessage("Do you want to add the team captain as a player on this team?");
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // When teamCaptain is null, Yes simply closes the dialog.
                                if (teamCaptain != null) {
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    // The player dialog gets the new team's id and the captain's
                                    // email.
                                    PlayerDetailFragment frag = PlayerDetailFragment.newInstance(teamPlayerId, true, teamCaptain.email);
                                    frag.show(fm, "fragment_player_detail");
                                }
                                break;

                            // No needs no action, because the dialog closes itself after any
                            // button.
                            case DialogInterface.BUTTON_NEGATIVE:
                                //ignore
                                break;
                        }
                    }
                };

                // Both buttons share one listener, which tells them apart by the which value
                // checked in its switch.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", dialogClickListener);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", dialogClickListener);

                alertDialog.show();
            }
        });
    }

    /**
     * Runs before onCreateView, so mListener is set before the adapter and the buttons use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnListFragmentInteractionListener, otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Releases the host reference, so mListener is null after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity and passed to the roster adapter; isTeam tells the host
     * whether the tapped item is a team.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Player item, boolean isTeam);
    }
}
