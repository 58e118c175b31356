/*
 * Renders an HTML string passed through newInstance inside a WebView. The string is kept in the
 * arguments bundle, so it survives recreation, and onCreateView loads it. The host activity must
 * implement OnFragmentInteractionListener or attaching throws.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Shows a player's army list given as HTML text.
 */
public class HtmlListFragment extends Fragment {

    /**
     * This is the bundle key shared by newInstance and onCreateView.
     */
    private static final String ARG_HTML = "html";
    private OnFragmentInteractionListener mListener;

    public HtmlListFragment() {
        // Required empty public constructor
    }

    public static HtmlListFragment newInstance(String html) {
        HtmlListFragment fragment = new HtmlListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_html_list, container, false);
        WebView webView = (WebView) root.findViewById(R.id.htmlListWebView);
        // Missing arguments or a missing string give an empty page instead of a null load.
        String html = getArguments() != null ? getArguments().getString(ARG_HTML) : null;
        // With a null base URL, relative links and resources in the HTML have no page to resolve
        // against.
        webView.loadDataWithBaseURL(null, html != null ? html : "", "text/html", "UTF-8", null);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is required at attach time; a host without it fails with a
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
