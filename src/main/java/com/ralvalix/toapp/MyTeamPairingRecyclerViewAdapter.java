/*
 * Backs a pairings list whose first rows are header views, kept in their own list, and whose
 * remaining rows are pairing models. Adapter positions below the header count map to headers, and
 * the rest map to mValues shifted by that count. Binding a header wires its round navigation,
 * search, cancel and refresh controls to static calls on TeamPairingsContent, then shows the round
 * timer through updateTimer. Timer state sits in two static CountDownTimer fields shared by every
 * adapter instance, while timerText is taken from the bound header, so updateTimer needs a header
 * bound first.
 */
package com.ralvalix.toapp;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPPairingListModel} and makes a call to the
 * specified {@link TeamPairingFragment.OnListFragmentInteractionListener}.
 */
public class MyTeamPairingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Pairing models shown after the headers; the constructor keeps the caller's list itself, so
     * later changes to it appear after a notify call.
     */
    private final List<BCPPairingListModel> mValues;
    /**
     * Receives row taps, and is also cast to EventList as the context for the next-round toasts,
     * so it must be an EventList when those toasts show.
     */
    private final TeamPairingFragment.OnListFragmentInteractionListener mListener;
    /**
     * Header views in display order; a header's index in this list equals its adapter position.
     */
    private final List<View> headers = new ArrayList<>();
    /**
     * Static, so one running round countdown is shared by all adapter instances; updateTimer
     * cancels it before starting another.
     */
    private static CountDownTimer countdown;
    /**
     * Static countdown until the round starts; its onFinish starts the round countdown.
     */
    private static CountDownTimer countdowntoStart;
    /**
     * Replaced each time a header binds, and every timer callback writes to whichever view it
     * holds.
     */
    private TextView timerText;
    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_ITEM = 222;
    public MyTeamPairingRecyclerViewAdapter(List<BCPPairingListModel> items, TeamPairingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Header rows get an empty FrameLayout instead of the header itself, because the same header
     * View must be moved into whichever holder binds that position.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
        {
            // wrap the header in a container so the header view can be swapped in on bind
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new HeaderViewHolder(frameLayout);
        }

        // Item rows inflate the pairing layout without attaching it, since RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_teampairing, parent, false);
        // inflate your layout and pass it to view holder
        return new NormalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Example: with one header and three pairings, position 0 binds headers.get(0) and
        // positions 1 to 3 bind mValues 0 to 2.
        if (position < headers.size()) {
            // its header
            View header = headers.get(position);
            prepareHeaderFooter((HeaderViewHolder) holder, header);
        } else {
            // its items
            preparePairing((NormalViewHolder) holder, position - headers.size());
        }
    }

    /**
     * Moves the header into the holder's container, then sets every control's text and listeners
     * again, replacing those from the previous bind.
     */
    private void prepareHeaderFooter(final HeaderViewHolder holder, View view) {
        try {
            ((FrameLayout) holder.mView).removeAllViews();
            // A View can have only one parent, so the header is detached from any container it was
            // left in before addView; any exception during the move is caught and ignored.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ((FrameLayout) holder.mView).addView(view);
        } catch (Exception e) {

        }

        ((TextView)view.findViewById(R.id.roundNumber)).setText("Round #"+Integer.toString(com.ralvalix.toapp.TeamPairingsContent.getRoundNo()));
        // Controls are looked up inside the header view, which carries them, not inside the
        // holder's container.
        final Button nextButton = (Button) view.findViewById(R.id.nextRoundPairingsButton);
        Button prevButton = (Button) view.findViewById(R.id.prevRoundPairingsButton);
        ImageButton searchButton = (ImageButton) view.findViewById(R.id.pairingsSearchButton);
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.cancelFilterButton);
        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.refresh);
        final TextView searchText = (TextView) view.findViewById(R.id.pairingsSearch);

        // Pressing the keyboard search action filters the same way as the search button; returning
        // true consumes that action, and other actions pass on.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    TeamPairingsContent.filterPairings(searchText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Round 1 has no earlier round, so the button is made unclickable; only later rounds
        // attach a listener that steps back one round.
        if (TeamPairingsContent.getRoundNo() == 1) {
            prevButton.setClickable(false);
        } else {
            prevButton.setClickable(true);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    com.ralvalix.toapp.TeamPairingsContent.changeRound(TeamPairingsContent.getRoundNo() - 1);
                }
            });
        }

        // Reloads pairings for the round shown at the time of the click.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.ralvalix.toapp.TeamPairingsContent.loadFirebasePairings(TeamPairingsContent.getRoundNo());
            }
        });

        // Steps forward only while the shown round is below the event's current round; otherwise
        // the toast says whether the event has ended or the next round is pending. Example:
        // showing round 3 when the event is at round 3 and not ended gives the not ready toast.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (com.ralvalix.toapp.TeamPairingsContent.getRoundNo() < com.ralvalix.toapp.TeamPairingsContent.currentEvent.currentRound) {
                    com.ralvalix.toapp.TeamPairingsContent.changeRound(com.ralvalix.toapp.TeamPairingsContent.getRoundNo() + 1);
                } else if (com.ralvalix.toapp.TeamPairingsContent.currentEvent.ended) {
                    Toast.makeText( (EventList) mListener, "There are no more rounds in this tournament.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText( (EventList) mListener, "Next round is not ready yet.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.ralvalix.toapp.TeamPairingsContent.filterPairings(searchText.getText().toString());
            }
        });

        // Clears the field and passes an empty query to filterPairings.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
                com.ralvalix.toapp.TeamPairingsContent.filterPairings("");
            }
        });

        // timerText is set here before the timer update below writes to it; with no event or no
        // round timers the timer is hidden.
        timerText = (TextView) view.findViewById(R.id.pairingsCountdownTimer);
        if (com.ralvalix.toapp.TeamPairingsContent.currentEvent != null && com.ralvalix.toapp.TeamPairingsContent.currentEvent.roundTimers != null) {
            updateTimer(com.ralvalix.toapp.TeamPairingsContent.currentTimer);
        } else {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks one of four states from a map holding startTime and endTime Dates plus optional
     * timerPaused and pausedTimeRemaining: a frozen paused value, a countdown to the start that
     * chains into the round countdown, zero after the end, or a countdown to the end. Both static
     * timers are cancelled first so an older timer stops writing to the view; a null map hides the
     * timer.
     */
    public void updateTimer(HashMap<String, Object> timerObj) {
        if (countdowntoStart != null)
        {
            countdowntoStart.cancel();
        }

        if (countdown != null)
        {
            countdown.cancel();
        }

        if (timerObj != null)
        {
            Date startTime = (Date) timerObj.get("startTime");
            Date endTime = (Date) timerObj.get("endTime");
            Date now = Calendar.getInstance().getTime();
            Boolean timerPaused = false;
            // Used when the map lacks these keys: not paused, zero remaining.
            Long pausedTimeRemaining = new Long(0);

            if (timerObj.containsKey("timerPaused"))
            {
                timerPaused = (Boolean) timerObj.get("timerPaused");
            }

            if (timerObj.containsKey("pausedTimeRemaining"))
            {
                try {
                    // A value that is not a Long makes the cast throw, and zero is used instead.
                    pausedTimeRemaining = (Long) timerObj.get("pausedTimeRemaining");
                } catch (Exception e) {
                    pausedTimeRemaining = new Long(0);
                }
            }

            // pausedTimeRemaining is read as seconds; e.g. 5400 gives hours 1, minutes 90 - 60 =
            // 30, seconds 5400 - 3600 - 1800 = 0, shown as 01:30:00.
            if (timerPaused) {
                timerText.setVisibility(View.VISIBLE);
                long hours = TimeUnit.SECONDS.toHours(pausedTimeRemaining);
                long minutes = (TimeUnit.SECONDS.toMinutes(pausedTimeRemaining) - (TimeUnit.HOURS.toMinutes(hours)));
                long seconds = pausedTimeRemaining - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

                String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                timerText.setText("Time Left: " + text);
            }
            else if (now.compareTo(startTime) < 0) {
                timerText.setVisibility(View.VISIBLE);
                // countdownTime is the full round length from start to end, captured now for the
                // inner timer that runs once the start is reached.
                Long timeToStart = startTime.getTime() - now.getTime();
                Long countdownTime = endTime.getTime() - startTime.getTime();
                // Ticks every 100 ms, so the seconds shown change close to each whole second.
                countdowntoStart = new CountDownTimer(timeToStart, 100) {
                    public void onTick(long millisUntilFinished) {
                        // Each unit is what remains after the larger ones; e.g. 3725000 ms gives
                        // hours 1, minutes 62 - 60 = 2, seconds 3725 - 3600 - 120 = 5, shown as
                        // 01:02:05.
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        long minutes = (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (TimeUnit.HOURS.toMinutes(hours)));
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        timerText.setText("Starting In: " + text);
                    }

                    // At the start time the round countdown begins with the full start-to-end
                    // length, after cancelling any countdown the static field still holds.
                    public void onFinish() {
                        if (countdown != null)
                        {
                            countdown.cancel();
                        }

                        countdown = new CountDownTimer(countdownTime, 100) {
                            public void onTick(long millisUntilFinished) {
                                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                long minutes = (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (TimeUnit.HOURS.toMinutes(hours)));
                                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                                String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                timerText.setText("Time Left: " + text);
                            }

                            public void onFinish() {
                                timerText.setText("Time Left: 00:00:00");
                            }
                        }.start();
                    }
                }.start();
            }
            else if (now.compareTo(endTime) > 0) {
                // The current time is past endTime, so zero is shown and no timer starts.
                timerText.setVisibility(View.VISIBLE);
                timerText.setText("Time Left: 00:00:00");
            }
            else {
                timerText.setVisibility(View.VISIBLE);
                // Inside the round, only the part left until endTime is counted down.
                Long timeToEnd = endTime.getTime() - now.getTime();

                countdown = new CountDownTimer(timeToEnd, 100) {
                    public void onTick(long millisUntilFinished) {
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        long minutes = (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (TimeUnit.HOURS.toMinutes(hours)));
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        timerText.setText("Time Left: " + text);
                    }

                    public void onFinish() {
                        timerText.setText("Time Left: 00:00:00");
                    }
                }.start();
            }
        } else {
            timerText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * position is already offset by the header count. Each player side shows the name and, only
     * when a result string exists, the points; a missing name shows dashes and hides the points.
     */
    private void preparePairing(final NormalViewHolder vh, int position) {
        vh.mItem = mValues.get(position);
        vh.tableNo.setText(Integer.toString(mValues.get(position).tableNumber));

        if (mValues.get(position) != null)
        {
            if (mValues.get(position).getPlayer1FullName() != null) {
                vh.player1.setText(mValues.get(position).getPlayer1FullName());

                if (mValues.get(position).player1ResultString == null) {
                    vh.player1Points.setVisibility(View.INVISIBLE);
                }
                else {
                    vh.player1Points.setVisibility(View.VISIBLE);
                    vh.player1Points.setText(mValues.get(position).player1ResultString);
                }
            } else {
                vh.player1.setText("------");
                vh.player1Points.setVisibility(View.INVISIBLE);
            }

            if (mValues.get(position).getPlayer2FullName() != null) {
                vh.player2.setText(mValues.get(position).getPlayer2FullName());

                if (mValues.get(position).player2ResultString == null) {
                    vh.player2Points.setVisibility(View.INVISIBLE);
                }
                else {
                    vh.player2Points.setVisibility(View.VISIBLE);
                    vh.player2Points.setText(mValues.get(position).player2ResultString);
                }
            } else {
                vh.player2.setText("------");
                vh.player2Points.setVisibility(View.INVISIBLE);
            }

            // Reads vh.mItem at click time, so a recycled holder reports the model it was bound to
            // last.
            vh.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(vh.mItem, true);
                }
            });
        }
        else {
            vh.player1.setText("Team Not Found");
            vh.player2.setText("Team Not Found");
            vh.player1Points.setVisibility(View.INVISIBLE);
            vh.player2Points.setVisibility(View.INVISIBLE);
            // The secondary fields are hidden only in this branch.
            vh.player12ndary.setVisibility(View.INVISIBLE);
            vh.player22ndary.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Headers come before pairings, so the total is both counts added.
        return headers.size() + mValues.size();
    }

    /**
     * Looks up the row's views once per holder so each bind only sets values.
     */
    public class NormalViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tableNo;
        public final TextView player1;
        public final TextView player2;
        public final TextView player1Points;
        public final TextView player2Points;
        public final TextView player12ndary;
        public final TextView player22ndary;
        public final ImageButton listButton;
        public BCPPairingListModel mItem;

        public NormalViewHolder(View view) {
            super(view);
            mView = view;
            player1 = (TextView) view.findViewById(R.id.txtMetricOne);
            player2 = (TextView) view.findViewById(R.id.txtMetricOneTeamTwo);
            player1Points = (TextView) view.findViewById(R.id.player1Points);
            player2Points = (TextView) view.findViewById(R.id.player2Points);
            player12ndary = (TextView) view.findViewById(R.id.player12ndary);
            player22ndary = (TextView) view.findViewById(R.id.player22ndary);
            tableNo = (TextView) view.findViewById(R.id.tableNo);
            listButton = (ImageButton) view.findViewById(R.id.pairingsArmyList);
        }

        /**
         * Appends the table number shown in the row to the default description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + tableNo.getText() + "'";
        }
    }

    /**
     * Holds the FrameLayout into which prepareHeaderFooter places the header view.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
        }
    }


    /**
     * The index is taken before removal so the notification names the header's old position; the
     * view is also detached so it can be added to another container later.
     */
    public void removeHeader(View header) {
        if (headers.contains(header)) {
            notifyItemRemoved(headers.indexOf(header));
            headers.remove(header);

            // Make sure the removed header isn't still in a parent
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
        }
    }

    /**
     * A header already present is ignored; a new one is appended, so it shows after the existing
     * headers and before the pairings.
     */
    public void addHeader(View header) {
        if (!headers.contains(header)) {
            headers.add(header);
            // animate
            notifyItemInserted(headers.size() - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same header-count split as onBindViewHolder, so each position gets a holder of
        // the class that bind casts to.
        if (position < headers.size()) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }
}
