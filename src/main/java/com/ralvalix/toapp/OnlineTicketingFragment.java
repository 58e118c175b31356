/*
 * Edits the ticketing settings of an event being built in EventCreationActivity, reading and
 * writing that activity's shared data map under the keys numTickets, refundDate and pricingDict.
 * onCreateView fills the fields from the map and attaches a date-and-time picker to the refund
 * field. It then asks BankAccount for an account: for the stored game store when its
 * centralBankAccount flag is set, otherwise for the current User. The account callback either
 * fills the currency spinner and restores price and date, or, when no account comes back, stops
 * typing in the price and refund fields. The save button parses the fields back into the map and
 * dismisses the dialog.
 */
package com.ralvalix.toapp;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shown as a dialog and must be hosted by EventCreationActivity, because onCreateView casts
 * getActivity() to that type and reads its data map.
 */
public class OnlineTicketingFragment extends DialogFragment {

    /**
     * View references set in onCreateView and read later by the click, focus and account
     * callbacks.
     */
    EditText numberOfTicketsValue;
    EditText ticketPriceValue;
    EditText refundDateValue;
    Spinner currencySpinner;

    int numberOfTickets;

    private OnFragmentInteractionListener mListener;

    public OnlineTicketingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_online_ticketing, container, false);
        // The cast throws ClassCastException under any other host; the variable is final so the
        // anonymous listeners below can use it.
        final EventCreationActivity activity = (EventCreationActivity)getActivity();
        numberOfTicketsValue = (EditText) rootView.findViewById(R.id.numberOfTicketsValue);
        ticketPriceValue = (EditText) rootView.findViewById(R.id.ticketPriceValue);
        refundDateValue = (EditText) rootView.findViewById(R.id.refundDateValue);
        // The stored value must be a Date; if the cast or formatting throws, the field is left
        // empty instead.
        if (activity.data.containsKey("refundDate")) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                refundDateValue.setText(formatter.format((Date) activity.data.get("refundDate")));
            }
            catch (Exception e) {
                refundDateValue.setText("");
            }
        }
        // The picker opens when the field gains focus rather than on click, and each focus gain
        // builds a new dialog.
        refundDateValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                            TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                            // DatePicker months are zero-based like Calendar's, so they pass
                            // straight through; seconds are always zero, so a pick of 14:30
                            // formats as "MM/dd/yyyy 14:30:00".
                            Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                                    datePicker.getMonth(),
                                    datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(),
                                    timePicker.getCurrentMinute());

                            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            refundDateValue.setText(formatter.format(calendar.getTime()));
                            // The dialog closes only after the text is written, so the parse on
                            // save reads the same pattern back.
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setView(dialogView);
                    alertDialog.show();
                }
            }
        });
        currencySpinner = (Spinner) rootView.findViewById(R.id.currencySpinner);

        Integer numTickets;

        // The cast assumes numTickets was stored as an Integer, as the save handler does.
        if (activity.data.containsKey("numTickets")) {
            numTickets = (Integer) activity.data.get("numTickets");
            numberOfTicketsValue.setText(numTickets.toString());
        }

        // Captured because inside the anonymous listener "this" is the listener, not the fragment
        // to dismiss.
        final OnlineTicketingFragment currentFragment = this;
        Button button = (Button)rootView.findViewById(R.id.saveTicketingButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty or non-numeric text throws; the toast is shown, the stored numTickets
                    // stays as it was, and the handler carries on.
                    int parsedTickets = Integer.parseInt(numberOfTicketsValue.getText().toString());
                    activity.data.put("numTickets", parsedTickets);
                }
                catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "You must enter a valid number of tickets.", Toast.LENGTH_SHORT).show();
                }
                final Date refundDate;
                // A failed parse is ignored and leaves any earlier refundDate in the map
                // untouched.
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    refundDate = formatter.parse(refundDateValue.getText().toString());
                    activity.data.put("refundDate", refundDate);
                }
                catch (Exception e) {

                }
                // An empty price field skips pricing altogether, so an existing pricingDict is
                // kept.
                if (!"".equals(ticketPriceValue.getText().toString())) {
                    try {
                        int ticketPrice;
                        // This scaled double is used only for the zero test below.
                        double price = Double.parseDouble(ticketPriceValue.getText().toString()) * 100;
                        // BigDecimal.valueOf works from the double's shortest decimal form, so
                        // "12.5" becomes 12.5, then 1250 after movePointRight(2); intValue drops
                        // further digits, so "1.999" gives 199.
                        ticketPrice = BigDecimal.valueOf(Double.parseDouble(ticketPriceValue.getText().toString())).movePointRight(2).intValue();
                        // Keyed by the spinner's label; with no item selected getSelectedItem
                        // returns null, the toString throws, and the price toast is shown.
                        String currencyString = currencySpinner.getSelectedItem().toString();
                        // A fresh one-entry map, so saving replaces any price stored under another
                        // currency.
                        HashMap<String, Integer> pricingDict = new HashMap<String, Integer>();
                        pricingDict.put(currencyString, ticketPrice);
                        // A price of exactly zero removes the key, so a free event keeps no
                        // pricingDict at all.
                        if (price != 0.0) {
                            activity.data.put("pricingDict", pricingDict);
                        }
                        else {
                            activity.data.remove("pricingDict");
                        }

                    } catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), "You must enter a valid ticket price.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs even after a toast, so bad input still closes the dialog with the earlier
                // values left in the map.
                currentFragment.dismiss();
            }
        });

        // Picks the account source: the game store's account when its centralBankAccount flag is
        // set, otherwise the current user's.
        if (activity.data.containsKey("gameStore") && ((BCPGameStore)activity.data.get("gameStore")).centralBankAccount) {
            BankAccount.bankAccountWithGameStore((BCPGameStore)activity.data.get("gameStore"), this.getContext(), new BCPBankAccountCallback<BankAccount>() {
                @Override
                public void done(BankAccount bankAccount, Exception e) {
                    // With no account, TYPE_NULL stops keyboard entry, the hint shows 0, and
                    // dropping the focus listener keeps the refund picker from opening.
                    if (bankAccount == null) {
                        ticketPriceValue.setInputType(InputType.TYPE_NULL);
                        ticketPriceValue.setHint("0");
                        refundDateValue.setInputType(InputType.TYPE_NULL);
                        refundDateValue.setOnFocusChangeListener(null);
                    } else {
                        if (bankAccount.availableCurrencies != null) {
                            // The adapter must be in place before the lookup below, since getCount
                            // and getItemAtPosition read the currency list.
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, bankAccount.availableCurrencies);
                            currencySpinner.setAdapter(dataAdapter);
                        }

                        // For each stored entry, the loop keeps the last spinner position whose
                        // label matches and falls back to 0; the amount is divided by 100.0, so
                        // 1250 shows as "12.5".
                        if (activity.data.containsKey("pricingDict")) {
                            HashMap<String, Integer> priceDict = (HashMap<String, Integer>) activity.data.get("pricingDict");
                            Iterator it = priceDict.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry) it.next();
                                int index = 0;
                                for (int i = 0; i < currencySpinner.getCount(); i++) {
                                    if (pair.getKey().equals(currencySpinner.getItemAtPosition(i))) {
                                        index = i;
                                    }
                                }
                                currencySpinner.setSelection(index);
                                Double priceValue = (Double.valueOf(((Integer) pair.getValue()).doubleValue()) / 100.0);
                                ticketPriceValue.setText(priceValue.toString());
                            }
                        }

                        // Reformats the refund date again after the account arrives, clearing the
                        // field if the value is not a Date.
                        if (activity.data.containsKey("refundDate")) {
                            try {
                                Date date = (Date) activity.data.get("refundDate");
                                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                refundDateValue.setText(formatter.format(date.getTime()));
                            } catch (Exception e1) {
                                refundDateValue.setText("");
                            }
                        }
                    }
                }
            });
        }
        else {
            // Same handling as the game-store branch, but for the current user's account.
            BankAccount.bankAccountWithUser(User.getCurrentUser(), this.getContext(), new BCPBankAccountCallback<BankAccount>() {
                @Override
                public void done(BankAccount bankAccount, Exception e) {
                    if (bankAccount == null) {
                        ticketPriceValue.setInputType(InputType.TYPE_NULL);
                        ticketPriceValue.setHint("0");
                        refundDateValue.setInputType(InputType.TYPE_NULL);
                        refundDateValue.setOnFocusChangeListener(null);
                    }
                    else {
                        if (bankAccount.availableCurrencies != null) {
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, bankAccount.availableCurrencies);
                            currencySpinner.setAdapter(dataAdapter);
                        }

                        if (activity.data.containsKey("pricingDict")) {
                            HashMap<String, Integer> priceDict = (HashMap<String, Integer>) activity.data.get("pricingDict");
                            Iterator it = priceDict.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry) it.next();
                                int index = 0;
                                for (int i = 0; i < currencySpinner.getCount(); i++) {
                                    if (pair.getKey().equals(currencySpinner.getItemAtPosition(i))) {
                                        index = i;
                                    }
                                }
                                currencySpinner.setSelection(index);
                                Double priceValue = (Double.valueOf(((Integer) pair.getValue()).doubleValue()) / 100.0);
                                ticketPriceValue.setText(priceValue.toString());
                            }
                        }

                        if (activity.data.containsKey("refundDate")) {
                            try {
                                Date date = (Date) activity.data.get("refundDate");
                                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                refundDateValue.setText(formatter.format(date.getTime()));
                            } catch (Exception e1) {
                                refundDateValue.setText("");
                            }
                        }
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Contract for a host that receives a Uri from the fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
