/*
 * Collects search criteria: a game-system label from a spinner, an event name, and a from/to date
 * range that starts at ten days ago and ends six months ahead. Tapping a date field opens a
 * DatePickerDialog. whichDatePressed records which field was tapped, and onDateSet later reads it
 * to know which field to fill. The search button turns the chosen label into a numeric game id in
 * two switch steps and posts the dates and the name as sticky EventBus events. It then replaces
 * flContent with an EventFragment created with true as its third argument.
 */
package com.ralvalix.toapp;

import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment for searching events by game system, name and date range.
 * Use the {@link EventSearch#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventSearch extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private OnFragmentInteractionListener mListener;
    /**
     * Holds "from" or "to". It is set in onClick just before a picker opens and read in onDateSet.
     * While it is still null, onDateSet writes to neither field.
     */
    private String whichDatePressed;

    public EventSearch() {
        // Required empty public constructor
    }

    /**
     * No arguments bundle is attached; the fragment reads all its input from its own views.
     */
    public static EventSearch newInstance() {
        EventSearch fragment = new EventSearch();


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_search, container, false);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // The spinner's labels come from R.array.gameSystems. They must match the case strings in
        // onClick exactly, or the search runs with game id -1.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getContext(), R.array.gameSystems, android.R.layout.simple_spinner_dropdown_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        EditText fromDate = (EditText)view.findViewById(R.id.fromDate);
        EditText toDate = (EditText)view.findViewById(R.id.toDate);

        fromDate.setOnClickListener(this);
        toDate.setOnClickListener(this);

        // The default range runs from ten days before today to six months after it, both in the
        // device's default time zone.
        Calendar fromDefault = Calendar.getInstance();
        fromDefault.add(Calendar.DAY_OF_YEAR, -10);

        Calendar toDefault = Calendar.getInstance();
        toDefault.add(Calendar.MONTH, 6);

        // Uses the same MM/dd/yyyy pattern that onClick parses with, so the default texts always
        // parse.
        DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        fromDate.setText(sdf.format(fromDefault.getTime()));
        toDate.setText(sdf.format(toDefault.getTime()));

        Button searchButton = (Button)view.findViewById(R.id.button6);
        searchButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v)
    {
        // Every lookup goes through the clicked view's parent. The date fields, spinner and name
        // field must therefore share one direct parent with the button and the date fields, or
        // these lookups return null.
        EditText fromDate = (EditText)((View)v.getParent()).findViewById(R.id.fromDate);
        EditText toDate = (EditText)((View)v.getParent()).findViewById(R.id.toDate);


        switch (v.getId())
        {
            // search
            case R.id.button6:
                Spinner spinner = (Spinner) ((View)v.getParent()).findViewById(R.id.spinner);
                String gameSystem = spinner.getSelectedItem().toString();

                EditText eName = (EditText)((View)v.getParent()).findViewById(R.id.eventName);
                String eventName = eName.getText().toString();

                DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Date fromDateValue;
                Date toDateValue;
                // If either text fails to parse, the empty catch ends the click with no search
                // started and no message shown.
                try {
                    fromDateValue = sdf.parse(fromDate.getText().toString());
                    toDateValue = sdf.parse(toDate.getText().toString());

                    SearchDates dates = new SearchDates(fromDateValue, toDateValue);

                    // The label is first mapped to an index and then to an id. For example, the
                    // label mapped to index 1 ends as gameId 4. An unmatched label gives -1 at
                    // both steps. Every other id produced here also appears as a second argument
                    // in EventList.onOptionsItemSelected.
                    int gameIndex;
                    EventFragment fragment;
                    switch(gameSystem) {
                        case "Warhammer 40k":
                            gameIndex = 0;
                            break;
                        case "X-Wing":
                            gameIndex = 5;
                            break;
                        case "Warmachine/Hordes":
                            gameIndex = 3;
                            break;
                        case "Age of Sigmar":
                            gameIndex = 1;
                            break;
                        case "Malifaux":
                            gameIndex = 2;
                            break;
                        case "Blood Bowl":
                            gameIndex = 4;
                            break;
                        case "Generic":
                            gameIndex = 6;
                            break;
                        default:
                            gameIndex = -1;
                            break;
                    }
                    int gameId;
                    switch (gameIndex) {
                        case 0:
                            gameId = 1;
                            break;
                        case 1:
                            gameId = 4;
                            break;
                        case 2:
                            gameId = 6;
                            break;
                        case 3:
                            gameId = 2;
                            break;
                        case 4:
                            gameId = 8;
                            break;
                        case 5:
                            gameId = 3;
                            break;
                        case 6:
                            gameId = 0;
                            break;
                        default:
                            gameId = -1;
                            break;
                    }
                    // Sticky posts are kept by EventBus and handed to subscribers that register
                    // later, so the EventFragment created just below can still receive them.
                    // EventBus keeps one sticky event per type, so each search replaces the
                    // previous SearchDates and String.
                    EventBus.getDefault().postSticky(dates);
                    EventBus.getDefault().postSticky(eventName);

                    // True as the third argument is what sets this search list apart from
                    // EventList's menu lists, which all pass false.
                    fragment = EventFragment.newInstance(1, gameId, true);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();
                } catch (ParseException e) {
                }

                break;
            case R.id.fromDate:
                whichDatePressed = "from";
                // date picker
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                // The picker opens at today's date, not at the date already typed in the field.
                DatePickerDialog dpd = new DatePickerDialog(this.getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dpd.show();
                break;
            case R.id.toDate:
                whichDatePressed = "to";
                // date picker
                Calendar c2 = Calendar.getInstance(TimeZone.getDefault());
                DatePickerDialog dpd2 = new DatePickerDialog(this.getContext(), this, c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH));
                dpd2.show();
                break;
        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        EditText returnText = null;
        if(whichDatePressed == "from") {
            returnText = (EditText)this.getView().findViewById(R.id.fromDate);
        } else if(whichDatePressed == "to") {
            returnText = (EditText)this.getView().findViewById(R.id.toDate);
        }

        if(returnText != null) {
            // DatePicker months are zero-based, hence the +1. The text is not zero-padded: month
            // index 2 and day 5 give "3/5/" followed by the year. The MM/dd/yyyy parser in onClick
            // still reads this, because the slashes separate the fields.
            returnText.setText((month+1) + "/" + dayOfMonth + "/" + year);
        }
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
