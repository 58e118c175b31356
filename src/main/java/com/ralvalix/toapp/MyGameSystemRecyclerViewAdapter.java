/*
 * Shows a flat list of GameSystemEntry rows. An entry whose gameSystem is null is a header; any
 * other entry is a selectable game system. getItemViewType picks the layout by that null check,
 * and onBindViewHolder sends each row to prepareHeader or prepareFaction. The selection lives in
 * the static GameSystemContent.selectedGameSystem. Tapping a system sets it and restyles the
 * holders recorded in viewHolders. Tapping a header clears it and, when a listener exists, asks
 * GameSystemContent to open or close that header's group.
 */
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
 * {@link RecyclerView.Adapter} that can display a {@link GameSystemEntry} and makes a call to the
 * specified {@link GameSystemFragment.OnListFragmentInteractionListener}.
 */
public class MyGameSystemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries with a null gameSystem are headers; the others carry the system that is shown and
     * can be selected.
     */
    private final List<GameSystemEntry> mValues;
    private final GameSystemFragment.OnListFragmentInteractionListener mListener;


    /**
     * A holder is appended on each bind, so one bound several times appears several times; the
     * click handler restyles every entry in it.
     */
    private List<GameSystemViewHolder> viewHolders = new ArrayList<GameSystemViewHolder>();

    // Defining item types
    public static final int TYPE_HEADER = 111;
    /**
     * Any view type other than TYPE_HEADER gets the item layout in onCreateViewHolder.
     */
    public static final int TYPE_ITEM = 222;


    public MyGameSystemRecyclerViewAdapter(List<GameSystemEntry> items, GameSystemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // If we have a header
        if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_gamesystem_header, parent, false);
            return new GameSystemViewHolder(header);
        }
        // If we have an item
        else {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_gamesystem, parent, false);
            return new GameSystemViewHolder(item);
        }
    }

    /**
     * Example: entries [header, system, system] give view types 111, 222, 222.
     */
    @Override
    public int getItemViewType(int position) {
        // if the item is a header, return TYPE_HEADER
        if (mValues.get(position).gameSystem == null) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }


    /**
     * Binds a selectable row. Selection compares object identity with ==, so a distinct GameSystem
     * object that holds equal data is shown unselected.
     */
    private void prepareFaction(final GameSystemViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(mValues.get(position).gameSystem.name);

        // A recycled holder may still carry another row's highlight, so restyle it on every bind.
        boolean selected = holder.mItem.gameSystem == GameSystemContent.selectedGameSystem;
        // A recycled holder may carry another row's highlight, so both the selected and the
        // unselected style are set explicitly.
        holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(selected ? R.color.darkgreen : R.color.white));
        holder.mContentView.setTypeface(Typeface.create(holder.mContentView.getTypeface(), selected ? Typeface.ITALIC : Typeface.NORMAL));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before restyling so rows bound later read the new selection.
                GameSystemContent.selectedGameSystem = holder.mItem.gameSystem;

                //Set background and font color / style of this entry.
                for (int i = 0; i < viewHolders.size(); i++) {

                    // Set the background and the font of all other entries to the default.
                    if (viewHolders.get(i).mItem.gameSystem != null) {
                        // Header holders are skipped. Every game-system holder is reset to a white
                        // background and normal text before the tapped one is highlighted.
                        viewHolders.get(i).mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                        viewHolders.get(i).mContentView.setTypeface(Typeface.create(viewHolders.get(i).mContentView.getTypeface(), Typeface.NORMAL));
                    }
                }

                // Set this entry's background and font to the selected color / style
                holder.mContentView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.darkgreen));
                holder.mContentView.setTypeface(holder.mContentView.getTypeface(), Typeface.ITALIC);
            }
        });
    }



    // Assigning children to a header, and allowing them to be hidden
    private void prepareHeader(final GameSystemViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // Header text comes from the entry's header field rather than from a game system.
        holder.mContentView.setText(holder.mItem.header);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the stored selection is cleared; rows already drawn keep their highlight
                // until they are rebound.
                GameSystemContent.selectedGameSystem = null;

                // mListener only decides whether openCloseGameSystemHeader is called; the listener
                // itself is never invoked here.
                if (null != mListener) {
                    GameSystemContent.openCloseGameSystemHeader(holder.mItem);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        viewHolders.add((GameSystemViewHolder)holder);

        GameSystemEntry curEntry = mValues.get(position);

        // Rows with a game system get the selectable binding; all others get the header binding.
        if (curEntry != null && curEntry.gameSystem != null) {
            prepareFaction(((GameSystemViewHolder) holder), position);
        } else {
            prepareHeader(((GameSystemViewHolder) holder), position);
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    /**
     * One holder type serves both layouts, so each layout must contain a gamesystemName TextView.
     */
    public class GameSystemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public GameSystemEntry mItem;

        public GameSystemViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.gamesystemName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
