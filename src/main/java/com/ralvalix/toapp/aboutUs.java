/*
 * Fills a fixed layout with the app name resource and the build's version name; it reads no shared
 * state and takes no arguments.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the app's name and version.
 */
public class aboutUs extends Fragment {

    private OnFragmentInteractionListener mListener;

    public aboutUs() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_about_us, container, false);
        ((TextView) root.findViewById(R.id.aboutAppName)).setText(R.string.app_name);
        ((TextView) root.findViewById(R.id.aboutVersion)).setText("Version " + BuildConfig.VERSION_NAME);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the listener make attach fail with a RuntimeException.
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
        // The listener is cleared on detach so the fragment holds no reference to its former
        // activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
