/*
 * Lists payment transactions with the player, event, amount and status. Tapping a row opens a
 * chooser with two actions, refund or resend the receipt email. A refund first asks for
 * confirmation and then chains three asynchronous calls: load the player, delete the player, then
 * refund the full amount. Each step starts only from the success branch of the step before it, and
 * every outcome is reported with a Toast. The listener is cast to Activity for dialogs and toasts,
 * so it has to be an Activity.
 */
package com.ralvalix.toapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyTransactionRecyclerViewAdapter extends RecyclerView.Adapter<MyTransactionRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, so the adapter shows whatever this list holds when it binds or counts
     * rows.
     */
    private final List<TransactionListModel> mValues;
    private final TransactionFragment.OnListFragmentInteractionListener mListener;

    public MyTransactionRecyclerViewAdapter(List<TransactionListModel> items, TransactionFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.playerName.setText(holder.mItem.playerName);
        holder.playerEvent.setText(holder.mItem.eventName);
        // Double.toString always shows a decimal part, so an amount of 15 appears as "15.0" and
        // 12.5 as "12.5".
        holder.amount.setText(new Double(holder.mItem.amount).toString());
        holder.status.setText(holder.mItem.status);

        // The click handler is rebuilt on every bind and reads holder.mItem when it runs, not when
        // the row was bound.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An entry's position in this array is the which value passed to the item handler:
                // 0 is refund and 1 is resend.
                CharSequence[] list = new CharSequence[]{"Refund Ticket", "Resend Receipt Email"
                };

                // Casting the listener to Activity means it must be an Activity, because dialogs
                // need that context.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(((Activity)mListener));

                builder.setTitle("Pick a color");
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A refund goes through a yes/no dialog first. The no button has a null
                        // listener, so it only closes the dialog.
                        if (which == 0) {
                            // Confirm Delete Dialog
                            new AlertDialog.Builder(((Activity)mListener))
                                    .setTitle("Refund this ticket?")
                                    .setMessage("Are you sure you want to refund this ticket and remove this player from the event?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        // Runs only after the user confirms. Nothing is deleted or
                                        // refunded before this point.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Load the player, delete it, then refund the ticket

                                            Player.loadPlayerForObjectId(holder.mItem.playerId, new BCPPlayerCallback<Player>() {
                                                @Override
                                                public void done(Player result, Exception e) {
                                                    // If loading the player fails, the chain stops here
                                                    // with no delete and no refund, and shows a message.
                                                    if (e == null) {
                                                        // The player is deleted before any refund, and the
                                                        // refund call is nested inside this delete callback.
                                                        result.delete(new BCPStringCallback<String>() {
                                                            @Override
                                                            public void done(String result2, Exception e2) {
                                                                // If the delete fails, the early return means no
                                                                // refund is attempted.
                                                                if (e2 != null) {
                                                                    Toast.makeText(((Activity)mListener).getApplicationContext(), "An error occured while removing the player: " + e2.getMessage() + ".", Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                // Player deleted, now refund
                                                                holder.mItem.refundWithAmount(holder.mItem.amount, new BCPStringCallback<String>() {
                                                                    // The refund uses the transaction's own amount, so
                                                                    // the whole recorded payment is returned.
                                                                    @Override
                                                                    public void done(String result3, Exception e3) {
                                                                        if (e3 == null) {
                                                                            Toast.makeText(((Activity)mListener).getApplicationContext(), "Refund sent.", Toast.LENGTH_SHORT).show();
                                                                        } else {
                                                                            Toast.makeText(((Activity)mListener).getApplicationContext(), "An error occured while processing the refund: " + e3.getMessage() + ".", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "An error occured while loading the player: " + e.getMessage() + ".", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }})
                                .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                        } else if (which == 1){
                            // Resending the receipt does not need confirmation. On failure the
                            // message leaves out the exception text, unlike the refund path.
                            holder.mItem.resendReceiptEmail(new BCPStringCallback<String>() {
                                @Override
                                public void done(String result, Exception e) {
                                    if (e == null) {
                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "Email sent.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(((Activity)mListener).getApplicationContext(), "An error occured while sending the email.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });

                // The chooser is built and shown fresh on every tap, and nothing refers to it
                // afterwards.
                builder.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView playerName;
        public final TextView playerEvent;
        public final TextView amount;
        public final TextView status;
        public final View mView;
        /**
         * Reassigned on every bind, so callbacks that read it act on the transaction bound at the
         * time they run.
         */
        public TransactionListModel mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            playerName = itemView.findViewById(R.id.playerName);
            playerEvent = itemView.findViewById(R.id.playerEvent);
            amount = itemView.findViewById(R.id.amount);
            status = itemView.findViewById(R.id.status);
            mView = itemView;
        }
    }
}
