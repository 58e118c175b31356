/*
 * Collects a user's payout bank account details on one form and turns them into a parameter map.
 * Every detail row starts hidden. The account-type spinner reveals the shared rows and the
 * business rows. The country spinner retitles or hides the personal ID row. Each listener rechecks
 * the other spinner, so either can be chosen first. Pressing save opens a terms dialog; accepting
 * it reads both spinners and every non-empty field into a HashMap of string keys.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * {@link Fragment} subclass for entering payment account details.
 */
public class BankAccountDetails extends Fragment implements View.OnClickListener {

    /**
     * Host activity callback. It is set in onAttach, which throws if the host does not implement
     * the interface, and it is cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The accepted terms dialog picks its branch by whether this is null: a full parameter map
     * when null, only the account type otherwise.
     */
    private BankAccount ba;
    /**
     * Both spinners are read by their selected item: the listeners use position or display text,
     * and the save dialog uses display text.
     */
    private Spinner countrySpinner;
    private Spinner accountTypeSpinner;

    /**
     * Each label/field pair below is looked up and set to GONE in onCreateView, then shown or
     * hidden as a pair by the spinner listeners.
     */
    private TextView businessNameLabel;
    private EditText businessNameText;
    private TextView businessTaxIdLabel;
    private EditText businessTaxIdText;

    private TextView firstNameLabel;
    private EditText firstNameText;
    private TextView lastNameLabel;
    private EditText lastNameText;
    private TextView dateofBirthLabel;
    private EditText dateofBirthText;
    private TextView socialSecurityNumberLabel;
    private EditText socialSecurityNumberText;

    private TextView accountNumberLabel;
    private EditText accountNumberText;
    private TextView routingNumberLabel;
    private EditText routingNumberText;

    private TextView streetAddressLabel;
    private EditText streetAddressText;
    private TextView cityLabel;
    private EditText cityText;
    private TextView stateLabel;
    private EditText stateText;
    private TextView zipLabel;
    private EditText zipText;

    /**
     * Section headings that are hidden and shown together with the rows they head.
     */
    private TextView businessInfoLabel;
    private TextView authorizedRepresentativeLabel;
    private TextView bankAccountInfoLabel;
    private TextView addressInfoLabel;

    /**
     * Its clicks go to this fragment's onClick, which filters on the button id.
     */
    private Button saveButton;

    public BankAccountDetails() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment without an arguments bundle, so it needs no state from the caller.
     */
    public static BankAccountDetails newInstance() {
        BankAccountDetails fragment = new BankAccountDetails();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Registers both spinner listeners before looking up the rows they toggle. The listeners
     * depend on the later lookups having run, so they must not fire before this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bank_account_details, container, false);

        countrySpinner = (Spinner) rootView.findViewById(R.id.countrySpinner);
        // Positions here are fixed indexes into the country list. The save handler instead matches
        // the display names, so the list order and names must stay in step with both.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id){
                // Position 0, the prompt entry, changes nothing here. For the non-Australian cases
                // the label text is set and the field is shown again once an account type is
                // chosen; the account-type listener also rechecks the country by name.
                if (position == 1) { //usa
                    socialSecurityNumberLabel.setText("Social Security Number");
                    // The label text is set even while the row is hidden, so it is already correct
                    // when the account-type listener reveals the row.
                    showIdFieldIfTypeChosen();
                }
                else if (position == 2) {//australia - no personal ID number
                    // Hides the row whatever the account type is. The account-type listener
                    // applies the same rule by name, so the row stays hidden for Australia.
                    socialSecurityNumberLabel.setVisibility(View.GONE);
                    socialSecurityNumberText.setVisibility(View.GONE);
                }
                else if (position == 3) { //canada - keep the field, but change the title
                    socialSecurityNumberLabel.setText("Social Insurance Number");
                    showIdFieldIfTypeChosen();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                //not used
            }
        });

        accountTypeSpinner = (Spinner) rootView.findViewById(R.id.accountTypeSpinner);
        // Position 0 is the prompt entry; any later position counts as a chosen account type for
        // the shared rows.
        accountTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // The country is read by display name on every account-type change. For example,
                // with "Australia" selected, switching from Personal to Business still leaves the
                // ID row hidden.
                String country = countrySpinner.getSelectedItem().toString();
                // Shows every row common to both account types, plus the three section headings
                // other than the business one.
                if (position > 0) {
                    firstNameLabel.setVisibility(View.VISIBLE);
                    firstNameText.setVisibility(View.VISIBLE);
                    lastNameLabel.setVisibility(View.VISIBLE);
                    lastNameText.setVisibility(View.VISIBLE);
                    dateofBirthLabel.setVisibility(View.VISIBLE);
                    dateofBirthText.setVisibility(View.VISIBLE);
                    if ("Australia".equals(country)) {
                        socialSecurityNumberLabel.setVisibility(View.GONE);
                        socialSecurityNumberText.setVisibility(View.GONE);
                    }
                    else {
                        socialSecurityNumberLabel.setVisibility(View.VISIBLE);
                        socialSecurityNumberText.setVisibility(View.VISIBLE);
                    }
                    accountNumberLabel.setVisibility(View.VISIBLE);
                    accountNumberText.setVisibility(View.VISIBLE);

                    routingNumberLabel.setVisibility(View.VISIBLE);
                    routingNumberText.setVisibility(View.VISIBLE);

                    streetAddressLabel.setVisibility(View.VISIBLE);
                    streetAddressText.setVisibility(View.VISIBLE);
                    cityLabel.setVisibility(View.VISIBLE);
                    cityText.setVisibility(View.VISIBLE);
                    stateLabel.setVisibility(View.VISIBLE);
                    stateText.setVisibility(View.VISIBLE);
                    zipLabel.setVisibility(View.VISIBLE);
                    zipText.setVisibility(View.VISIBLE);

                    authorizedRepresentativeLabel.setVisibility(View.VISIBLE);
                    bankAccountInfoLabel.setVisibility(View.VISIBLE);
                    addressInfoLabel.setVisibility(View.VISIBLE);
                }
                else {//default selection - hide all detail fields
                    // Business rows are not touched in this branch; only positions 1 and 2 below
                    // change them, so returning to the prompt leaves them as they were.
                    firstNameLabel.setVisibility(View.GONE);
                    firstNameText.setVisibility(View.GONE);
                    lastNameLabel.setVisibility(View.GONE);
                    lastNameText.setVisibility(View.GONE);
                    dateofBirthLabel.setVisibility(View.GONE);
                    dateofBirthText.setVisibility(View.GONE);
                    socialSecurityNumberLabel.setVisibility(View.GONE);
                    socialSecurityNumberText.setVisibility(View.GONE);
                    accountNumberLabel.setVisibility(View.GONE);
                    accountNumberText.setVisibility(View.GONE);

                    routingNumberLabel.setVisibility(View.GONE);
                    routingNumberText.setVisibility(View.GONE);

                    streetAddressLabel.setVisibility(View.GONE);
                    streetAddressText.setVisibility(View.GONE);
                    cityLabel.setVisibility(View.GONE);
                    cityText.setVisibility(View.GONE);
                    stateLabel.setVisibility(View.GONE);
                    stateText.setVisibility(View.GONE);
                    zipLabel.setVisibility(View.GONE);
                    zipText.setVisibility(View.GONE);

                    authorizedRepresentativeLabel.setVisibility(View.GONE);
                    bankAccountInfoLabel.setVisibility(View.GONE);
                    addressInfoLabel.setVisibility(View.GONE);
                }
                // These two checks run after the shared block, so position 1 shows the shared rows
                // and hides the business rows, and position 2 shows both.
                if (position == 1) { //personal account - hide business name fields
                    businessNameLabel.setVisibility(View.GONE);
                    businessNameText.setVisibility(View.GONE);
                    businessTaxIdLabel.setVisibility(View.GONE);
                    businessTaxIdText.setVisibility(View.GONE);

                    businessInfoLabel.setVisibility(View.GONE);
                }
                if (position == 2) { //businessAccount - show business name fields
                    businessNameLabel.setVisibility(View.VISIBLE);
                    businessNameText.setVisibility(View.VISIBLE);
                    businessTaxIdLabel.setVisibility(View.VISIBLE);
                    businessTaxIdText.setVisibility(View.VISIBLE);

                    businessInfoLabel.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                //not used
            }
        });

        // Every row starts GONE here, so the form shows only the two spinners and the save button
        // until an account type is chosen.
        businessNameLabel = (TextView) rootView.findViewById(R.id.businessNameLabel);
        businessNameLabel.setVisibility(View.GONE);
        businessNameText = (EditText) rootView.findViewById(R.id.businessName);
        businessNameText.setVisibility(View.GONE);
        businessTaxIdLabel = (TextView) rootView.findViewById(R.id.businessTaxIdLabel);
        businessTaxIdLabel.setVisibility(View.GONE);
        businessTaxIdText = (EditText) rootView.findViewById(R.id.businessTaxId);
        businessTaxIdText.setVisibility(View.GONE);
        firstNameLabel = (TextView) rootView.findViewById(R.id.firstNameLabel);
        firstNameLabel.setVisibility(View.GONE);
        firstNameText = (EditText) rootView.findViewById(R.id.firstName);
        firstNameText.setVisibility(View.GONE);
        lastNameLabel= (TextView) rootView.findViewById(R.id.lastNameLabel);
        lastNameLabel.setVisibility(View.GONE);
        lastNameText = (EditText) rootView.findViewById(R.id.lastName);
        lastNameText.setVisibility(View.GONE);
        dateofBirthLabel = (TextView) rootView.findViewById(R.id.dateOfBirthLabel);
        dateofBirthLabel.setVisibility(View.GONE);
        dateofBirthText = (EditText) rootView.findViewById(R.id.dateOfBirth);
        dateofBirthText.setVisibility(View.GONE);
        socialSecurityNumberLabel = (TextView) rootView.findViewById(R.id.socialSecurityNumberLabel);
        socialSecurityNumberLabel.setVisibility(View.GONE);
        socialSecurityNumberText = (EditText) rootView.findViewById(R.id.socialSecurityNumber);
        socialSecurityNumberText.setVisibility(View.GONE);
        accountNumberLabel = (TextView) rootView.findViewById(R.id.accountNumberLabel);
        accountNumberLabel.setVisibility(View.GONE);
        accountNumberText = (EditText) rootView.findViewById(R.id.accountNumber);
        accountNumberText.setVisibility(View.GONE);
        routingNumberLabel = (TextView) rootView.findViewById(R.id.routingNumberLabel);
        routingNumberLabel.setVisibility(View.GONE);
        routingNumberText = (EditText) rootView.findViewById(R.id.routingNumber);
        routingNumberText.setVisibility(View.GONE);
        streetAddressLabel = (TextView) rootView.findViewById(R.id.streetAddressLabel);
        streetAddressLabel.setVisibility(View.GONE);
        streetAddressText = (EditText) rootView.findViewById(R.id.streetAddress);
        streetAddressText.setVisibility(View.GONE);
        cityLabel = (TextView) rootView.findViewById(R.id.cityLabel);
        cityLabel.setVisibility(View.GONE);
        cityText = (EditText) rootView.findViewById(R.id.city);
        cityText.setVisibility(View.GONE);
        stateLabel = (TextView) rootView.findViewById(R.id.stateLabel);
        stateLabel.setVisibility(View.GONE);
        stateText = (EditText) rootView.findViewById(R.id.state);
        stateText.setVisibility(View.GONE);
        zipLabel = (TextView) rootView.findViewById(R.id.zipLabel);
        zipLabel.setVisibility(View.GONE);
        zipText = (EditText) rootView.findViewById(R.id.zip);
        zipText.setVisibility(View.GONE);

        businessInfoLabel = (TextView) rootView.findViewById(R.id.businessInfoLabel);
        businessInfoLabel.setVisibility(View.GONE);
        authorizedRepresentativeLabel = (TextView) rootView.findViewById(R.id.authorizedRepresentativeLabel);
        authorizedRepresentativeLabel.setVisibility(View.GONE);
        bankAccountInfoLabel = (TextView) rootView.findViewById(R.id.bankAccountInfoLabel);
        bankAccountInfoLabel.setVisibility(View.GONE);
        addressInfoLabel = (TextView) rootView.findViewById(R.id.addressInfoLabel);
        addressInfoLabel.setVisibility(View.GONE);

        // The fragment itself is the click listener; onClick acts only when the view id is the
        // save button.
        saveButton = (Button) rootView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        User.getCurrentUser();

        return rootView;
    }

    /**
     * Suppresses deprecation warnings for this method.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.saveButton) {

            // A plain TextView is built in code so that the dialog body can carry a clickable link
            // instead of a plain message.
            TextView tv = new TextView(v.getContext());

            final SpannableString s = new
                    SpannableString("Click here to view the Stripe Terms of Service: https://stripe.com/legal");
            // Linkify wraps the URL in the text in a clickable span. The LinkMovementMethod set
            // below is what lets taps on that span open the link.
            Linkify.addLinks(s, Linkify.WEB_URLS);

            tv.setText(s);

            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // The negative button has a null listener, so it only dismisses the dialog. All form
            // reading happens in the positive button's listener.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Terms of Service")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(tv)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (ba == null) {
                                final HashMap<String,Object> params = new HashMap<String,Object>();

                                // Maps the displayed country name to a code and currency; for
                                // example "Canada" gives countryCode CA and currency cad. Any
                                // other name, including the prompt entry, puts neither key.
                                String countrySelection = countrySpinner.getSelectedItem().toString();
                                switch(countrySelection) {
                                    case "United States":
                                        params.put("countryCode", "US");
                                        params.put("currency", "usd");
                                        break;
                                    case "Canada":
                                        params.put("countryCode", "CA");
                                        params.put("currency", "cad");
                                        break;
                                    case "Australia":
                                        params.put("countryCode", "AU");
                                        params.put("currency", "aud");
                                        break;
                                    default:
                                        break;
                                }

                                // The account type must be one of the two known names; anything
                                // else, such as the prompt entry, returns before any field is
                                // read.
                                String type = accountTypeSpinner.getSelectedItem().toString();
                                if (type != null && type.equals("Personal Account")) {
                                    params.put("bankType", "individual");
                                }
                                else if (type != null && type.equals("Business Account")) {
                                    params.put("bankType", "company");
                                }
                                else {
                                    return;
                                }
                                // Each field is added only when its text is non-empty. Hidden
                                // fields are still read, so text typed into a row that was later
                                // hidden is included.
                                if (!"".equals(businessNameText.getText().toString()))
                                    params.put("businessName",businessNameText.getText().toString());
                                if (!"".equals(businessTaxIdText.getText().toString()))
                                    params.put("taxId",businessTaxIdText.getText().toString());

                                if (!"".equals(firstNameText.getText().toString()))
                                    params.put("firstName",firstNameText.getText().toString());
                                if (!"".equals(lastNameText.getText().toString()))
                                    params.put("lastName",lastNameText.getText().toString());
                                // The date must be typed as MM/dd/yyyy. For example, "03/15/1990"
                                // is stored as a Date. "1990-03-15" throws ParseException, which
                                // is swallowed, so dateOfBirth is simply left out.
                                if (!"".equals(dateofBirthText.getText().toString())) {
                                    // SimpleDateFormat is lenient by default, so out-of-range
                                    // parts roll over. For example, "13/01/2000" parses as January
                                    // 1, 2001.
                                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                                    try {
                                        Date date = df.parse(dateofBirthText.getText().toString());
                                        params.put("dateOfBirth",date);
                                    } catch (ParseException e) {
                                        //invalid date
                                    }
                                }
                                // Stored under one key whether the row is titled Social Security
                                // Number or Social Insurance Number.
                                if (!"".equals(socialSecurityNumberText.getText().toString()))
                                    params.put("personalIDNumber",socialSecurityNumberText.getText().toString());

                                if (!"".equals(accountNumberText.getText().toString()))
                                    params.put("accountNumber",accountNumberText.getText().toString());
                                if (!"".equals(routingNumberText.getText().toString()))
                                    params.put("routingNumber",routingNumberText.getText().toString());

                                if (!"".equals(streetAddressText.getText().toString()))
                                    params.put("addressLine1",streetAddressText.getText().toString());
                                if (!"".equals(cityText.getText().toString()))
                                    params.put("addressCity",cityText.getText().toString());
                                if (!"".equals(stateText.getText().toString()))
                                    params.put("addressState",stateText.getText().toString());
                                if (!"".equals(zipText.getText().toString()))
                                    params.put("addressZip",zipText.getText().toString());
                            }
                            else {
                                // This branch fills only bankType, by the same name matching as
                                // above. An unknown type leaves the map empty instead of
                                // returning.
                                HashMap<String,Object> params = new HashMap<String,Object>();
                                String type = accountTypeSpinner.getSelectedItem().toString();
                                if (type != null && type.equals("Personal Account")) {
                                    params.put("bankType", "individual");
                                }
                                else if (type != null && type.equals("Business Account")) {
                                    params.put("bankType", "company");
                                }
                            }
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Shows the ID row only when the account-type spinner is past its prompt entry, so a country
     * change alone never reveals it.
     */
    private void showIdFieldIfTypeChosen() {
        if (accountTypeSpinner.getSelectedItemPosition() > 0) {
            socialSecurityNumberLabel.setVisibility(View.VISIBLE);
            socialSecurityNumberText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the URI to the host activity. It does nothing while the fragment is detached,
     * because the listener is null then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement
     * OnFragmentInteractionListener.
     */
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
        // Clearing the reference keeps the detached activity from being held and makes
        // onButtonPressed a no-op.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the URI passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

}
