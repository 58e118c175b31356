package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPProduct} and makes a call to the
 * specified {@link BCPProductsListFragment.OnListFragmentInteractionListener}.
 */
public class MyProductRecyclerViewAdapter extends RecyclerView.Adapter<MyProductRecyclerViewAdapter.ViewHolder> {

    private final List<BCPProduct> mValues;
    private final BCPProductsListFragment.OnListFragmentInteractionListener mListener;
    private ImageLoader imageLoader;

    public MyProductRecyclerViewAdapter(List<BCPProduct> items, BCPProductsListFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_product, parent, false);
        // A new ImageLoader is created per holder, and binding uses the most recent one. Binding
        // therefore depends on onCreateViewHolder having run first.
        imageLoader = new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        imageLoader.DisplayImage(mValues.get(position).profilePicUrl, holder.productImage);
        holder.productTitle.setText(mValues.get(position).name);
        // pointsCost gets a " pts" suffix, so 250 shows as "250 pts".
        holder.productCost.setText(mValues.get(position).pointsCost + " pts");

        // The row, title, cost and image all report the same holder.mItem, so a tap anywhere on
        // the row has the same effect.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.productTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.productCost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.productImage.setOnClickListener(new View.OnClickListener() {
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

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView productImage;
        public final TextView productTitle;
        public final TextView productCost;

        public BCPProduct mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            productImage = (ImageView) view.findViewById(R.id.productImage);
            productTitle = (TextView) view.findViewById(R.id.productName);
            productCost = (TextView) view.findViewById(R.id.productCost);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + productTitle.getText() + "'";
        }
    }
}
