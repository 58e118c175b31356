package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link MetricsItem} and makes a call to the
 * specified {@link MetricsFragment.OnListFragmentInteractionListener}. Rows are reordered by drag
 * and switched on or off; MetricsContent renumbers and re-sorts ITEMS after either.
 */
public class MyMetricsRecyclerViewAdapter extends RecyclerView.Adapter<MyMetricsRecyclerViewAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private final List<MetricsItem> mValues;
    private final MetricsFragment.OnListFragmentInteractionListener mListener;

    public MyMetricsRecyclerViewAdapter(List<MetricsItem> items, MetricsFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_metrics, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.name.setText(holder.mItem.name);
        holder.description.setText(holder.mItem.description);
        // Switched-off metrics carry order 0 and are not ranked.
        holder.order.setText(holder.mItem.orderNo > 0 ? String.valueOf(holder.mItem.orderNo) : "-");

        // The listener is cleared first so binding a recycled row does not count as a toggle.
        holder.isOn.setOnCheckedChangeListener(null);
        holder.isOn.setChecked(holder.mItem.isOn);
        holder.isOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.mItem.isOn = isChecked;
                MetricsContent.updateRankingNumbers();
                MetricsContent.updateWithDelay(MyMetricsRecyclerViewAdapter.this);
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mValues, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        MetricsContent.moveItem(fromPosition, toPosition, this);
    }

    /**
     * Metrics are switched off, never removed, so a dismissed row is simply shown again.
     */
    @Override
    public void onItemDismiss(int position) {
        notifyItemChanged(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView description;
        public final TextView order;
        public final Switch isOn;
        public MetricsItem mItem;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.metricName);
            description = (TextView) view.findViewById(R.id.metricDescription);
            order = (TextView) view.findViewById(R.id.metricOrder);
            isOn = (Switch) view.findViewById(R.id.metricIsOn);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
