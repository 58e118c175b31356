/*
 * Lists EventItem rows, with name, location, image, date and game system, so an event can be tied
 * to a league token. Binding hides empty fields and gives a click handler only to rows with an
 * event id. The handler is chosen by TokenContent.selectedToken at bind time. With no selected
 * token, a tap creates a new token for TokenContent.selectedLeague and that event; with one, a tap
 * associates the selected token with the event. Either way the callback reloads leagues and tokens
 * and dismisses LeagueEventContent.frag, whether or not the call failed.
 */
package com.ralvalix.toapp;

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
 * specified {@link LeagueEventFragment.OnListFragmentInteractionListener}.
 */
public class MyLeagueEventRecyclerViewAdapter extends RecyclerView.Adapter<MyLeagueEventRecyclerViewAdapter.ViewHolder> {

    private final List<EventItem> mValues;
    private final LeagueEventFragment.OnListFragmentInteractionListener mListener;
    /**
     * Replaced in each onCreateViewHolder call; binds use the most recent one.
     */
    private ImageLoader imageLoader;


    public MyLeagueEventRecyclerViewAdapter(List<EventItem> items, LeagueEventFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_league_event, parent, false);

        imageLoader=new ImageLoader(parent.getContext());

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try{
            holder.mItem = mValues.get(position);
            holder.mContentView.setText(mValues.get(position).eventName);
            holder.mLocationView.setText(mValues.get(position).eventLocation);
            // Cleared so a recycled holder does not keep the previous row's image.
            holder.mImageView.setImageResource(0);

            // equals on a null eventLocation throws and sends the row to the catch. The date and
            // game system checks below use "".equals, so a null there just counts as non-empty.
            holder.mLocationView.setVisibility(mValues.get(position).eventLocation.equals("") ? View.INVISIBLE : View.VISIBLE);


            imageLoader.DisplayImage(mValues.get(position).imageLocation, holder.mImageView);

            holder.mDate.setText(mValues.get(position).date);
            holder.mDate.setVisibility("".equals(mValues.get(position).date) ? View.INVISIBLE : View.VISIBLE);

            holder.mGameType.setText(mValues.get(position).gameSystem);
            holder.mGameType.setVisibility("".equals(mValues.get(position).gameSystem) ? View.INVISIBLE : View.VISIBLE);


            // Cleared first so rows with an empty event id never keep an earlier row's handler.
            holder.mView.setOnClickListener(null);
            if (!mValues.get(position).eventId.equals("")) {
                // Which action a tap performs is fixed at bind time; if selectedToken changes
                // later, rows keep the old action until they are rebound.
                if (TokenContent.selectedToken == null) {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedLeague and holder.mItem.eventId are read when tapped, not
                            // when bound.
                            BCPLeagueToken.createNewTokenWithLeagueId(TokenContent.selectedLeague, holder.mItem.eventId, new BCPStringCallback<String>() {
                                @Override
                                public void done(String object, Exception e) {
                                    // The toast uses the tapped view's context; the reload and
                                    // dismiss below follow on success and failure alike.
                                    if (e != null)
                                        Toast.makeText(v.getContext(), "Could not create token.", Toast.LENGTH_SHORT).show();
                                    TokenContent.loadLeaguesAndTokens();
                                    LeagueEventContent.frag.dismiss();
                                }
                            });
                        }
                    });
                } else {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedToken is read again at tap time; this branch was bound only
                            // because it was non-null at bind time.
                            TokenContent.selectedToken.associateWithEventId(holder.mItem.eventId, new BCPBoolCallback<Boolean>() {
                                @Override
                                public void done(Boolean object, Exception e) {
                                    // As above, the result is always followed by a reload and a
                                    // dismiss.
                                    if (e != null)
                                        Toast.makeText(v.getContext(), "Could not link token.", Toast.LENGTH_SHORT).show();
                                    TokenContent.loadLeaguesAndTokens();
                                    LeagueEventContent.frag.dismiss();
                                }
                            });
                        }
                    });
                }
            }

        }
        catch (Exception ex) {
            // Shows an error name and hides the location; the other views keep whatever was set
            // before the failure.
            holder.mContentView.setText("Error: Event not found.");
            holder.mLocationView.setVisibility(View.INVISIBLE);
        }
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
            // This layout's name view has the id content.
            mContentView = (TextView) view.findViewById(R.id.content);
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
