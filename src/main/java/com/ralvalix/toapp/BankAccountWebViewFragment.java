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
 * Shows a Stripe account page (set-up or update link). When the page redirects to the
 * "stripe-account" return address, the screen goes back to the bank account details. The URL may
 * be null when the link request failed; then a short notice is shown instead.
 */
public class BankAccountWebViewFragment extends Fragment {

    private static final String ARG_URL = "url";
    private OnFragmentInteractionListener mListener;

    public BankAccountWebViewFragment() {
        // Required empty public constructor
    }

    public static BankAccountWebViewFragment newInstance(String url) {
        BankAccountWebViewFragment fragment = new BankAccountWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bank_account_web_view, container, false);
        WebView webView = (WebView) root.findViewById(R.id.bankAccountWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The redirect_uri of BankAccount.getStripeURLForNewAccount ends the flow.
                if (url.contains("/stripe-account") && isAdded()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                }
                return false;
            }
        });

        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadData("<p>The account page could not be loaded.</p>", "text/html", "UTF-8");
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
