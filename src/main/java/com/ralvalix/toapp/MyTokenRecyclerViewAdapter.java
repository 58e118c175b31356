/*
 * Shows a mixed list of TokenItem rows: league headers, tokens and "new" entries. The row kind
 * comes from which field is set, with league checked before token. getItemViewType and
 * onBindViewHolder use the same order, so each cast in onBindViewHolder matches the holder that
 * onCreateViewHolder built. Tapping a "new" entry, or a token that has no event, writes the
 * selection into the static TokenContent fields before calling the listener.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TokenItem} and makes a call to the
 * specified {@link TokenFragment.OnListFragmentInteractionListener}.
 */
public class MyTokenRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These constants only need to differ from one another. RecyclerView uses them to pick a
     * layout and to reuse a holder only for the same kind of row.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_ITEM = 222;
    public static final int TYPE_NEW = 333;

    private final List<TokenItem> mValues;
    private final TokenFragment.OnListFragmentInteractionListener mListener;

    public MyTokenRecyclerViewAdapter(List<TokenItem> items, TokenFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh;

        // Any view type that is neither header nor item gets the "new" layout.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_token_header, parent, false);

            vh = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_token, parent, false);

            vh = new TokenViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_token_new, parent, false);

            vh = new NewViewHolder(view);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // If the item's fields changed after getItemViewType ran, the casts below could get the
        // wrong holder type and throw ClassCastException.
        TokenItem item = mValues.get(position);

        if (item.league != null) {
            prepareHeader((HeaderViewHolder) holder, position);
        } else if (item.token != null) {
            prepareToken((TokenViewHolder) holder, position);
        } else {
            prepareNew((NewViewHolder) holder, position);
        }
    }

    public void prepareNew(final NewViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Selecting a "new" entry sets the league and game system and clears any selected token,
        // so the listener sees no token selection.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TokenContent.selectedLeague = holder.mItem.leagueId;
                TokenContent.selectedGameSystem = holder.mItem.gameSystemId;
                TokenContent.selectedToken = null;
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    public void prepareToken(final TokenViewHolder holder, int position) {

        holder.mItem = mValues.get(position);

        holder.tokenCode.setText(holder.mItem.token.tokenCode);
        holder.tokenStatus.setText(holder.mItem.token.status);

        // Only the exact status "active" turns green. Every other status sets the background to
        // transparent, so a recycled row never keeps a green background from an earlier token.
        if ("active".equals(holder.mItem.token.status)) {
            holder.tokenStatus.setBackgroundColor(android.graphics.Color.GREEN);
        } else {
            holder.tokenStatus.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        holder.tokenIssueDate.setText(holder.mItem.token.createdAt.toString());

        // A token with no event name, or an empty one, is selectable and hides the event label
        // with GONE.
        if (holder.mItem.token.eventName == null || holder.mItem.token.eventName.equals("")) {
            holder.tokenEvent.setVisibility(View.GONE);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting a token sets the game system from the token's own game system code
                    // and clears the league, the reverse of a "new" entry.
                    TokenContent.selectedToken = holder.mItem.token;
                    TokenContent.selectedGameSystem = holder.mItem.token.gameSystem.code;
                    TokenContent.selectedLeague = null;
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            });

        } else {
            holder.tokenEvent.setVisibility(View.VISIBLE);
            holder.tokenEvent.setText(holder.mItem.token.eventName);
            // Clearing the listener stops a recycled row from keeping a click handler set for a
            // different, unassigned token.
            holder.mView.setOnClickListener(null);
        }
    }

    public void prepareHeader(HeaderViewHolder holder, int position) {

        holder.mItem = mValues.get(position);

        holder.leagueName.setText(holder.mItem.league.name);

        // The game system name is looked up by the league's gameSystem key in the static map. The
        // label is hidden when the map is null or the key is absent.
        if (BCPGameSystem.ALL_GAME_SYSTEMS != null && BCPGameSystem.ALL_GAME_SYSTEMS.get(holder.mItem.league.gameSystem) != null) {
            holder.gameSystemName.setVisibility(View.VISIBLE);
            holder.gameSystemName.setText(BCPGameSystem.ALL_GAME_SYSTEMS.get(holder.mItem.league.gameSystem).name);
        } else {
            holder.gameSystemName.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An item with neither a league nor a token falls through as TYPE_NEW.
        int result = TYPE_NEW;

            if (mValues.get(position).league != null) {
                result = TYPE_HEADER;
            } else if (mValues.get(position).token != null){
                result = TYPE_ITEM;
            }
            return result;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class TokenViewHolder extends RecyclerView.ViewHolder {
        public final TextView tokenCode;
        public final TextView tokenStatus;
        public final TextView tokenIssueDate;
        public final TextView tokenEvent;
        public final View mView;
        public TokenItem mItem;

        public TokenViewHolder(View itemView) {
            super(itemView);
            tokenCode = itemView.findViewById(R.id.tokenCode);
            tokenStatus = itemView.findViewById(R.id.tokenStatus);
            tokenIssueDate = itemView.findViewById(R.id.tokenDate);
            tokenEvent = itemView.findViewById(R.id.tokenEvent);
            mView = itemView;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView leagueName;
        public final TextView gameSystemName;
        public final View mView;
        /**
         * Reassigned on every bind. Header rows set no click listener.
         */
        public TokenItem mItem;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            leagueName = itemView.findViewById(R.id.leagueName);
            gameSystemName = itemView.findViewById(R.id.gameSystemName);
            mView = itemView;
        }
    }

    /**
     * Has no child views of its own. Binding only stores the item and attaches the click handler.
     */
    public class NewViewHolder extends RecyclerView.ViewHolder {
        public TokenItem mItem;
        public final View mView;

        public NewViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
        }
    }
}
