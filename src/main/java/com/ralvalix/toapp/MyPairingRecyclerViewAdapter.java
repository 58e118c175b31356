/*
 * Binds a list of BCPPairingListModel rows to a RecyclerView, drawing each row either as a team
 * header or as a regular pairing, chosen per position by the row's teamPairing flag.
 * getItemViewType and onBindViewHolder both read that flag, so a header row is inflated with the
 * header layout and filled by prepareTeamHeader, and other rows are filled by preparePairing.
 * Tapping a row opens a menu of actions. Each action loads the pairing asynchronously through
 * Pairing's loaders and then does one of four things: replaces the content fragment, shows a swap
 * dialog fed by a sticky EventBus post, saves a new table number, or hands the row to the
 * listener. The listener doubles as the EventActivity used to build dialogs, and the static
 * PairingsContent state supplies the current event and the fragment whose activity and context the
 * callbacks use.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPPairingListModel} and makes a call to the
 * specified {@link PairingFragment.OnListFragmentInteractionListener}.
 */
public class MyPairingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so getItemCount and every bind read the caller's list
     * directly; a change made to it elsewhere only shows after the adapter is notified.
     */
    private final List<BCPPairingListModel> mValues;
    /**
     * Gets scorecard and swap-player requests, and is also cast to EventActivity as the dialog
     * Context and for launchPairingScoreForm, so it must be an EventActivity or those casts throw
     * ClassCastException.
     */
    private final PairingFragment.OnListFragmentInteractionListener mListener;

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than TYPE_TEAM_HEADER gets the regular pairing layout.
     */
    public static final int TYPE_TEAM_HEADER = 111;
    public static final int TYPE_ITEM = 222;


    public MyPairingRecyclerViewAdapter(List<BCPPairingListModel> items, PairingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself while the
        // parent's layout params still apply to the new row.
        if (viewType == TYPE_TEAM_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_pairing_team_header, parent, false);
            return new TeamHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_pairing, parent, false);
            return new PairingViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row with teamPairing true, for example at position 0, yields 111, and
        // onCreateViewHolder then builds a TeamHeaderViewHolder for that position; every other row
        // yields 222.
        if((mValues.get(position).teamPairing)) {
            return TYPE_TEAM_HEADER;
        } else {
            return TYPE_ITEM;
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast must match the holder built for the same view type: a teamPairing row was given
        // a TeamHeaderViewHolder by onCreateViewHolder, so the header cast holds, and other rows
        // were given a PairingViewHolder.
        if (mValues.get(position)!=null && mValues.get(position).teamPairing) {
            prepareTeamHeader((TeamHeaderViewHolder) holder, position);
        } else {
            preparePairing((PairingViewHolder) holder, position);
        }

    }

    /**
     * Fills a regular row with the table number, a complete or incomplete banner from isDone, and
     * each player's name, faction and result text, then wires both the row and its list button to
     * openListDialog.
     */
    public void preparePairing(final PairingViewHolder vh, final int position) {
        // The bound model is kept on the holder because the click listeners below read vh.mItem
        // when tapped, so a recycled holder opens the dialog for the row it shows now.
        vh.mItem = mValues.get(position);

        vh.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));

        //------ Pairing instance found ------
        if (mValues.get(position) != null) {

            //------ Complete/Incomplete Banner ------
            if (mValues.get(position).isDone) {
                // Exactly one banner is visible; both are set on every bind because a recycled
                // holder keeps whatever visibility the previous row left.
                vh.incomplete.setVisibility(View.GONE);
                vh.complete.setVisibility(View.VISIBLE);
            } else {
                vh.complete.setVisibility(View.GONE);
                vh.incomplete.setVisibility(View.VISIBLE);
            }

            //------ Player 1 ------
            vh.player1Faction.setVisibility(View.INVISIBLE);
            // Faction is reset to INVISIBLE and the secondary line to GONE before the checks so a
            // recycled holder does not show the previous row's values; INVISIBLE keeps the
            // faction's space in the layout while GONE removes the secondary line's space.
            vh.player12ndary.setVisibility(View.GONE);

            // The name is shown only when both parts are non-null, joined by one space, so "Ann"
            // and "Lee" give "Ann Lee"; if either is null the row shows a dashed placeholder
            // instead and hides the points.
            if(mValues.get(position).player1FirstName != null && mValues.get(position).player1LastName!=null) {
                vh.player1.setText(mValues.get(position).player1FirstName + " " + mValues.get(position).player1LastName);

                //--- Faction ---
                if(!"".equals(vh.mItem.player1Faction)) {
                    // The faction label is made visible unless the faction equals the empty
                    // string, and then takes the faction text as stored.
                    vh.player1Faction.setVisibility(View.VISIBLE);
                    vh.player1Faction.setText(vh.mItem.player1Faction);
                }

                //--- Points ---
                if (mValues.get(position).player1ResultString == null) {
                    // A null result string hides the points view but keeps its space; any other
                    // string is shown exactly as given, with no formatting here.
                    vh.player1Points.setVisibility(View.INVISIBLE);
                } else {
                    vh.player1Points.setVisibility(View.VISIBLE);
                    vh.player1Points.setText(mValues.get(position).player1ResultString);
                }
            } else {
                // Placeholder for a missing player; the points are hidden as well, so a score from
                // a recycled row does not carry over.
                vh.player1.setText("------");
                vh.player1Points.setVisibility(View.INVISIBLE);
            }

            //------ Player 2 ------
            vh.player2Faction.setVisibility(View.INVISIBLE);
            // Player 2 repeats player 1's reset and checks field for field, using the player2
            // fields and views.
            vh.player22ndary.setVisibility(View.GONE);

            if(mValues.get(position).player2FirstName != null && mValues.get(position).player2LastName!=null) {
                vh.player2.setText(mValues.get(position).player2FirstName + " " + mValues.get(position).player2LastName);

                //--- Faction ---
                if(!"".equals(vh.mItem.player2Faction)) {
                    vh.player2Faction.setVisibility(View.VISIBLE);
                    vh.player2Faction.setText(vh.mItem.player2Faction);
                }

                //--- Points ---
                if (mValues.get(position).player2ResultString == null) {
                    vh.player2Points.setVisibility(View.INVISIBLE);
                } else {
                    vh.player2Points.setVisibility(View.VISIBLE);
                    vh.player2Points.setText(mValues.get(position).player2ResultString);
                }
            } else {
                vh.player2.setText("------");
                vh.player2Points.setVisibility(View.INVISIBLE);
            }

        } else {
            //------ If pairing instance not found but in event ------
            if(PairingsContent.currentEvent.teamEvent) {
                // The wording depends on whether the static PairingsContent.currentEvent is a team
                // event; in both cases the points and secondary lines are hidden.
                vh.player1.setText("Team Not Found");
                vh.player2.setText("Team Not Found");
                vh.player1Points.setVisibility(View.INVISIBLE);
                vh.player2Points.setVisibility(View.INVISIBLE);
                vh.player12ndary.setVisibility(View.INVISIBLE);
                vh.player22ndary.setVisibility(View.INVISIBLE);
            } else {
                vh.player1.setText("Player Not Found");
                vh.player2.setText("Player Not Found");
                vh.player1Points.setVisibility(View.INVISIBLE);
                vh.player2Points.setVisibility(View.INVISIBLE);
                vh.player12ndary.setVisibility(View.INVISIBLE);
                vh.player22ndary.setVisibility(View.INVISIBLE);
            }
        }

        //for regular item
        vh.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // vh.mItem is read when the tap happens, not when the listener is set, so the
                // dialog follows whatever row the holder is bound to at that moment.
                openListDialog(vh.mItem, view);
            }
        });

        // The list button opens the same dialog as tapping the row itself.
        vh.listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openListDialog(vh.mItem, v);
            }
        });

    }


    /**
     * Fills a team header row much like preparePairing but never shows factions, has no banners
     * and hides the list button; tapping it gives a team-level menu for pairings and results,
     * swapping teams, or changing the table.
     */
    public void prepareTeamHeader(final TeamHeaderViewHolder vh, final int position) {
        vh.mItem = mValues.get(position);

        // The table number is set first, from the same tableNumber field regular rows use.
        vh.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));

        //------ Pairing instance found ------
        if (mValues.get(position) != null) {

            //------ Player 1 ------
            vh.player1Faction.setVisibility(View.INVISIBLE);

            // Team names come from the same player1 first and last name fields, with the same rule
            // that a null part shows the dashed placeholder.
            if (mValues.get(position).player1FirstName != null && mValues.get(position).player1LastName != null) {
                vh.player1.setText(mValues.get(position).player1FirstName + " " + mValues.get(position).player1LastName);

                //Not displaying the faction

                //--- Points ---
                if (mValues.get(position).player1ResultString == null) {
                    vh.player1Points.setVisibility(View.INVISIBLE);
                } else {
                    vh.player1Points.setVisibility(View.VISIBLE);
                    vh.player1Points.setText(mValues.get(position).player1ResultString);
                }
            } else {
                vh.player1.setText("------");
                vh.player1Points.setVisibility(View.INVISIBLE);
            }

            //------ Player 2 ------
            vh.player2Faction.setVisibility(View.INVISIBLE);

            // The second side follows the same name and points rules as the first.
            if (mValues.get(position).player2FirstName != null && mValues.get(position).player2LastName != null) {
                vh.player2.setText(mValues.get(position).player2FirstName + " " + mValues.get(position).player2LastName);

                //Not displaying the faction

                //--- Points ---
                if (mValues.get(position).player2ResultString == null) {
                    vh.player2Points.setVisibility(View.INVISIBLE);
                } else {
                    vh.player2Points.setVisibility(View.VISIBLE);
                    vh.player2Points.setText(mValues.get(position).player2ResultString);
                }
            } else {
                vh.player2.setText("------");
                vh.player2Points.setVisibility(View.INVISIBLE);
            }

        } else {
            //------ If pairing instance not found but in event ------
            if (PairingsContent.currentEvent.teamEvent) {
                // Same not-found text and hidden views as regular rows, chosen by the event's
                // teamEvent flag.
                vh.player1.setText("Team Not Found");
                vh.player2.setText("Team Not Found");
                vh.player1Points.setVisibility(View.INVISIBLE);
                vh.player2Points.setVisibility(View.INVISIBLE);
                vh.player12ndary.setVisibility(View.INVISIBLE);
                vh.player22ndary.setVisibility(View.INVISIBLE);
            } else {
                vh.player1.setText("Player Not Found");
                vh.player2.setText("Player Not Found");
                vh.player1Points.setVisibility(View.INVISIBLE);
                vh.player2Points.setVisibility(View.INVISIBLE);
                vh.player12ndary.setVisibility(View.INVISIBLE);
                vh.player22ndary.setVisibility(View.INVISIBLE);
            }
        }

        //for team header
        vh.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The array index is the item number tested below: 0 pairings and results, 1 swap
                // teams, 2 swap table; reordering the array means changing those checks too.
                CharSequence[] values = {"Pairings and Results", "Swap Teams", "Swap Table"};
                // The dialog uses the listener, cast to EventActivity, as its Context.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((EventActivity) mListener);
                builder.setTitle("What would you like to do?");

                builder.setItems(values, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Options 0 and 1 reload the team pairing by pairingId; this click handler
                        // returns at once and the work continues in the asynchronous done
                        // callback.
                        if(item == 0) { //Pairings and Results
                            Pairing.loadTeamPairingWithPairingId(vh.mItem.pairingId, new BCPArrayCallback<ArrayList>() {
                                @Override
                                public void done(ArrayList resultArray, Exception error) {

                                    // Only the first loaded Pairing is used; on an error or an
                                    // empty result nothing happens and no message is shown.
                                    if (error == null && resultArray.size() > 0) {
                                        Pairing p = (Pairing) resultArray.get(0);
                                        // The activity comes from the fragment stored in
                                        // PairingsContent.frag, not from mListener.
                                        EventActivity activity = (EventActivity) PairingsContent.frag.getActivity();

                                        // Doubles events go straight to the activity's scorecard
                                        // check with this row and the loaded pairing; other team
                                        // events set the static TeamPairingsAssignmentContent
                                        // fields first, so they hold this pairing and its event
                                        // when the new fragment is created with only the argument
                                        // 1.
                                        if (p.event.doublesEvent) {
                                            activity.checkPairingsForScoreCard(vh.mItem, true, p, true);
                                        } else {
                                            TeamPairingsAssignmentContent.p = p;
                                            TeamPairingsAssignmentContent.currentEvent = p.event;

                                            TeamPairingsAssignmentFragment fragment;
                                            fragment = null;
                                            // Any exception from newInstance is printed and not
                                            // rethrown, and the transaction below still runs.
                                            try {
                                                fragment = TeamPairingsAssignmentFragment.newInstance(1);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Replaces whatever fills flContent and records the
                                            // change on the back stack under "eventList", so Back
                                            // reverses the replace.
                                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                            fragmentManager
                                                    .beginTransaction()
                                                    .replace(R.id.flContent, fragment)
                                                    .addToBackStack("eventList")
                                                    .commit();
                                        }
                                    }
                                }
                            });
                        } else if(item == 1) { //Swap Teams
                            Pairing.loadTeamPairingWithPairingId(vh.mItem.pairingId, new BCPArrayCallback<ArrayList>() {

                                @Override
                                public void done(ArrayList resultArray, Exception error) {
                                    // This branch also guards against a null result list before
                                    // reading its size.
                                    if (error == null && resultArray != null && resultArray.size() > 0) {
                                        Pairing p = (Pairing) resultArray.get(0);
                                        EventActivity activity = (EventActivity) PairingsContent.frag.getActivity();
                                        // Posted as sticky before the dialog is shown, so a
                                        // subscriber that registers after this call still receives
                                        // the Pairing; the bus keeps the most recent sticky event
                                        // of each type.
                                        EventBus.getDefault().postSticky(p);
                                        FragmentManager fm = activity.getSupportFragmentManager();
                                        // The swap screen is shown as a dialog fragment under the
                                        // given tag, over the current list.
                                        new SwapTeamPlayersFragment().show(fm, "fragment_swap_team_players");
                                    }
                                }
                            });
                        } else if (item == 2) { //Swap Table
                            // The table dialog holds one EditText; TYPE_CLASS_NUMBER only sets a
                            // numeric keyboard, so the text is still parsed inside a try below.
                            AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                            builder.setTitle("New Table Number?");

                            final EditText tableNo = new EditText((EventActivity) mListener);
                            tableNo.setInputType(InputType.TYPE_CLASS_NUMBER);
                            builder.setView(tableNo);

                            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Save reloads the pairing when the button is pressed, and the
                                    // new table is set on that freshly loaded copy.
                                    Pairing.loadTeamPairingWithPairingId(vh.mItem.pairingId, new BCPArrayCallback<ArrayList>() {
                                        @Override
                                        public void done(ArrayList object, Exception e) {
                                            if (e == null && object != null && object.size() > 0) {
                                                Pairing p = (Pairing) object.get(0);
                                                // The EditText is captured as final, so its text is
                                                // read only when the load finishes.
                                                String tableNoStr = tableNo.getText().toString();
                                                try {
                                                    // parseInt throws on empty or out-of-range text,
                                                    // such as "" or "99999999999", which lands in the
                                                    // catch and shows the invalid-number toast; "12"
                                                    // sets the table to 12.
                                                    Integer newTableNo = Integer.parseInt(tableNoStr);
                                                    p.table = newTableNo;
                                                    // The save reports back through done; a non-null
                                                    // error shows the failure toast and returns before
                                                    // the success toast.
                                                    p.saveAsync(new BCPStringCallback<String>() {
                                                        @Override
                                                        public void done(String object, Exception e) {
                                                            if (e != null) {
                                                                Toast.makeText(PairingsContent.frag.getContext(), "An error occured while saving the table number.", Toast.LENGTH_SHORT).show();
                                                                return;
                                                            }
                                                            Toast.makeText(PairingsContent.frag.getContext(), "Table successfully changed.", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    Toast.makeText(PairingsContent.frag.getContext(), "The table number you have entered is not a valid option.", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                // Shown when the reload fails or returns nothing, so
                                                // no table change was attempted.
                                                Toast.makeText(PairingsContent.frag.getContext(), "An error occured while loading the pairing data.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel closes the dialog without loading or saving anything.
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }

                    }
                });
                // The menu dialog is created and shown on each tap; nothing keeps a reference to
                // it.
                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //disable listButton for team header
        vh.listButton.setVisibility(View.GONE);

    }


    /**
     * Picks the action by the current event's type: with adepticonTeamEvent set it loads the team
     * pairing and opens AdepticonResultsFragment, with teamEvent set it goes straight to the
     * listener, and otherwise it shows a four-option menu.
     */
    public void openListDialog(final BCPPairingListModel p, View view) {
        if(PairingsContent.currentEvent.adepticonTeamEvent) {
            // This branch loads by teamPairingId through loadTeamPairingWithObjectId, while the
            // other loaders in this class use pairingId.
            Pairing.loadTeamPairingWithObjectId(p.teamPairingId, new BCPArrayCallback<ArrayList>() {
                @Override
                public void done(ArrayList objects, Exception e) {
                    if (e == null && objects.size()>0) {
                        Pairing pairing = (Pairing) objects.get(0);
                        AdepticonResultsFragment fragment = null;
                        EventActivity activity = (EventActivity) PairingsContent.frag.getActivity();
                        // Posted as sticky before the fragment is created, so the Pairing stays on
                        // the bus for a subscriber that registers after this call.
                        EventBus.getDefault().postSticky(pairing);
                        try {
                            fragment = AdepticonResultsFragment.newInstance();
                        } catch (Exception ex) {}
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        // Added to the back stack without a name, so Back returns to the previous
                        // content.
                        fragmentManager.beginTransaction()
                                .replace(R.id.flContent, fragment)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });
        } else if (PairingsContent.currentEvent.teamEvent) {
            // Team events skip the menu and take the same path as "View Scorecard", with false as
            // the second argument.
            mListener.onListFragmentInteraction(p, false);
        } else {
            // The item indices checked below follow this order: 0 is scorecard, 1 is swap players,
            // 2 is swap table, 3 is the game system's result dialog.
            CharSequence[] values = {"View Scorecard", "Swap Players", "Swap Table", "Enter Results"};
            // Built on the listener cast to EventActivity, like the header menu.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((EventActivity) mListener);
            builder.setTitle("What would you like to do?");
            builder.setItems(values, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        // Scorecard and swap players differ only in the boolean passed to the
                        // listener: false for item 0, true for item 1.
                        mListener.onListFragmentInteraction(p, false);
                    } else if (item == 1) {
                        mListener.onListFragmentInteraction(p, true);
                    } else if (item == 2) {
                        // Same table-change dialog as the team header, but the Save action loads
                        // with loadPairingWithPairingId instead of the team loader.
                        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                        builder.setTitle("New Table Number?");

                        final EditText tableNo = new EditText((EventActivity) mListener);
                        tableNo.setInputType(InputType.TYPE_CLASS_NUMBER);
                        builder.setView(tableNo);

                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Pairing.loadPairingWithPairingId(p.pairingId, new BCPArrayCallback<ArrayList>() {
                                    @Override
                                    public void done(ArrayList object, Exception e) {
                                        if (e == null && object != null && object.size() > 0) {
                                            // This local p hides the method parameter p: here it
                                            // is the loaded Pairing, while the outer p is the list
                                            // row.
                                            Pairing p = (Pairing) object.get(0);
                                            String tableNoStr = tableNo.getText().toString();
                                            try {
                                                Integer newTableNo = Integer.parseInt(tableNoStr);
                                                p.table = newTableNo;
                                                p.saveAsync(new BCPStringCallback<String>() {
                                                    @Override
                                                    public void done(String object, Exception e) {
                                                        if (e != null) {
                                                            Toast.makeText(PairingsContent.frag.getContext(), "An error occured while saving the table number.", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        Toast.makeText(PairingsContent.frag.getContext(), "Table successfully changed.", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                Toast.makeText(PairingsContent.frag.getContext(), "The table number you have entered is not a valid option.", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(PairingsContent.frag.getContext(), "An error occured while loading the pairing data.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();

                    } else if (item == 3) {
                        // Enter Results loads the pairing and launches the score form through
                        // EventActivity with the loaded Pairing; on an error or an empty result
                        // nothing happens.
                        Pairing.loadPairingWithPairingId(p.pairingId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList object, Exception e) {
                                if (e == null && object != null && object.size() > 0) {
                                    ((EventActivity) mListener).launchPairingScoreForm(true, (Pairing) object.get(0), false);
                                }
                            }
                        });
                    }
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public int getItemCount() {
        // The count covers header rows and pairing rows alike, since both live in the same list.
        return mValues.size();
    }

    /**
     * Looks up each child view once, when the holder is created, so later binds only set text and
     * visibility.
     */
    public class PairingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView player1Faction;
        public final TextView player1;
        public final TextView player1Points;
        public final TextView player22ndary;
        public final TextView player2Faction;
        public final TextView player2;
        public final TextView player2Points;
        public final TextView player12ndary;
        public final TextView tableNo;
        public final TextView complete;
        public final TextView incomplete;
        public final ImageButton listButton;
        public BCPPairingListModel mItem;

        public PairingViewHolder(View view) {
            super(view);
            mView = view;
            player1Faction = (TextView) view.findViewById(R.id.factionLabelP1);
            player2Faction = (TextView) view.findViewById(R.id.factionLabelP2);
            player1 = (TextView) view.findViewById(R.id.player1);
            player2 = (TextView) view.findViewById(R.id.player2);
            player1Points = (TextView) view.findViewById(R.id.player1Points);
            player2Points = (TextView) view.findViewById(R.id.player2Points);
            player12ndary = (TextView) view.findViewById(R.id.player12ndary);
            player22ndary = (TextView) view.findViewById(R.id.player22ndary);
            tableNo = (TextView) view.findViewById(R.id.tableNo);
            complete = (TextView) view.findViewById(R.id.gameComplete);
            incomplete = (TextView) view.findViewById(R.id.gameIncomplete);
            // The list button is wired to openListDialog in preparePairing; header rows hide their
            // own copy.
            listButton = (ImageButton) view.findViewById(R.id.pairingsArmyList);
        }

        @Override
        public String toString() {
            // Adds the table text to the default description, such as a "'7'" suffix for table 7.
            return super.toString() + " '" + tableNo.getText() + "'";
        }
    }

    /**
     * Looks up the same view ids as PairingViewHolder except the two banners, which header binds
     * never touch.
     */
    public class TeamHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView player1Faction;
        public final TextView player1;
        public final TextView player1Points;
        public final TextView player22ndary;
        public final TextView player2Faction;
        public final TextView player2;
        public final TextView player2Points;
        public final TextView player12ndary;
        public final TextView tableNo;
        public final ImageButton listButton;
        /**
         * Set on each bind by prepareTeamHeader and read later by its click handlers to get the
         * pairingId to load.
         */
        public BCPPairingListModel mItem;

        public TeamHeaderViewHolder(View view) {
            super(view);
            mView = view;
            player1Faction = (TextView) view.findViewById(R.id.factionLabelP1);
            player2Faction = (TextView) view.findViewById(R.id.factionLabelP2);
            player1 = (TextView) view.findViewById(R.id.player1);
            player2 = (TextView) view.findViewById(R.id.player2);
            player1Points = (TextView) view.findViewById(R.id.player1Points);
            player2Points = (TextView) view.findViewById(R.id.player2Points);
            player12ndary = (TextView) view.findViewById(R.id.player12ndary);
            player22ndary = (TextView) view.findViewById(R.id.player22ndary);
            tableNo = (TextView) view.findViewById(R.id.tableNo);
            listButton = (ImageButton) view.findViewById(R.id.pairingsArmyList);
        }


    }

}
