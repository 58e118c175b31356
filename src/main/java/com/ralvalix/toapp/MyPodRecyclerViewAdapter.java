/*
 * Lists FullEvent entries, showing each event's name and image and passing a tap to the listener
 * when the event's eventId is non-empty. The ImageLoader is created in onCreateViewHolder, which
 * RecyclerView calls before it binds any new holder, and onBindViewHolder uses it to load photoUrl
 * into the row's image view.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link FullEvent} and makes a call to the
 * specified {@link PodFragment.OnListFragmentInteractionListener}.
 */
public class MyPodRecyclerViewAdapter extends RecyclerView.Adapter<MyPodRecyclerViewAdapter.ViewHolder> {

    private final List<FullEvent> mValues;
    private final PodFragment.OnListFragmentInteractionListener mListener;
    private ImageLoader imageLoader;

    public MyPodRecyclerViewAdapter(List<FullEvent> items, PodFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_pod, parent, false);
        // Created again for each new holder; binding always follows at least one creation, so the
        // field is set before onBindViewHolder uses it.
        imageLoader = new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

            // Any exception while binding, such as from a null entry or a null eventId, leaves the
            // row showing an error message instead of ending the bind with an exception.
            try {
            holder.mItem = mValues.get(position);
                holder.mContentView.setText(mValues.get(position).eventName);

                // Non-sponsored rows clear the image with resource 0; sponsored ones get the flag
                // drawable, both set before DisplayImage runs on the same view.
                if(!mValues.get(position).sponsored){
                    holder.mImageView.setImageResource(0);
                }
                else{
                    holder.mImageView.setImageResource(R.drawable.sponsored_flag);
                }

                imageLoader.DisplayImage(mValues.get(position).photoUrl, holder.mImageView);

                // Only events with a non-empty eventId get a click listener; a null eventId throws
                // here and goes to the catch.
                if (!mValues.get(position).eventId.equals("")) {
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
            } catch (Exception e) {
                holder.mContentView.setText("Error: Event not found.");
            }


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView mContentView;
        public final ImageView mImageView;
        public FullEvent mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mContentView = (TextView) view.findViewById(R.id.content);
            mImageView = (ImageView) view.findViewById(R.id.eventImage);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
