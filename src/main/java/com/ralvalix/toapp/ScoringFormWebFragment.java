package com.ralvalix.toapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows a pairing's web scorecard. The URL carries its own token and may be null when the token
 * request failed; then a short notice is shown instead.
 */
public class ScoringFormWebFragment extends Fragment {

    private static final String ARG_URL = "url";
    private OnFragmentInteractionListener mListener;

    public ScoringFormWebFragment() {
        // Required empty public constructor
    }

    public static ScoringFormWebFragment newInstance(String url) {
        ScoringFormWebFragment fragment = new ScoringFormWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scoring_form_web, container, false);
        WebView webView = (WebView) root.findViewById(R.id.scoringWebView);
        // The scorecard page is a script page that keeps its state in DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadData("<p>The scorecard could not be loaded.</p>", "text/html", "UTF-8");
        }
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
