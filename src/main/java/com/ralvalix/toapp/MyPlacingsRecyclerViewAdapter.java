/*
 * Builds an event's standings list, where each entry is either a pod header (its placing is null)
 * or a player's placing row. getItemViewType, onCreateViewHolder and onBindViewHolder all branch
 * on that same null test, so each holder cast matches the layout it was inflated from. Placing
 * rows read shared static state in PlacingsContent (overall vs round view, pod view, current
 * event) at bind time, so a change to those flags shows only once rows are rebound. Tapping a row
 * hands its Placing to the listener. Tapping the list icon loads the player by id and opens the
 * army list as an HTML fragment or in PDFActivity.
 */
package com.ralvalix.toapp;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyPlacingsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder; any value
     * other than TYPE_POD_HEADER gets a placing row.
     */
    public static final int TYPE_ITEM = 222;
    public static final int TYPE_POD_HEADER = 333;


    public String eventId;
    /**
     * The caller's list is kept by reference; its order defines row positions, and an entry whose
     * placing is null marks a pod header.
     */
    private final List<PlacingEntry> mValues;
    /**
     * Row clicks check this for null; loadListForPlayer casts it to EventActivity to get a context
     * and a fragment manager, so it must be one.
     */
    private final PlacingsFragment.OnListFragmentInteractionListener mListener;


    public MyPlacingsRecyclerViewAdapter(List<PlacingEntry> items, PlacingsFragment.OnListFragmentInteractionListener listener, String eventID) {
        mValues = items;
        mListener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the header type gets the pod header layout; TYPE_ITEM and any other value fall
        // through to the placing row.
        if (viewType == TYPE_POD_HEADER) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_placings_pod_header, parent, false);
            return new PodHeaderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_placings, parent, false);
        return new PlacingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position1) {


        int position = position1;

        // Entries without a placing are pod headers
        if (mValues.get(position).placing == null) {
            // This cast holds because getItemViewType uses the same placing == null test, so this
            // holder was built from the header layout.
            PodHeaderViewHolder podHeaderViewHolder = (PodHeaderViewHolder) holder;
            preparePodHeader(podHeaderViewHolder, position);
        } else {
            PlacingViewHolder placingViewHolder = (PlacingViewHolder) holder;
            preparePlacing(placingViewHolder, position);
        }
    }


    /**
     * Sets the pod title only when one is present; a header holder has no other views to fill.
     */
    private void preparePodHeader(PodHeaderViewHolder holder, int position) {

        if (mValues.get(position).podName != null) {
            holder.podName.setText(mValues.get(position).podName);
        }
    }


    private void preparePlacing(final PlacingViewHolder holder, int position) {


        holder.mItem = mValues.get(position).placing;

        // Shows the overall or the per-round placing, cut to a whole number by intValue; e.g. 4.0
        // shows "4" and 2.7 shows "2".
        if (PlacingsContent.viewingOverall) {
            holder.mIdView.setText(String.valueOf(new Double(holder.mItem.overallPlacing).intValue()));
        } else {
            holder.mIdView.setText(String.valueOf(new Double(holder.mItem.placing).intValue()));
        }

        // Rows are recycled, so each branch sets every detail view's visibility explicitly; a row
        // last used for "No results found." becomes fully visible again here.
        if (holder.mItem.player != null) {

            holder.faction.setVisibility(View.VISIBLE);

            holder.placingLabel1.setVisibility(View.VISIBLE);
            holder.placingLabel2.setVisibility(View.VISIBLE);
            holder.placingLabel3.setVisibility(View.VISIBLE);

            holder.placingScore1.setVisibility(View.VISIBLE);
            holder.placingScore2.setVisibility(View.VISIBLE);
            holder.placingScore3.setVisibility(View.VISIBLE);



            holder.mContentView.setText(holder.mItem.player.name);
            holder.faction.setText(holder.mItem.player.armyName + " - " + holder.mItem.player.teamName);
            // ITC points appear only when the current event's ITCEvent flag is 1; INVISIBLE keeps
            // their space in the layout.
            if (PlacingsContent.currentEvent.ITCEvent == 1) {
                holder.ITCPoints.setVisibility(View.VISIBLE);
                holder.ITCPoints.setText(String.valueOf(holder.mItem.itcPoints));
            } else {
                holder.ITCPoints.setVisibility(View.INVISIBLE);
            }
            // A null games list leaves the record blank, while an empty list shows a message
            // instead.
            String games = "";
            if (holder.mItem.games != null) {

                if (holder.mItem.games.size() == 0) {
                    games = "No scores found.";
                } else {

                    // In pod view, the record starts at the pod round
                    int podRound = 0;
                    if (PlacingsContent.viewingPods) {
                        // Subtracting 1 turns the pod round into a 0-based start index; a pod
                        // round of 0 or less keeps the full record.
                        if (PlacingsContent.currentEvent.podRound > 0)
                            podRound = PlacingsContent.currentEvent.podRound - 1;
                    }

                    // gameResult 2, 1 and 0 append W, D and L, and any other value adds nothing.
                    // E.g. results [2, 0, 2, 1] with pod round 3 start at index 2 and give "WD",
                    // and outside pod view they give "WLWD". A start index past the end gives an
                    // empty record.
                    for (int i = podRound; i < holder.mItem.games.size(); i++) {
                        if (holder.mItem.games.get(i).gameResult == 2) {
                            games += "W";
                        } else if (holder.mItem.games.get(i).gameResult == 1) {
                            games += "D";
                        } else if (holder.mItem.games.get(i).gameResult == 0) {
                            games += "L";
                        }
                    }
                }
            }
            holder.placingLabel3.setText("RECORD");
            holder.placingScore3.setText(games);


            // Values and captions come from the same mode as the placing number above, so each
            // score matches its label; Double.toString prints e.g. 12.0 as "12.0".
            if (PlacingsContent.viewingOverall) {
                holder.placingScore1.setText(Double.toString(holder.mItem.overallPrimaryValue));
                holder.placingScore2.setText(Double.toString(holder.mItem.overallSecondaryValue));

                holder.placingLabel1.setText(holder.mItem.overallPrimaryString);
                holder.placingLabel2.setText(holder.mItem.overallSecondaryString);

            } else {
                holder.placingScore1.setText(Double.toString(holder.mItem.primaryValue));
                holder.placingScore2.setText(Double.toString(holder.mItem.secondaryValue));

                holder.placingLabel1.setText(holder.mItem.primaryString);
                holder.placingLabel2.setText(holder.mItem.secondaryString);

            }


            // The icon encodes list state: green when armyList is non-empty and listStatus equals
            // "passed" in any case, yellow when armyList is non-empty otherwise, and red when
            // armyList is null or empty.
            if (holder.mItem.player.armyList != null && !holder.mItem.player.armyList.equals("")) {
                if(holder.mItem.player.listStatus != null && holder.mItem.player.listStatus.toLowerCase().equals("passed")) {
                    holder.listButton.setBackgroundResource(R.drawable.ic_assignment_green_24dp);
                } else{
                    holder.listButton.setBackgroundResource(R.drawable.ic_assignment_yellow_24dp);
                }
            } else {
                holder.listButton.setBackgroundResource(R.drawable.ic_assignment_red_24dp);

            }
        } else {
            // A placing without a player hides every detail view and shows the red icon; both
            // click handlers below check player, so taps on such a row do nothing.
            holder.mContentView.setText("No results found.");

            holder.faction.setVisibility(View.INVISIBLE);
            holder.placingLabel1.setVisibility(View.INVISIBLE);
            holder.placingLabel2.setVisibility(View.INVISIBLE);
            holder.placingLabel3.setVisibility(View.INVISIBLE);

            holder.placingScore1.setVisibility(View.INVISIBLE);
            holder.placingScore2.setVisibility(View.INVISIBLE);
            holder.placingScore3.setVisibility(View.INVISIBLE);
            holder.ITCPoints.setVisibility(View.INVISIBLE);
            holder.listButton.setBackgroundResource(R.drawable.ic_assignment_red_24dp);


        }

        // Listeners are replaced on every bind and read holder.mItem only when tapped, so they act
        // on whatever entry the holder holds at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with a player opens that player's profile (EventActivity)
                if(holder.mItem.player != null && mListener != null) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.mItem.player != null) {
                    // Passes playerId rather than the embedded player, so the list content comes
                    // from a fresh load.
                    loadListForPlayer(holder.mItem.playerId);
                }
            }
        });

    }

    /**
     * Loads the player by id and, in the callback, picks the first list form available:
     * armyListHtml in an HtmlListFragment, then armyList through PDFActivity, then a toast saying
     * no list exists. A null player gives a load-error toast. Every branch casts the listener to
     * EventActivity for its context.
     */
    public void loadListForPlayer(final String objectId) {
        Player.loadPlayerForObjectId(objectId, new BCPPlayerCallback<Player>() {

            @Override
            public void done(final Player player, Exception e) {
                if (player != null) {

                    if (player.armyListHtml != null && !player.armyListHtml.equals("")) {

                        HtmlListFragment fragment = null;
                        try {
                            fragment = HtmlListFragment.newInstance(player.armyListHtml);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        try {
                            androidx.fragment.app.FragmentManager fragmentManager = ((EventActivity) mListener).getSupportFragmentManager();
                            // Replaces the content container and adds the change to the back
                            // stack, so Back returns to the standings.
                            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                        } catch (Exception exception) {
                            Toast.makeText(((EventActivity) (mListener)), exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else if(player.armyList != null && !player.armyList.equals("")) {
                        // Posted as a sticky event because PDFActivity does not exist yet when
                        // this is sent, and a sticky event stays available to a subscriber that
                        // registers later.
                        EventBus.getDefault().postSticky(player.armyList);
                        try {
                            Intent myIntent = new Intent((EventActivity) mListener, PDFActivity.class);
                            ((EventActivity) (mListener)).startActivity(myIntent);
                        } catch (Exception exception) {
                            Toast.makeText(((EventActivity) (mListener)), exception.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(((EventActivity) (mListener)), "No army list found for " + player.getFullName() + ".", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(((EventActivity) (mListener)), "An error occured while loading this player's information.", Toast.LENGTH_LONG).show();

                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same null test as onBindViewHolder; the two must stay in step or the holder
        // casts there fail.
        if (mValues.get(position).placing == null) {
            return TYPE_POD_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Holds the views of one placing row; mItem is the Placing bound last, and the click listeners
     * read it.
     */
    public class PlacingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final ImageView listButton;


        public final TextView placingLabel1;
        public final TextView placingLabel2;
        public final TextView placingLabel3;

        public final TextView placingScore1;
        public final TextView placingScore2;
        public final TextView placingScore3;

        public final TextView faction;
        public final TextView ITCPoints;
        public final TextView podNum;

        public Placing mItem;

        public PlacingViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
            listButton = (ImageView) view.findViewById(R.id.rosterArmyList);

            placingLabel1 = (TextView) view.findViewById(R.id.placingLabel1);
            placingLabel2 = (TextView) view.findViewById(R.id.placingLabel2);
            placingLabel3 = (TextView) view.findViewById(R.id.placingLabel3);

            placingScore1 = (TextView) view.findViewById(R.id.placingScore1);
            placingScore2 = (TextView) view.findViewById(R.id.placingScore2);
            placingScore3 = (TextView) view.findViewById(R.id.placingScore3);

            faction = (TextView) view.findViewById(R.id.playerArmy);
            ITCPoints = (TextView) view.findViewById(R.id.placingsITCPoints);
            podNum = (TextView) view.findViewById(R.id.placingsPODnum);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Holds the single title view of a pod header row.
     */
    public class PodHeaderViewHolder extends RecyclerView.ViewHolder {


        public final TextView podName;


        public PodHeaderViewHolder(View view) {
            super(view);
            podName = (TextView) view.findViewById(R.id.podName);
        }
    }


}
