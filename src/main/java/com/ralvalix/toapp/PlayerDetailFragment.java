/*
 * Presents a dialog form for creating, editing, checking in and managing one player of the event
 * held in RosterContent.currentEvent. onCreate reads the arguments set by a newInstance factory.
 * For a new player, onCreateView builds the form at once; for an existing one, it loads the player
 * first and builds the form in the load callback. prepareForm binds the fields, hides inputs the
 * event's game system does not use, and wires the team and faction pickers, the email lookup and
 * an options menu for removing, dropping or un-checking the player. Both action buttons lead into
 * addPlayer, which validates the input, saves or creates the player, reloads the event or team
 * roster and dismisses the dialog.
 */
package com.ralvalix.toapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

/**
 * The host must implement OnFragmentInteractionListener, which onAttach enforces. The options menu
 * also casts that listener to EventActivity and Activity, so that menu only works when the host is
 * an EventActivity.
 */
public class PlayerDetailFragment extends DialogFragment {

    private static final String SHOWCASE_ID = "email";

    /**
     * Host activity, set in onAttach and cleared in onDetach. Besides receiving onButtonPressed,
     * it is the Context for the options and refund dialogs and for the refund toasts.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Null marks a new-player form: onCreateView skips the load and player stays null, so
     * addPlayer creates a player instead of saving one.
     */
    private String playerId;
    /**
     * Loaded player, or null before the load finishes and on a new-player form. addPlayer copies
     * the form values into it, and on the create path replaces it with the newly created player.
     */
    private Player player;
    /**
     * Shared by the email lookup and both late-player flows. Each assigns a new dialog before
     * showing it, and its callback dismisses whatever dialog the field then holds.
     */
    public ProgressDialog progress;
    /**
     * A non-empty value sends the saved or created player to TeamRosterContent.p and reloads the
     * team roster instead of the event roster. Null and the empty string stored by the
     * one-argument factory are treated alike.
     */
    private String teamPlayerId;
    /**
     * Optional prefill for the email field. When it is non-empty on a form without user details,
     * prepareForm writes it into the field and runs lookupPlayer straight away.
     */
    private String userEmail;
    /**
     * The form fields are bound in prepareForm and stay null until it runs. For an existing player
     * that happens only after the asynchronous load returns.
     */
    private EditText email;
    private EditText password;
    private EditText firstName;
    private EditText lastName;
    private EditText systemIdText;
    /**
     * Focusing or clicking this field opens FactionFragment, and setFaction writes the picked
     * army's name back into it.
     */
    private EditText faction;
    /**
     * Focusing or clicking this field opens TeamFragment, and setTeam writes the picked name back.
     * addPlayer binds it again from the button's view tree before reading it.
     */
    private EditText team;

    public static final String SAVE_REQUIREMENTS_MESSAGE = "You must enter a First Name, a Last Name, a Password, and select a Faction to save this player.";

    public PlayerDetailFragment() {}

    /**
     * Factory for editing or checking in the player with this id, or for a blank form when
     * playerId is null. The team and prefill arguments are stored as empty strings, so onCreate
     * reads non-null values for them.
     */
    public static PlayerDetailFragment newInstance(String playerId) {
        PlayerDetailFragment fragment = new PlayerDetailFragment();
        Bundle args = new Bundle();
        args.putString("playerId", playerId);
        args.putString("teamPlayerId", "");
        args.putString("userEmail", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the one-argument factory plus a team id, so that after a save the player ends up on
     * that team's roster and the team roster reloads.
     */
    public static PlayerDetailFragment newInstance(String playerId, String teamPlayerId) {
        PlayerDetailFragment fragment = new PlayerDetailFragment();
        Bundle args = new Bundle();
        args.putString("playerId", playerId);
        args.putString("teamPlayerId", teamPlayerId);
        args.putString("userEmail", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens a blank new-player form, because playerId is stored as null. The result goes to the
     * team roster for teamPlayerId.
     */
    public static PlayerDetailFragment newInstance(String teamPlayerId, boolean checkIn) {
        PlayerDetailFragment fragment = new PlayerDetailFragment();
        Bundle args = new Bundle();
        args.putString("playerId", null);
        args.putString("teamPlayerId", teamPlayerId);
        args.putString("userEmail", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the previous factory, but also stores userEmail. prepareForm writes it into the email
     * field and looks it up right away.
     */
    public static PlayerDetailFragment newInstance(String teamPlayerId, boolean checkIn, String userEmail) {
        PlayerDetailFragment fragment = new PlayerDetailFragment();
        Bundle args = new Bundle();
        args.putString("playerId", null);
        args.putString("teamPlayerId", teamPlayerId);
        args.putString("userEmail", userEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Copies the factory arguments into fields. Without arguments all three stay null, which
        // onCreateView treats as a new-player form with no team.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            playerId = getArguments().getString("playerId");
            teamPlayerId = getArguments().getString("teamPlayerId");
            userEmail = getArguments().getString("userEmail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is returned before the load callback runs. For an existing player, the fields
        // therefore stay empty until prepareForm runs inside the callback.
        final View view = inflater.inflate(R.layout.fragment_player_detail, container, false);

        if (playerId == null) {
            prepareForm(view);
        } else {
            Player.loadPlayerForPlayerId(playerId, new BCPPlayerCallback<Player>() {
                @Override
                public void done(Player playerOut, Exception error) {
                    // A failed load shows a toast through the activity's application context and
                    // closes the dialog without building the form.
                    if (error != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while loading this player.", Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    }
                    player = playerOut;
                    prepareForm(view);
                }
            });
        }

        return view;
    }

    /**
     * Binds the inputs into this fragment's fields and fills them from a loaded player that has a
     * user. It then shows or hides inputs according to the current event's rules and wires every
     * listener. It must run before addPlayer, setFaction or setTeam can use the fields.
     */
    public void prepareForm(final View view) {
        email = (EditText) view.findViewById(R.id.editTextEmail);
        firstName = (EditText) view.findViewById(R.id.editTextFirstName);
        lastName = (EditText) view.findViewById(R.id.editTxtLastName);
        team = (EditText) view.findViewById(R.id.editTextClubName);
        password = (EditText) view.findViewById(R.id.editTextPIN);
        systemIdText = (EditText) view.findViewById(R.id.systemIdText);
        final TextInputLayout systemIdLayout = (TextInputLayout) view.findViewById(R.id.txtSystemId);

        // The label is looked up separately so it can be hidden together with the faction input.
        final TextView factionLabel = (TextView) view.findViewById(R.id.textView28);
        final TextInputLayout pinLayout = (TextInputLayout) view.findViewById(R.id.txtPIN);
        final Button checkIn = (Button) view.findViewById(R.id.btnCheckIn);
        // Both buttons call addPlayer. The flag chooses check-in, which has stricter validation
        // and then calls checkIn, or plain registration.
        checkIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPlayer(true, v);
            }
        });
        final Button register = (Button) view.findViewById(R.id.btnRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPlayer(false, v);
            }
        });

        // The options button is shown only for a loaded player with a user, and is hidden again
        // below for team events.
        final Button options = (Button) view.findViewById(R.id.btnOptions);
        faction = (EditText) view.findViewById(R.id.txtFactionName);

        try {
            // A new player, or a loaded one without user details, gets the blank form and no
            // options button. player.user is dereferenced only in the other branch.
            if (player == null || player.user == null) {
                // A prefilled email triggers the same lookup as leaving the email field, which
                // fills the names and system id from the matching user.
                if (userEmail != null && !userEmail.equals("")) {
                    email.setText(userEmail);
                    lookupPlayer(view);
                }
                options.setVisibility(View.INVISIBLE);
            } else {
                // Only values containing '@' are shown. When the field stays blank, addPlayer
                // copies that blank text into player.email on save.
                if (player.email.contains("@")) email.setText(player.email);
                firstName.setText(player.user.firstName);
                lastName.setText(player.user.lastName);
                team.setText(player.teamName);

                if (player.systemId != null) systemIdText.setText(player.systemId);
                // A checked-in player keeps only the check-in button, relabelled Update, so saving
                // keeps them checked in. Otherwise the register button is relabelled Update and
                // saves without checking in, while the check-in button stays available.
                if (player.checkedIn) {
                    register.setVisibility(View.INVISIBLE);
                    checkIn.setText("Update");
                } else {
                    register.setVisibility(View.VISIBLE);
                    register.setText("Update");
                }
                options.setVisibility(View.VISIBLE);
            }

            // The system id input appears only when the game system uses one. Its hint becomes the
            // system's own label when one is set.
            if (!RosterContent.currentEvent.gameSystem.usesSystemId) {
                systemIdText.setVisibility(View.GONE);
                systemIdLayout.setVisibility(View.GONE);
            } else {
                systemIdText.setVisibility(View.VISIBLE);
                systemIdLayout.setVisibility(View.VISIBLE);

                if (RosterContent.currentEvent.gameSystem.systemIdName != null) systemIdLayout.setHint(RosterContent.currentEvent.gameSystem.systemIdName);
            }

            // The PIN input is hidden when passwords are off or scoring is passwordless. This is
            // the same condition under which addPlayer does not require a PIN for check-in.
            if (!RosterContent.currentEvent.passwordsEnabled || RosterContent.currentEvent.passwordlessScoring) {
                password.setVisibility(View.GONE);
                pinLayout.setVisibility(View.GONE);
            } else {
                password.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.VISIBLE);

                // A stored hash is shown as the placeholder '****'. addPlayer recognises that text
                // and skips changePassword, so re-saving without typing a new PIN leaves the
                // password untouched.
                if (player != null && player.passwordHash != null && !player.passwordHash.equals("")) password.setText("****");
            }

            // For game systems without factions, the faction input and its label are hidden, and
            // addPlayer then sends an empty faction.
            if (RosterContent.currentEvent.gameSystem.hasFactions) {
                if (player != null && player.armyName != "") faction.setText(player.armyName);
            } else {
                faction.setVisibility(View.GONE);
                factionLabel.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            player = null;
        }
        // This runs after the try block, so team events hide register and options even when the
        // loaded-player branch made them visible. Check-in is left as the only action.
        if (RosterContent.currentEvent.teamEvent) {
            register.setVisibility(View.INVISIBLE);
            options.setVisibility(View.INVISIBLE);
        }

        // Leaving the email field runs the lookup. The search root passed in is the field's
        // grandparent, which contains the field itself, so lookupPlayer can find it there.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    View playerView = (View) v.getParent().getParent();
                    lookupPlayer(playerView);
                }
            }
        });

        team.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // TeamContent is given this fragment before the team picker opens; setTeam is the
                // method that writes the chosen name into the field.
                if (hasFocus) {
                    TeamContent.setPlayerFragment(PlayerDetailFragment.this);
                    TeamFragment.newInstance(1, RosterContent.currentEvent.eventId).show(getActivity().getSupportFragmentManager(), "Dialog");
                }
            }
        });


        // Clicking also opens the picker, which covers a field that already has focus, where no
        // focus change fires.
        team.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamContent.setPlayerFragment(PlayerDetailFragment.this);
                TeamFragment.newInstance(1, RosterContent.currentEvent.eventId).show(getActivity().getSupportFragmentManager(), "Dialog");
            }
        });

        faction.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same pattern as the team field: FactionContent is given this fragment, and the
                // picker opens for the game system's code. setFaction writes the result back.
                if (hasFocus) {
                    FactionContent.setPlayerFragment(PlayerDetailFragment.this);

                    FactionFragment.newInstance(1, RosterContent.currentEvent.gameSystem.code).show(getActivity().getSupportFragmentManager(), "Dialog");
                }
            }
        });


        faction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FactionContent.setPlayerFragment(PlayerDetailFragment.this);
                FactionFragment.newInstance(1, RosterContent.currentEvent.gameSystem.code).show(getActivity().getSupportFragmentManager(), "Dialog");
            }
        });
        // Builds a menu for the loaded player. Items 0 and 1 are always remove and the drop
        // toggle; a checked-in player also gets item 2, undo check-in. The switch cases below rely
        // on this order. Without a player the click does nothing.
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                // Kept so the nested callbacks can close this dialog after they refresh the
                // roster.
                final PlayerDetailFragment currentFragment = PlayerDetailFragment.this;

                // The toggle's label follows player.dropped, and case 1 chooses drop or
                // unDropPlayer from the same flag.
                String toggleDropString = "Drop Player";
                if (player.dropped) toggleDropString = "Un-Drop Player";
                if (player.checkedIn) {
                    final CharSequence[] items = {"Remove From Roster", toggleDropString, "Undo Check-In"};

                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                    builder.setTitle("Options");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // Removal first loads the player's transactions. If there is
                                    // at least one, the player is deleted and a refund of the
                                    // first transaction is offered. If there are none, the player
                                    // is only deleted. If the load returns an error, neither
                                    // branch runs.
                                    TransactionListModel.loadAllTransactionsForPlayer(player, new BCPArrayCallback<ArrayList>() {
                                        @Override
                                        public void done(ArrayList objects, Exception e) {
                                            // Example: with two transactions loaded,
                                            // objects.size() is 2, so objects.get(0) is the one
                                            // offered for refund. With zero transactions, control
                                            // falls to the plain delete below.
                                            if (e == null && objects.size() > 0) {
                                                final TransactionListModel transaction = (TransactionListModel) objects.get(0);

                                                player.delete(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
                                                        if (e == null) {

                                                            // The refund prompt appears only after the delete
                                                            // succeeded. Choosing No leaves the player removed
                                                            // with no refund, and this dialog is neither
                                                            // dismissed nor the roster refreshed.
                                                            new AlertDialog.Builder((Activity)mListener)
                                                                    .setTitle("Refund this ticket?")
                                                                    .setMessage("Do you want to refund this player's ticket?")
                                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // Refunds transaction.amount in full. On success the
                                                                            // roster refreshes and this dialog closes; on
                                                                            // failure the toast includes the error's message.
                                                                            transaction.refundWithAmount(transaction.amount, new BCPStringCallback<String>() {
                                                                                @Override
                                                                                public void done(String s, Exception e) {
                                                                                    if (e == null) {
                                                                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "Refund sent and player removed.", Toast.LENGTH_SHORT).show();
                                                                                        RosterContent.refresh();
                                                                                        currentFragment.dismiss();
                                                                                    } else {
                                                                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "An error occured while processing the refund: " + e.getMessage() + ".", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    })
                                                                    .setNegativeButton(android.R.string.no, null)
                                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                                    .show();

                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while removing this player.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            } else if (e == null) {
                                                // No transactions to refund, so a successful delete
                                                // refreshes the roster and closes the dialog
                                                // directly.
                                                player.delete(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
                                                        if (e == null) {
                                                            Toast.makeText(getActivity().getApplicationContext(), "Successfully removed player from roster.", Toast.LENGTH_SHORT).show();
                                                            RosterContent.refresh();
                                                            currentFragment.dismiss();
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while removing this player.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    // Each outcome shows a toast. Success also refreshes the
                                    // roster and closes the dialog, so the next opening shows the
                                    // new dropped state.
                                    if (!player.dropped) {
                                        player.drop(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully dropped player.", Toast.LENGTH_SHORT).show();
                                                    RosterContent.refresh();
                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while dropping this player.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        player.unDropPlayer(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully re-added player.", Toast.LENGTH_SHORT).show();
                                                    RosterContent.refresh();
                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while re-adding this player.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case 2:
                                    // Offered only in the checked-in menu. Success refreshes the
                                    // roster and closes the dialog.
                                    player.undoCheckIn(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            if (e == null) {
                                                Toast.makeText(getActivity().getApplicationContext(), "Player is no longer checked in.", Toast.LENGTH_SHORT).show();
                                                RosterContent.refresh();
                                                currentFragment.dismiss();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "An error occured while un-checking this player.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                    final AlertDialog dialog = builder.create();

                    dialog.show();
                } else {
                    // A player who is not checked in gets the same menu without undo check-in, so
                    // only indices 0 and 1 can arrive.
                    final CharSequence[] items = {"Remove From Roster", toggleDropString};

                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity)mListener);
                    builder.setTitle("Options");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    TransactionListModel.loadAllTransactionsForPlayer(player, new BCPArrayCallback<ArrayList>() {
                                        @Override
                                        public void done(ArrayList objects, Exception e) {
                                            if (e == null && objects.size() > 0) {
                                                final TransactionListModel transaction = (TransactionListModel) objects.get(0);

                                                player.delete(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
                                                        // Here the refund prompt also requires a non-null
                                                        // mListener, because it serves as the prompt's
                                                        // context.
                                                        if (e == null && mListener != null) {

                                                            new AlertDialog.Builder((EventActivity)mListener)
                                                                    .setTitle("Refund this ticket?")
                                                                    .setMessage("Do you want to refund this player's ticket?")
                                                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            transaction.refundWithAmount(transaction.amount, new BCPStringCallback<String>() {
                                                                                @Override
                                                                                public void done(String s, Exception e) {
                                                                                    if (e == null) {
                                                                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "Refund sent and player removed.", Toast.LENGTH_SHORT).show();
                                                                                        RosterContent.refresh();
                                                                                        currentFragment.dismiss();
                                                                                    } else {
                                                                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "An error occured while processing the refund: " + e.getMessage() + ".", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    })
                                                                    .setNegativeButton(android.R.string.no, null)
                                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                                    .show();

                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while removing this player.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            } else if (e == null) {
                                                player.delete(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String s, Exception e) {
                                                        if (e == null) {
                                                            Toast.makeText(getActivity().getApplicationContext(), "Successfully removed player from roster.", Toast.LENGTH_SHORT).show();
                                                            RosterContent.refresh();
                                                            currentFragment.dismiss();
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while removing this player.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                    // Same drop toggle as in the checked-in menu.
                                    if (!player.dropped) {
                                        player.drop(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully dropped player.", Toast.LENGTH_SHORT).show();
                                                    RosterContent.refresh();
                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while dropping this player.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        player.unDropPlayer(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                if (e == null) {
                                                    Toast.makeText(getActivity().getApplicationContext(), "Successfully re-added player.", Toast.LENGTH_SHORT).show();
                                                    RosterContent.refresh();
                                                    currentFragment.dismiss();
                                                } else {
                                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while re-adding this player.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    break;
                            }
                        }
                    });
                    final AlertDialog dialog = builder.create();

                    dialog.show();
                }
            }
        });
    }

    /**
     * Trims the entered email. For a new player only, it then either rejects an address already on
     * the event roster by clearing the field, or fetches the matching user and fills in the names
     * and system id. The field is looked up under the given view, so callers must pass a view that
     * contains it.
     */
    public void lookupPlayer(final View view) {
        EditText email = (EditText)view.findViewById(R.id.editTextEmail);
        if (!email.getText().toString().equals("")) {
            email.setText(email.getText().toString().trim());
            if (player == null) {
                for (int i = 0; i < RosterContent.PLAYERS.size(); i++) {
                    if (RosterContent.PLAYERS.get(i).player != null) {
                        if (email.getText().toString().equals(RosterContent.PLAYERS.get(i).player.email)) {
                            email.setText("");
                            Toast.makeText(getActivity().getApplicationContext(), "That player already exists in this event.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // The dialog cannot be cancelled, which blocks input while the lookup is pending.
                // Both outcomes of the callback dismiss it.
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setMessage("Loading your information...");
                progress.setCancelable(false);
                progress.show();

                // The system id label is sent with the email. A null user leaves the typed fields
                // as they are, and an error only closes the progress dialog.
                User.getUserForEmail(email.getText().toString(), RosterContent.currentEvent.gameSystem.systemIdName, new BCPUserCallback<User>() {
                    @Override
                    public void done(User userOut, Exception e) {
                        if (e == null) {

                            if (userOut != null) {
                                firstName.setText(userOut.firstName);
                                lastName.setText(userOut.lastName);

                                // Replaces any typed system id with the user's value.
                                systemIdText.setText(userOut.systemId);
                            }
                            progress.dismiss();
                        } else {
                            progress.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards a Uri to the host while attached; without a listener the call is dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Reads every input and validates it for the chosen action. It then saves the loaded player,
     * checking it in on request, or for a new player shows the privacy notice and creates the
     * player on agreement. Finally it routes to the team roster, the late-player flow or a plain
     * event-roster reload, and dismisses the dialog.
     */
    public void addPlayer(final boolean checkin, final View view) {
        // The button's grandparent serves as the form root for finding the team field again; the
        // other fields keep the references bound in prepareForm.
        final View playerView = (View) view.getParent().getParent();
        team = (EditText) playerView.findViewById(R.id.editTextClubName);

        final String emailText = email.getText().toString();
        final String firstNameText = firstName.getText().toString();
        final String lastNameText = lastName.getText().toString();
        final String clubNameText = team.getText().toString();
        final String systemIdValue;
        if (systemIdText != null) {
            systemIdValue = systemIdText.getText().toString();
        } else {
            systemIdValue = "";
        }
        // The faction text is read only when the game system has factions, because the input is
        // hidden otherwise. The empty value then also satisfies the faction check below.
        final String factionText;
        if (RosterContent.currentEvent.gameSystem.hasFactions) {
            factionText = faction.getText().toString();
        } else {
            factionText = "";
        }
        final String passwordText = password.getText().toString();

        // Check-in needs first and last name, a faction when the system has factions, and a PIN
        // when passwords are on and scoring is not passwordless. Registering needs only the names.
        // Example: check-in with hasFactions true, both names filled and the faction blank shows
        // the faction message and returns.
        if (checkin) {
            if (firstNameText.equals("") || lastNameText.equals("") || (factionText.equals("") && RosterContent.currentEvent.gameSystem.hasFactions)) {
                Toast.makeText(getActivity().getApplicationContext(), RosterContent.currentEvent.gameSystem.hasFactions ? "You must enter a First Name, a Last Name, and select a Faction to save this player." : "You must enter a First Name and a Last Name to save this player.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (RosterContent.currentEvent.passwordsEnabled && !RosterContent.currentEvent.passwordlessScoring && passwordText.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), "You must enter an Event PIN to save this player.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (firstNameText.equals("") || lastNameText.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), "You must enter a First Name and a Last Name to save this player.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Applies to both buttons: a required system id whose label is configured must be
        // non-empty, and the label is used in the message. A required id with no label skips this
        // check.
        if ((systemIdValue == null || systemIdValue.equals("")) && RosterContent.currentEvent.gameSystem.systemIdRequired && RosterContent.currentEvent.gameSystem.systemIdName != null) {
            Toast.makeText(getActivity().getApplicationContext(), "You must enter a " + RosterContent.currentEvent.gameSystem.systemIdName + " to check in.", Toast.LENGTH_SHORT).show();
            return;
        }

        // For an existing player, the form values are copied onto it and saved. The password is
        // not copied here; it goes through changePassword after a successful save.
        if (player != null) {
            player.email = emailText;
            player.firstName = firstNameText;
            player.lastName = lastNameText;
            player.armyName = factionText;
            player.teamName = clubNameText;

            final PlayerDetailFragment currentFragment = PlayerDetailFragment.this;

                player.save(new BCPPlayerCallback<Player>() {

                    @Override
                    public void done(Player object, Exception e) {
                        if (e != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving this player.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Any text other than the '****' placeholder set in prepareForm is passed
                        // to changePassword.
                        if (passwordText != null && !passwordText.equals("****")) {
                            player.changePassword(passwordText);
                        }
                        // Check-in runs only after a successful save. A save without check-in just
                        // reloads the matching roster and closes.
                        if (checkin) {
                            // The activity is captured before the asynchronous check-in, so later
                            // callbacks can post the roster reload to the UI thread through it.
                            final Activity activity = getActivity();
                            player.checkIn(new BCPStringCallback<String>() {
                                @Override
                                public void done(String s, Exception e) {
                                    if (e != null) {
                                        Toast.makeText(activity.getApplicationContext(), "An error occured while checking in this player.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // With a team id, the checked-in player is added to
                                    // TeamRosterContent.p. The team roster then reloads and the
                                    // dialog closes whatever that add reports.
                                    if (teamPlayerId != null && !teamPlayerId.equals("")) {
                                        TeamRosterContent.p.addPlayer(player, new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.p);
                                                currentFragment.dismiss();
                                            }
                                        });
                                    } else {
                                        // Once the event has started, with currentRound 1 or more,
                                        // the player is added as a late player through
                                        // AmazonUtil.addLatePlayer behind a non-cancelable
                                        // progress dialog. Example: currentRound 2 takes this
                                        // path; currentRound 0 only reloads the event roster.
                                        if (RosterContent.currentEvent.currentRound >= 1 && checkin) {
                                            progress = new ProgressDialog(getActivity());
                                            progress.setTitle("Adding Player");
                                            progress.setMessage("Adding a late player...");
                                            progress.setCancelable(false);
                                            progress.show();

                                            AmazonUtil.addLatePlayer(player.event, player, getContext(), new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    // The progress dialog and this fragment close
                                                    // whatever the result, and the roster reload is
                                                    // posted to the UI thread.
                                                    progress.dismiss();
                                                    currentFragment.dismiss();
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            RosterContent.loadPlayers(RosterContent.currentEvent.eventId, true);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RosterContent.loadPlayers(RosterContent.currentEvent.eventId, true);
                                                }
                                            });
                                            currentFragment.dismiss();
                                        }
                                    }
                                }
                            });
                        } else {
                            // A save without check-in reloads the team roster when a team id is
                            // set, otherwise the event roster, then closes.
                            if (teamPlayerId != null && !teamPlayerId.equals("")) {
                                TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.p);
                                currentFragment.dismiss();
                            } else {
                                RosterContent.loadPlayers(RosterContent.currentEvent.eventId, true);
                                currentFragment.dismiss();
                            }
                        }
                    }
                });
        } else {
            // New players cannot be added once the event has ended, while existing players can
            // still be saved by the branch above.
            if (RosterContent.currentEvent.ended) {
                Toast.makeText(getActivity().getApplicationContext(), "You cannot add players after an event has ended.", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Privacy Notice");
                // Html.fromHtml turns the anchors into link spans. They respond to taps only after
                // the LinkMovementMethod is set once the dialog is shown.
                alertDialog.setMessage(Html.fromHtml("By clicking “I agree”, you agree to the Terms of Service for the Rally Table (RT) Website or Services, EULA, and Privacy Policy. You must be 13 years of age or older to use RT. By agreeing you confirm that you are over 18, or if you are between 13 and 18 years of age, you have your parent or legal guardian’s permission to use RT. We take privacy seriously and collect the following information to administer your account, scores, rankings and ticket sales. Your name is shared publicly as part of event rosters, pairings, placings and rankings. Your email address is kept private and used as our unique identifier and only shared with the Event Organizers of events you participate in and Vendors you make purchases from. RT may contact you occasionally in relation to services requested. \n Visit these links for our complete <a href=\"https://www.rallytable.example/privacy\">Privacy Policy</a> and <a href=\"https://www.rallytable.example/eula\">EULA</a>."));

                final String fFactionText = factionText;
                final String fSystemId = systemIdValue;

                final PlayerDetailFragment currentFragment = this;

                // One listener serves both buttons. Only the positive button creates the player,
                // so Cancel just closes the notice and leaves the form open.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The checkin flag is passed to createNewPlayer. On the team path
                            // below, checkIn is also called explicitly before the team add.
                            Player.createNewPlayer(firstNameText, lastNameText, emailText, fFactionText, clubNameText, passwordText, RosterContent.currentEvent.eventId, fSystemId, RosterContent.currentEvent.gameSystem.systemIdName, checkin, new BCPPlayerCallback<Player>() {
                                @Override
                                public void done(Player playerOut, Exception e) {
                                    if (e != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "An error occured while creating this player.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Stored so the team and late-player steps below work on the
                                    // created player.
                                    player = playerOut;
                                    final Activity activity = getActivity();
                                    if (teamPlayerId != null && !teamPlayerId.equals("")) {
                                        if (checkin) {
                                            // The team add runs whatever checkIn reports. The team
                                            // roster reload is posted to the UI thread and the
                                            // dialog closes after the add returns.
                                            player.checkIn(new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    TeamRosterContent.p.addPlayer(player, new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String s, Exception e) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.p);
                                                                }
                                                            });
                                                            currentFragment.dismiss();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            // Registering for a team without check-in goes
                                            // straight to the team add.
                                            TeamRosterContent.p.addPlayer(player, new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TeamRosterContent.loadPlayers(TeamRosterContent.currentEvent.eventId, TeamRosterContent.p);
                                                        }
                                                    });
                                                    currentFragment.dismiss();
                                                }
                                            });
                                        }
                                    } else {
                                        // Same late-player rule as for a saved player: with
                                        // currentRound 1 or more and check-in chosen, the player
                                        // goes through AmazonUtil.addLatePlayer; otherwise the
                                        // event roster reloads.
                                        if (RosterContent.currentEvent.currentRound >= 1 && checkin) {
                                            progress = new ProgressDialog(getActivity());
                                            progress.setTitle("Adding Player");
                                            progress.setMessage("Adding a late player...");
                                            progress.setCancelable(false);
                                            progress.show();

                                            AmazonUtil.addLatePlayer(player.event, player, getContext(), new BCPStringCallback<String>() {
                                                @Override
                                                public void done(String s, Exception e) {
                                                    progress.dismiss();
                                                    currentFragment.dismiss();
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            RosterContent.loadPlayers(RosterContent.currentEvent.eventId, true);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RosterContent.loadPlayers(RosterContent.currentEvent.eventId, true);
                                                }
                                            });
                                            currentFragment.dismiss();
                                        }
                                    }
                                }
                            });
                        }
                    }
                };

                // Both buttons share the listener; the BUTTON_POSITIVE check inside it separates
                // agreement from Cancel.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "I Agree", listener);
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);

                alertDialog.show();
                // The message view is looked up after show(), because it exists only once the
                // dialog is shown. The movement method makes the policy links respond to taps.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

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
     * Writes a picked army's name into the faction field. Nothing happens when the army is null or
     * the form is not bound yet, as while an existing player is still loading.
     */
    public void setFaction(Army army) {
        if (army != null && faction != null) {
            faction.setText(army.name);
        }
    }

    /**
     * Writes a picked team name into the club field. Nothing happens for a null name or before
     * prepareForm has bound the field.
     */
    public void setTeam(String team) {
        if (team != null && this.team != null) {
            this.team.setText(team);
        }
    }

    @Override
    public void onDetach() {
        // Clears the host reference on detach. Of the callbacks, only onButtonPressed and one
        // refund path check it for null.
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity; within this class, onButtonPressed is its only caller.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
