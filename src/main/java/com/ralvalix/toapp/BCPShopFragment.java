package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BCPShopFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BCPShopFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BCPShopFragment extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;
    /**
     * Stays null until the shop list loads, so a tap on its vendor button before then, or when no
     * shop matches, does nothing.
     */
    BCPShop frontline;
    BCPShop bcp;
    private ProgressDialog progress;

    public BCPShopFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BCPShopFragment.
     */
    public static BCPShopFragment newInstance() {
        return new BCPShopFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bcp_store, container, false);

        // Reset on every view creation so a recreated view never uses shops from an earlier load
        // before the new load finishes.
        frontline = null;
        bcp = null;

        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading your information...");
        // Not cancelable: it covers the screen until the shop list callback, or a failed user
        // refresh, dismisses it.
        progress.setCancelable(false);
        progress.show();

        final TextView points = (TextView)view.findViewById(R.id.bcpPoints);
        // The shop list is requested only after the user refresh succeeds; if the refresh fails,
        // neither the points nor the shops are loaded.
        User.getCurrentUser().refresh(new BCPStringCallback<String>() {
            @Override
            public void done(String objectId, Exception e) {
                if (e == null) {
                    points.setText(User.getCurrentUser().storePoints + " pts");
                    BCPShop.loadAllShops(new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList objs, Exception e) {
                            progress.dismiss();
                            // Shops are matched by exact, case-sensitive name. If two shops share
                            // a name, the later one in the list wins.
                            for (int i = 0; i < objs.size(); i++) {
                                String shopName = ((BCPShop)objs.get(i)).name;
                                if (shopName.equals("Frontline Gaming")) {
                                    frontline = (BCPShop)objs.get(i);
                                } else if (shopName.equals("Best Coast Pairings")) {
                                    bcp = (BCPShop)objs.get(i);
                                }
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                }
            }
        });

        // Both buttons share this fragment's onClick, which tells them apart by view id.
        ImageButton vendorButton1 = (ImageButton)view.findViewById(R.id.vendorButton1);
        vendorButton1.setOnClickListener(this);

        ImageButton vendorButton2 = (ImageButton)view.findViewById(R.id.vendorButton2);
        vendorButton2.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        BCPProductsListFragment fragment = null;
        // Each button opens the product list for its own shop, passing 1 and the shop's object id.
        switch (v.getId()) {
            case R.id.vendorButton1:
                if (frontline != null) {
                    try {
                        fragment = BCPProductsListFragment.newInstance(1, frontline.parseSelf.getObjectId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Replaces the content area and adds the change to the back stack, so Back
                        // returns to this shop screen.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                    } catch (Exception e) {

                    }
                }
                break;
            case R.id.vendorButton2:
                if (bcp != null) {
                    try {
                        fragment = BCPProductsListFragment.newInstance(1, bcp.parseSelf.getObjectId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                    } catch (Exception e) {

                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
