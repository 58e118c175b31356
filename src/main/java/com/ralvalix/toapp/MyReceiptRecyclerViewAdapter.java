/*
 * Lists BCPProductReceipt entries; each row shows the product's picture and name and has a resend
 * button that passes the receipt to the listener. Null entries are allowed: the holder's mItem
 * becomes null and no view is updated. The ImageLoader is created in onCreateViewHolder and used
 * while binding.
 */
package com.ralvalix.toapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BCPProductReceipt} and makes a call to the
 * specified {@link ReceiptFragment.OnListFragmentInteractionListener}.
 */
public class MyReceiptRecyclerViewAdapter extends RecyclerView.Adapter<MyReceiptRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference; entries may be null, and row positions follow its
     * order.
     */
    private final List<BCPProductReceipt> mValues;
    private final ReceiptFragment.OnListFragmentInteractionListener mListener;
    private ImageLoader imageLoader;

    public MyReceiptRecyclerViewAdapter(List<BCPProductReceipt> items, ReceiptFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_receipt, parent, false);
        // Created again for each new holder; binding always follows a creation, so the field is
        // set when onBindViewHolder uses it.
        imageLoader = new ImageLoader(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Assigned before the null check, so the resend tap reports whatever receipt is bound now,
        // or null.
        holder.mItem = mValues.get(position);
        if (mValues.get(position) != null) {
            // An empty picture URL skips image loading and clears the image. product and its
            // profilePicUrl must be non-null, or this line throws.
            if (!mValues.get(position).product.profilePicUrl.equals("")) {
                imageLoader.DisplayImage(mValues.get(position).product.profilePicUrl, holder.productImage);
            } else {
                holder.productImage.setImageDrawable(null);
            }
            holder.description.setText(mValues.get(position).product.name);

            // The resend listener is replaced on every bind and reads holder.mItem at tap time;
            // with a null listener a tap does nothing.
            holder.resendButton.setOnClickListener(new View.OnClickListener() {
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
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the image, name and resend button of one receipt row, looked up once when the holder
     * is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageView productImage;
        public final TextView description;
        public final Button resendButton;

        public BCPProductReceipt mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            productImage = (ImageView) view.findViewById(R.id.productImage);
            description = (TextView) view.findViewById(R.id.productName);
            resendButton = (Button) view.findViewById(R.id.resendEmailButton);
        }

        @Override
        public String toString() {
            // Adds nothing to the default holder description.
            return super.toString();
        }
    }
}
