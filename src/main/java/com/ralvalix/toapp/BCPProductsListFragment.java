/*
 * Shows one shop's products as a list or grid and passes taps to the host activity. newInstance
 * puts the column count and shop id into the arguments, onCreate reads them back, and onCreateView
 * builds the RecyclerView, hands it and this fragment to ProductsContent, binds the shared
 * ProductsContent.PRODUCTS list and asks ProductsContent to load the shop's products. onAttach
 * takes the host as the listener and onDetach clears it.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the products of one shop. Tapping a product asks the host to redeem it.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class BCPProductsListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_SHOP_ID = "shop-id";
    /**
     * Stays 1 when no arguments were given, which gives a single-column list.
     */
    private int mColumnCount = 1;
    private String shopId;
    private OnListFragmentInteractionListener mListener;

    /**
     * Shown and hidden by ProductsContent.
     */
    public ProgressDialog progress;

    public BCPProductsListFragment() {
    }

    /**
     * Values go through the arguments Bundle so they are read again when the system recreates the
     * fragment.
     */
    public static BCPProductsListFragment newInstance(int columnCount, String shopId) {
        BCPProductsListFragment fragment = new BCPProductsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_SHOP_ID, shopId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            shopId = getArguments().getString(ARG_SHOP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.productList);
        Context context = recyclerView.getContext();
        // Counts of 1 or less, 0 included, give a vertical list; 3, for example, gives a
        // three-column grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        ProductsContent.setCaller(recyclerView);
        ProductsContent.setFragment(this);
        // onAttach runs before onCreateView, so mListener is already the host here.
        recyclerView.setAdapter(new MyProductRecyclerViewAdapter(ProductsContent.PRODUCTS, mListener));
        ProductsContent.loadProducts(shopId);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time surfaces a missing listener at once instead of at the first tap.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once it is detached.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(BCPProduct item);
    }
}
