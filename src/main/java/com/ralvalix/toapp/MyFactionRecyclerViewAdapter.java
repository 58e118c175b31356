package com.ralvalix.toapp;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link FactionEntry} and makes a call to the
 * specified {@link FactionFragment.OnListFragmentInteractionListener}.
 */
public class MyFactionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An entry with a null army is a header. Every other entry is a faction.
     */
    private final List<FactionEntry> mValues;
    private final FactionFragment.OnListFragmentInteractionListener mListener;

    // To keep track of each of the factions, for background coloring options
    private List<FactionViewHolder> viewHolders = new ArrayList<FactionViewHolder>();

    // Defining item types
    public static final int TYPE_HEADER = 111;
    /**
     * Only distinctness matters. Any viewType other than TYPE_HEADER is inflated with the faction
     * item layout.
     */
    public static final int TYPE_ITEM = 222;


    public MyFactionRecyclerViewAdapter(List<FactionEntry> items, FactionFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // If we have a header
        if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_faction_header, parent, false);
            return new FactionViewHolder(header);
        }
        // If we have an item
        else {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_faction, parent, false);
            return new FactionViewHolder(item);
        }
    }

    // get the type of view for the faction entry (header or item)
    @Override
    public int getItemViewType(int position) {
        // if the item is a header, return TYPE_HEADER
        if (mValues.get(position).army == null) {
            // The same null-army test picks the header layout here and prepareHeader in
            // onBindViewHolder, so layout and binding stay paired.
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }


    /**
     * Binds a faction row. A click records the army and highlights this row as the only selected
     * one.
     */
    private void prepareFaction(final FactionViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(mValues.get(position).army.name);
        boolean selected = holder.mItem.army == FactionContent.selectedArmy;
        holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(selected ? R.color.darkgreen : R.color.white));
        holder.mContentView.setTypeface(Typeface.create(holder.mContentView.getTypeface(), selected ? Typeface.ITALIC : Typeface.NORMAL));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection lives in the static FactionContent.selectedArmy, not in the
                // adapter.
                FactionContent.selectedArmy = holder.mItem.army;

                //Set background and font color / style of this entry.
                for (int i = 0; i < viewHolders.size(); i++) {

                    // Set the background and the font of all other entries to the default.
                    if (viewHolders.get(i).mItem.army != null) {
                        // Every tracked faction holder is reset to white and normal style first.
                        // Headers are skipped by the null-army check.
                        viewHolders.get(i).mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                        viewHolders.get(i).mContentView.setTypeface(Typeface.create(viewHolders.get(i).mContentView.getTypeface(), Typeface.NORMAL));
                    }
                }

                // Set this entry's background and font to the selected color / style
                holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.darkgreen));
                // Applied after the reset loop, so this row ends up as the only dark green, italic
                // entry.
                holder.mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.ITALIC);
            }
        });
    }



    // Assigning children to a header, and allowing them to be hidden
    private void prepareHeader(final FactionViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.factionHeader);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a header clears any selected army.
                FactionContent.selectedArmy = null;

                // The listener is only checked for null. Opening and closing the header goes
                // through FactionContent.
                if (null != mListener) {
                    FactionContent.openCloseFactionHeader(holder.mItem);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each bind appends the holder, so the list can hold the same holder more than once. The
        // reset loop in prepareFaction just walks all of them.
        viewHolders.add((FactionViewHolder)holder);

        FactionEntry curEntry = mValues.get(position);

        // A null entry also falls through to the header branch.
        if (curEntry != null && curEntry.army != null) {
            prepareFaction(((FactionViewHolder) holder), position);
        } else {
            prepareHeader(((FactionViewHolder) holder), position);
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    public class FactionViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public FactionEntry mItem;

        public FactionViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.factionName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
