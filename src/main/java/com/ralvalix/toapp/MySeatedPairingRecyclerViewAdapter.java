/*
 * Shows seated pairings as a list in which an entry with no player is a table header row and every
 * other entry is a player row. Header rows show "Table N" and whether the table is done, and
 * tapping either kind of row calls openScoreForm. That method stores the pairing in
 * SeatedPairingContent.toScore and then shows SeatedPairingScoringFragment. Each row's options
 * button opens a dialog. On a header it edits the table number and saves it through savePlayers.
 * On a player row it changes the seat through SeatedPairingContent.changeSeatNum or moves the
 * player to another table of the same round through movePlayerId. The listener is cast to
 * EventActivity for all dialogs and toasts.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SeatedPairingEntry} and makes a call to the
 * specified {@link SeatedPairingFragment.OnListFragmentInteractionListener}.
 */
public class MySeatedPairingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; they only need
     * to differ.
     */
    public static final int TYPE_TABLE_HEADER = 111;
    public static final int TYPE_ITEM = 222;

    /**
     * Rows in display order; headers and player rows sit in the same list, and the caller's list
     * is kept as given.
     */
    private final List<SeatedPairingEntry> mValues;
    /**
     * Never called directly here; it is only cast to EventActivity, so it must be that activity.
     */
    private final SeatedPairingFragment.OnListFragmentInteractionListener mListener;

    public MySeatedPairingRecyclerViewAdapter(List<SeatedPairingEntry> items, SeatedPairingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TABLE_HEADER) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_seated_pairing_table_header, parent, false);
            return new TableHeaderViewHolder(header);
        }

        //else, make a standard player view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_seated_pairing, parent, false);
        return new PairingViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A missing player marks a header; onBindViewHolder tests the same field, so the casts
        // there match the holders made by onCreateViewHolder.
        if (mValues.get(position).player == null) {
            return TYPE_TABLE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        SeatedPairingEntry entry = mValues.get(position);

        // Player rows go to preparePairing, and every other entry is bound as a table header.
        if (entry != null && entry.player != null) {
            preparePairing((PairingViewHolder) viewHolder, position);
        } else {
            prepareTableHeader((TableHeaderViewHolder) viewHolder, position);
        }
    }

    public void preparePairing(final PairingViewHolder vh, int pos) {
        // The whole entry is stored, so the click handlers get both the player and its pairing.
        vh.mItem = mValues.get(pos);
        vh.playerName.setText(vh.mItem.player.playerName);
        vh.playerScore.setText(vh.mItem.player.resultString);
        vh.playerSeat.setText(vh.mItem.player.seatName);

        // The options button opens the seat and table dialog, and a tap on the row itself opens
        // the scoring dialog for the pairing.
        vh.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSwapDialog(vh.mItem, v);
            }
        });

        vh.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScoreForm(vh.mItem);
            }
        });
    }

    public void prepareTableHeader(final TableHeaderViewHolder vh, int pos) {
        vh.mItem = mValues.get(pos);

        // With a null entry only the options button is wired, and the text and row-click setup are
        // skipped.
        if (vh.mItem != null) {
            // For example, tableNumber 7 is shown as "Table 7".
            vh.txtTableNumber.setText("Table " + vh.mItem.pairing.tableNumber);

            // Exactly one of the Completed and Incomplete labels is visible.
            if (vh.mItem.pairing.isDone) {
                vh.txtIncomplete.setVisibility(View.GONE);
                vh.txtCompleted.setVisibility(View.VISIBLE);
            } else {
                vh.txtCompleted.setVisibility(View.GONE);
                vh.txtIncomplete.setVisibility(View.VISIBLE);
            }

            vh.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScoreForm(vh.mItem);
                }
            });
        }

        vh.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangeTableDialog(vh.mItem, v);
            }
        });
    }

    /**
     * One-option menu; choosing it opens a second dialog with a numeric text field.
     */
    public void openChangeTableDialog(final SeatedPairingEntry entry, View v) {
        CharSequence[] items = {"Change Table Number"};
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        builder.setTitle("What would you like to do?");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        AlertDialog.Builder numBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        numBuilder.setTitle("New Table Number?");

                        final EditText newTableNo = new EditText((EventActivity) mListener);
                        // The number input type limits the keyboard, but parseInt below still
                        // rejects empty or out-of-range text, for example "" throws and the user
                        // gets a toast instead of a save.
                        newTableNo.setInputType(InputType.TYPE_CLASS_NUMBER);
                        numBuilder.setView(newTableNo);

                        numBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The parsed number is set on the pairing first, and
                                    // savePlayers then persists the pairing with it.
                                    entry.pairing.tableNumber = Integer.parseInt(newTableNo.getText().toString());
                                } catch (Exception ex) {
                                    Toast.makeText((EventActivity) mListener, "The table number you have entered is not a valid option.", Toast.LENGTH_SHORT).show();
                                    // Returning skips savePlayers, so nothing is sent for invalid
                                    // input.
                                    return;
                                }
                                entry.pairing.savePlayers((EventActivity) mListener, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String response, Exception e) {
                                        // One toast whose message depends only on whether the
                                        // callback received an exception.
                                        Toast.makeText(((EventActivity) mListener).getApplicationContext(), e == null ? "Table successfully changed." : "An error occured while changing the table.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

                        numBuilder.show();
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Player options: index 0 changes the seat within the same pairing, index 1 moves the player
     * to another table.
     */
    public void openSwapDialog(final SeatedPairingEntry entry, View v) {
        CharSequence[] items = {"Change Seat", "Change Table" };
        AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
        builder.setTitle("What would you like to do?");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        AlertDialog.Builder numBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        numBuilder.setTitle("Move to which seat?");

                        final Spinner tableNo = new Spinner((EventActivity) mListener);
                        ArrayList<String> arr = new ArrayList<>();
                        // Offers the seat names of every player in this pairing, in list order;
                        // the chosen name is passed as text to changeSeatNum.
                        for (BCPSeatedPairingPlayerModel p : entry.pairing.players) {
                            arr.add(p.seatName);
                        }
                        tableNo.setAdapter(new ArrayAdapter<String>((EventActivity) mListener, android.R.layout.simple_spinner_item, arr));
                        numBuilder.setView(tableNo);

                        numBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a failure is reported to the user; success shows no message.
                                SeatedPairingContent.changeSeatNum((EventActivity) mListener, entry, tableNo.getSelectedItem().toString(), new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String response, Exception e) {
                                        if (e != null) {
                                            Toast.makeText(((EventActivity) mListener).getApplicationContext(), "An error occured while changing the seat.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });

                        numBuilder.show();


                        break;
                    case 1:
                        AlertDialog.Builder moveBuilder = new AlertDialog.Builder((EventActivity) mListener);
                        moveBuilder.setTitle("Move to which table?");

                        final Spinner tables = new Spinner((EventActivity) mListener);
                        ArrayList<String> tableNumbers = new ArrayList<>();
                        // Each choice is labelled "Table " plus its number, e.g. 4 gives "Table
                        // 4". The Save handler finds the pairing by rebuilding the same label, so
                        // both formats must stay identical. Only tables of the player's round are
                        // offered.
                        for (BCPSeatedPairingListModel pairing : SeatedPairingContent.ALL_PAIRINGS) {
                            if (pairing.roundNumber == entry.pairing.roundNumber) {
                                tableNumbers.add("Table " + pairing.tableNumber);
                            }
                        }
                        tables.setAdapter(new ArrayAdapter<String>((EventActivity) mListener, android.R.layout.simple_spinner_item, tableNumbers));
                        moveBuilder.setView(tables);

                        moveBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every pairing of the round whose label matches triggers a move.
                                // Two pairings with the same number would each receive one.
                                for (BCPSeatedPairingListModel model : SeatedPairingContent.ALL_PAIRINGS) {
                                    String formatTable = "Table " + model.tableNumber;
                                    if (model.roundNumber == entry.pairing.roundNumber && formatTable.equals(tables.getSelectedItem().toString())) {
                                        // Moves this entry's player from its current pairing into
                                        // the matching pairing, and each call shows its own
                                        // success or failure toast.
                                        entry.pairing.movePlayerId((EventActivity) mListener, entry.player.playerId, model, new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String response, Exception e) {
                                                if (e == null) {
                                                    Toast.makeText(((EventActivity) mListener).getApplicationContext(), "Placer successfully moved.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(((EventActivity) mListener).getApplicationContext(), "An error occured while moving that player.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        });

                        moveBuilder.show();

                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * A null pairing does nothing. toScore is a shared static field set before the dialog is
     * shown, and newInstance receives only the number 1, so the assignment must come first.
     */
    public void openScoreForm(SeatedPairingEntry item) {
        if (item.pairing != null) {
            SeatedPairingContent.toScore = item.pairing;
            // The FragmentManager comes from SeatedPairingContent.frag's activity, so that
            // fragment must be attached when a row is tapped.
            FragmentManager fm = ((EventActivity) SeatedPairingContent.frag.getActivity()).getSupportFragmentManager();
            SeatedPairingScoringFragment editNameDialogFragment = SeatedPairingScoringFragment.newInstance(1);

            editNameDialogFragment.show(fm, "fragment");
        }
    }

    @Override
    public int getItemCount() {
        // Headers and player rows both count, since they share one list.
        return mValues.size();
    }

    /**
     * Player row holder; mItem is replaced on each bind by preparePairing.
     */
    public class PairingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView playerName;
        public final TextView playerScore;
        public final TextView playerSeat;
        public final ImageButton optionsButton;
        public SeatedPairingEntry mItem;

        public PairingViewHolder(View view) {
            super(view);
            mView = view;
            playerName = (TextView) view.findViewById(R.id.playerName);
            playerSeat = (TextView) view.findViewById(R.id.playerSeat);
            playerScore = (TextView) view.findViewById(R.id.playerScore);
            optionsButton = (ImageButton) view.findViewById(R.id.optionsButton);
        }
    }

    /**
     * Header row holder; it looks up optionsButton by the same id as the player row, but in the
     * header layout.
     */
    public class TableHeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView txtTableNumber;
        public final TextView txtIncomplete;
        public final TextView txtCompleted;
        public final ImageButton optionsButton;
        public SeatedPairingEntry mItem;

        public TableHeaderViewHolder(View view) {
            super(view);
            mView = view;
            txtTableNumber = (TextView) view.findViewById(R.id.txtTableNumber);
            optionsButton = (ImageButton) view.findViewById(R.id.optionsButton);
            txtIncomplete = (TextView) view.findViewById(R.id.txtIncomplete);
            txtCompleted = (TextView) view.findViewById(R.id.txtCompleted);
        }
    }
}
