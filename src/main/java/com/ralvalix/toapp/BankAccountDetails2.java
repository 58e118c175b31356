/*
 * Shows the user's existing payout account, if there is one, and lets them edit it. On creation a
 * progress dialog covers the screen while the account is loaded for the current user. The load
 * callback stores the result in ba and, for non-express accounts, shows and fills the account and
 * routing number rows. The edit button branches on ba: it opens a web view either on an update
 * link fetched for the stored account or on the new-account URL. The save button sends changed
 * numbers through the stored account, so it does nothing until the load has set ba.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * {@link Fragment} subclass for viewing and editing the payment account.
 */
public class BankAccountDetails2 extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;

    /**
     * Null until the load callback runs, and stays null when no user is signed in or no account is
     * returned. Both buttons branch on it.
     */
    private BankAccount ba;

    private Button btnEditAccount;

    private TextView accountNumberLabel;
    private EditText accountNumberText;
    private TextView routingNumberLabel;
    private EditText routingNumberText;

    private Button btnSavePaymentAccount;

    private TextView lblPaymentAccount; //a little text screen letting you know whats up with the screen
    /**
     * Created and shown in onCreateView; it is dismissed by the load callback or at once when
     * there is no user.
     */
    private ProgressDialog dialog;

    public BankAccountDetails2() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static BankAccountDetails2 newInstance() {
        BankAccountDetails2 fragment = new BankAccountDetails2();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bank_account_details2, container, false);
        btnEditAccount = (Button) rootView.findViewById(R.id.btnEditAccount);
        btnEditAccount.setOnClickListener(this);

        accountNumberLabel = (TextView) rootView.findViewById(R.id.accountNumberLabel);
        accountNumberText = (EditText) rootView.findViewById(R.id.accountNumber);
        routingNumberLabel = (TextView) rootView.findViewById(R.id.routingNumberLabel);
        routingNumberText = (EditText) rootView.findViewById(R.id.routingNumber);
        lblPaymentAccount = (TextView) rootView.findViewById(R.id.lblPaymentAccount);
        btnSavePaymentAccount = (Button) rootView.findViewById(R.id.btnSavePaymentAccount);
        btnSavePaymentAccount.setOnClickListener(this);

        // The dialog is shown before the load starts, so the load callback must dismiss it on
        // every outcome.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Loading your data...");
        dialog.show();

        User u = User.getCurrentUser();

        if (u != null) {
            // The account is fetched asynchronously; this method returns the view before the
            // callback fills it.
            BankAccount.bankAccountWithUser(u, getContext(), new BCPBankAccountCallback<BankAccount>() {
                public void done(BankAccount acc, Exception e) {
                    // Dismissed first, so that an error or an empty result still clears the
                    // loading dialog.
                    dialog.dismiss();//done loading
                    // Stored even when an error is reported, so later clicks see whatever account
                    // object arrived.
                    ba = acc;

                    // Requires no error, an account and a known type. Express accounts keep the
                    // rows in the layout's default visibility, so only the edit button is offered
                    // for them.
                    if (e == null && acc != null && acc.accountType != null) {
                        if (!acc.accountType.toLowerCase().equals("express")) { //non-express account, the details can be shown
                            accountNumberLabel.setVisibility(View.VISIBLE);
                            accountNumberText.setVisibility(View.VISIBLE);
                            routingNumberLabel.setVisibility(View.VISIBLE);
                            routingNumberText.setVisibility(View.VISIBLE);
                            lblPaymentAccount.setVisibility(View.VISIBLE);
                            btnSavePaymentAccount.setVisibility(View.VISIBLE);

                            // Null numbers leave the field's existing text in place rather than
                            // clearing it.
                            if (acc.accountNumber != null) {
                                accountNumberText.setText(acc.accountNumber);
                            }
                            if (acc.routingNumber != null) {
                                routingNumberText.setText(acc.routingNumber);
                            }
                        }
                    }
                }
            });
        } else {
            dialog.dismiss();//nothing to load
        }
        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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
    public void onClick(View v) {
        switch(v.getId()) {

            case R.id.btnEditAccount:
                // With an account, an update link is requested for its id and type, and the
                // returned string is opened in the web view. The callback does not check the error
                // before using the response.
                if (ba != null) {
                    //First request a Stripe update link for the existing account
                    BankAccount.getStripeUpdateLinkForAccountId(ba.objectId, ba.accountType, getContext(), new BCPStringCallback<String>() {
                        @Override
                        public void done(String response, Exception e) {
                            BankAccountWebViewFragment fragment = null;
                            try {
                                // If creating the fragment throws, the stack trace is printed and
                                // fragment stays null.
                                fragment = BankAccountWebViewFragment.newInstance(response);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                // Replaces the main content and adds the change to the back stack,
                                // so Back returns to this screen. Any exception is caught,
                                // including the one thrown when getActivity() is null after
                                // detach.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.flContent, fragment)
                                        .addToBackStack(null)
                                        .commit();
                            } catch (Exception exc) {

                            }
                        }
                    });
                }
                else { //no bank account - take to the page to create a bank account
                    BankAccountWebViewFragment fragment = null;
                    try {
                        // Without an account, the web view opens the fixed new-account URL instead
                        // of fetching a link.
                        fragment = BankAccountWebViewFragment.newInstance(BankAccount.getStripeURLForNewAccount());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.flContent, fragment)
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception exc) {

                    }
                }
                break;

            case R.id.btnSavePaymentAccount:
                // Saving needs a loaded account, because the country and currency are copied from
                // it; with ba null this click does nothing.
                if (ba != null) {
                    if (accountNumberText.getText().toString().contains("*")) { //masked account number - a new one must be entered
                            Toast.makeText(getActivity().getApplicationContext(), "You can't save your payment account until you input a new Account Number.", Toast.LENGTH_SHORT).show();
                    }
                    else { //the new account number has been input
                        // For example, "****6789" as loaded is rejected above, while a freshly
                        // typed "000123456789" reaches here and is sent.
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        // Empty fields are left out of the map, so only numbers the user has
                        // entered are sent.
                        if (!"".equals(accountNumberText.getText().toString())) {
                            params.put("accountNumber", accountNumberText.getText().toString());
                        }
                        if (!"".equals(routingNumberText.getText().toString())) {
                            params.put("routingNumber", routingNumberText.getText().toString());
                        }

                        // Country and currency always come from the loaded account and are not
                        // edited on this screen.
                        params.put("countryCode", ba.country);
                        params.put("currency", ba.defaultCurrency);

                        ba.updateBankAccountWithInfo(params, getContext(), new BCPStringCallback<String>() {
                            public void done(String response, Exception e) {
                                // The result may arrive after the fragment has left its activity;
                                // in that case the callback returns without showing a toast.
                                if (getActivity() == null) {
                                    return;
                                }
                                // A null exception counts as success; the response string is not
                                // examined.
                                if (e == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Information saved.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while tokenizing your account.", Toast.LENGTH_SHORT).show();
                                }
                            }

                        });
                    }
                }

                break;

        }

    }

    @Override
    public void onDetach() {
        // Clears the host reference so that onButtonPressed does nothing after detach.
        super.onDetach();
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
