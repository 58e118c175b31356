/*
 * Lists BCPLeagueToken entries by league name and lets the user submit LeagueSubmitContent.event
 * to rankings with a tapped token. A tap checks the token's status: only "active" opens a Yes/No
 * confirmation, and any other value, null included, shows a toast. Yes starts the submit dialog
 * and calls submitToRankingsWithToken. Its callback hides the dialog and toasts either the error
 * message or a success text. The listener is cast to EventActivity for the dialog and toast
 * contexts, so it must be one.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyLeagueSubmitRecyclerViewAdapter extends RecyclerView.Adapter<MyLeagueSubmitRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference and only read here.
     */
    private final List<BCPLeagueToken> mValues;
    /**
     * Also used as the activity: it is cast to EventActivity for the dialog builder and toast
     * contexts, so a listener of any other class makes a tap throw ClassCastException.
     */
    private final LeagueSubmitFragment.OnListFragmentInteractionListener mListener;

    public MyLeagueSubmitRecyclerViewAdapter(List<BCPLeagueToken> items, LeagueSubmitFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_leaguesubmit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tokenLeague.setText(holder.mItem.leagueName);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the token is active, set up a dialog to ask if they want to submit to this token.
                if("active".equals(holder.mItem.status)) {
                    // The dialog is built on the activity, since a dialog needs an activity
                    // context; the toasts use the application context instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder((EventActivity) mListener);
                    builder.setTitle("Submit");
                    builder.setMessage("Submit to " + holder.mItem.leagueName + "?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no event set, Yes just closes the confirmation and submits
                            // nothing.
                            if (LeagueSubmitContent.event != null) {
                                LeagueSubmitContent.startSubmitDialog();
                                // holder.mItem is read when Yes is tapped, so the submitted token
                                // is the one bound to the row at that moment.
                                LeagueSubmitContent.event.submitToRankingsWithToken(holder.mItem, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String object, Exception e) {
                                        // Hidden first so the loading dialog goes away whatever
                                        // the outcome.
                                        LeagueSubmitContent.hideLoadingDialog();

                                        Context context = ((EventActivity)mListener).getApplicationContext();
                                        if (e != null) {
                                            // The error toast shows the exception's own message
                                            // text.
                                            Toast warning = Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT);
                                            warning.show();
                                        } else {
                                            Toast warning = Toast.makeText(context, "Token submitted successfully.", Toast.LENGTH_SHORT);
                                            warning.show();
                                        }
                                    }
                                });
                            }
                            // Closes the confirmation right after starting the submit; the result
                            // arrives later in the callback.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog decider = builder.create();
                    decider.show();
                } else {
                    // The status test uses "active".equals, so a null status ends here rather than
                    // throwing.
                    Context context = ((EventActivity)mListener).getApplicationContext();
                    Toast warning = Toast.makeText(context, "Your token must be active to submit.", Toast.LENGTH_SHORT);
                    warning.show();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tokenLeague;
        public final View mView;
        public BCPLeagueToken mItem;

        public ViewHolder(View view) {
            super(view);
            tokenLeague = view.findViewById(R.id.tokenLeague);
            mView = view;
        }
    }
}
