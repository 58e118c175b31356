/*
 * Lists Location entries by name for picking a location. A tap stores the chosen Location under
 * "location" in the creating activity's data map, passes its name to LocationContent.creationFrag,
 * and dismisses LocationContent.frag. The listener given to the constructor is cast to
 * EventCreationActivity on each tap, so it must be one.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Location} and makes a call to the
 * specified {@link LocationFragment.OnListFragmentInteractionListener}.
 */
public class MyLocationRecyclerViewAdapter extends RecyclerView.Adapter<MyLocationRecyclerViewAdapter.ViewHolder> {

    private final List<Location> mValues;
    private final LocationFragment.OnListFragmentInteractionListener mListener;

    public MyLocationRecyclerViewAdapter(List<Location> items, LocationFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_location, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.location.setText(mValues.get(position).name);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventCreationActivity) mListener).data.put("location", holder.mItem);
                // The creation screen gets only the name, while the full Location goes into the
                // map; the picker is dismissed after both.
                LocationContent.creationFrag.setLocation(holder.mItem.name);
                LocationContent.frag.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView location;
        /**
         * Reassigned on each bind, and the click handler reads it when tapped, so a recycled row
         * reports the location it currently shows.
         */
        public Location mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            location = (TextView) view.findViewById(R.id.location);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + location.getText() + "'";
        }
    }
}
