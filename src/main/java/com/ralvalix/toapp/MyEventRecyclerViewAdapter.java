/*
 * Binds a list of EventItem rows into fragment_event views and lets the user delete an event after
 * confirming. onCreateViewHolder inflates a row and builds a new imageLoader from the parent's
 * context. onBindViewHolder then fills the holder's text, image and visibility from mValues, and
 * makes a row clickable only when it has an event id. deleteItem shows a Yes/No dialog on
 * TOEventContent.frag's activity. Yes loads the full event, deletes it, and on success removes
 * that EventItem from mValues and notifies the RecyclerView. No, or a failed step, reloads events
 * through TOEventContent.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link EventItem} and makes a call to the
 * specified {@link EventFragment.OnListFragmentInteractionListener}.
 */
public class MyEventRecyclerViewAdapter extends RecyclerView.Adapter<MyEventRecyclerViewAdapter.ViewHolder> {

    /**
     * Assigned by reference from the constructor, so deleteItem's removals change the caller's
     * list and getItemCount at once.
     */
    private final List<EventItem> mValues;
    /**
     * Receives the tapped row's EventItem; when null, taps on rows do nothing.
     */
    private final EventFragment.OnListFragmentInteractionListener mListener;
    /**
     * Null until the first onCreateViewHolder call; a holder is always created before it is bound,
     * so binds find a loader here.
     */
    private ImageLoader imageLoader;

    public MyEventRecyclerViewAdapter(List<EventItem> items, EventFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_event, parent, false);

        // Each new holder replaces the loader with one for this parent's context, and every later
        // bind uses the most recent one.
        imageLoader=new ImageLoader(parent.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Any exception while binding falls to the catch, which shows an error row instead of
        // crashing the list. For example, a null eventLocation or eventId makes equals throw.
        try {
            holder.mItem = mValues.get(position);
            holder.mContentView.setText(mValues.get(position).eventName);
            holder.mLocationView.setText(mValues.get(position).eventLocation);

            // Clears the image for non-sponsored rows so a recycled holder does not keep a
            // previous row's flag.
            if (!mValues.get(position).sponsored) {
                holder.mImageView.setImageResource(0);
            }
            else {
                holder.mImageView.setImageResource(R.drawable.sponsored_flag);
            }

            // INVISIBLE keeps the view's space in the row, unlike GONE.
            if (mValues.get(position).eventLocation.equals(""))
                holder.mLocationView.setVisibility(View.INVISIBLE);
            else
                holder.mLocationView.setVisibility(View.VISIBLE);


            imageLoader.DisplayImage(mValues.get(position).imageLocation, holder.mImageView);

            holder.mDate.setText(mValues.get(position).date);
            // Written as "".equals(...) so a null date counts as non-empty and stays visible
            // instead of throwing.
            if ("".equals(mValues.get(position).date))
                holder.mDate.setVisibility(View.INVISIBLE);
            else
                holder.mDate.setVisibility(View.VISIBLE);

            holder.mGameType.setText(mValues.get(position).gameSystem);
            if ("".equals(mValues.get(position).gameSystem))
                holder.mGameType.setVisibility(View.INVISIBLE);
            else
                holder.mGameType.setVisibility(View.VISIBLE);


            if (!mValues.get(position).eventId.equals("")) {
                // The listener reads holder.mItem at tap time, so it reports whichever item the
                // holder is bound to then.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.mItem);
                        }
                    }
                });
            }
            else {
                // Rows with an empty event id lose any listener left from an earlier binding of
                // this recycled holder, and stop taking clicks.
                holder.mView.setOnClickListener(null);
                holder.mView.setClickable(false);
            }
        }
        catch (Exception ex) {
            // Only the name and location are changed; the other views keep whatever was set before
            // the failure.
            holder.mContentView.setText("Error: Event not found.");
            holder.mLocationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * position is looked up in mValues only after the user taps Yes, so it must still point at the
     * same item then.
     */
    public void deleteItem(final int position) {
        //create a dialog to contain the delete items
        CharSequence[] items = {"Yes","No"};

        //create a alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(TOEventContent.frag.getActivity());
        builder.setTitle("Delete this Event?");
        // The choices appear as list entries; index 0 is Yes and 1 is No, in the order of the
        // items array.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case 0: //yes
                        // The item reference is kept so its current index can be found again after
                        // the asynchronous delete, even if the list has shifted meanwhile.
                        final EventItem item = mValues.get(position);
                        FullEvent.loadEventWithEventId(mValues.get(position).eventId, new BCPFullEventCallback<FullEvent>() {
                            @Override
                            public void done(FullEvent event, Exception e) {
                                // The delete runs only when the full event loaded; otherwise the
                                // events are reloaded and nothing is removed here.
                                if (e == null) {
                                    TOEventContent.startLoadingDialog("Deleting","Deleting your event...");
                                    AmazonUtil.deleteEvent(event, TOEventContent.frag.getActivity(), new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String object, Exception e) {
                                            // Hidden first so the loading dialog goes away on both
                                            // outcomes.
                                            TOEventContent.hideLoadingDialog();
                                            if (e != null) {
                                                Toast.makeText(TOEventContent.frag.getActivity(), "Could not delete your event.", Toast.LENGTH_LONG).show();
                                                TOEventContent.loadEvents();
                                                return;
                                            }
                                            // update this to no longer be in the list of items.
                                            int index = mValues.indexOf(item);
                                            // indexOf gives -1 when the item is no longer in the
                                            // list, and then nothing is removed or notified.
                                            if (index >= 0) {
                                                mValues.remove(index);
                                                // Notifies just that row; rows after it shift down
                                                // by one index.
                                                notifyItemRemoved(index);
                                            }
                                        }
                                    });
                                } else {
                                    TOEventContent.loadEvents();
                                }
                            }
                        });
                        break;

                    case 1: //no
                        //refresh the list if anything has changed
                        TOEventContent.loadEvents();
                        break;
                }
            }
        });

        //show the dialog
        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final TextView mLocationView;
        public final ImageView mImageView;
        public final TextView mGameType;
        public final TextView mDate;
        public EventItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.txtEventName);
            mLocationView = (TextView) view.findViewById(R.id.location);
            mImageView = (ImageView) view.findViewById(R.id.eventImage);
            mGameType= (TextView)   view.findViewById(R.id.gameSystem);
            mDate= (TextView)  view.findViewById(R.id.eventDate);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
