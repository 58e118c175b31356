/*
 * Dialog that sets a round timer for the current event, either starting now for a number of
 * minutes or running between two picked date-times. When the view is created it checks whether the
 * screen in flContent is a SeatedPairingFragment. That choice then selects SeatedPairingContent or
 * PairingsContent for the event, the round number and, after a start-now timer is saved, the
 * observeTimer call. Both paths call setupTimerWithStartTime with start, end, a duration in
 * seconds and the round, and show a non-cancelable progress dialog until the callback arrives.
 * Tapping the start or end label opens a date and time picker that writes startDate or endDate.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimerOptionsFragment extends DialogFragment implements View.OnClickListener{

    private Button startNowButton;
    private Button scheduleButton;
    private Button cancelButton;
    private EditText timerLength;
    private TextView startTime;
    private TextView endTime;
    private FullEvent event;
    /**
     * Fixed when the view is created; roundNo and the start-now success path both choose their
     * content class by it.
     */
    private boolean seated;
    private ProgressDialog progress;

    /**
     * Both stay null until picked, and the schedule button refuses while either is null.
     */
    private java.util.Date startDate = null;
    private java.util.Date endDate = null;

    private OnFragmentInteractionListener mListener;

    public TimerOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_timer_options, container, false);

        // The event is read once when the view is created. It stays null when no event is loaded,
        // and both the start-now and schedule buttons refuse in that case. The seated (board-game) screen under this
        // dialog keeps its event and round in SeatedPairingContent.
        seated = getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SeatedPairingFragment;
        if(seated){
            event = SeatedPairingContent.currentEvent;
        }
        else if(PairingsContent.currentEvent != null){
            event = PairingsContent.currentEvent;
        }
        else{
            event = null;
        }

        startNowButton = (Button)layout.findViewById(R.id.startNowButton);
        scheduleButton = (Button)layout.findViewById(R.id.scheduleTimerButton);
        cancelButton = (Button)layout.findViewById(R.id.cancelTimerButton);

        // Closes the dialog without saving anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        timerLength = (EditText)layout.findViewById(R.id.timerLength);
        startTime = (TextView) layout.findViewById(R.id.timerStart);
        endTime = (TextView) layout.findViewById(R.id.timerEnd);

        // Both labels share this fragment's onClick, which uses the view id to decide which date
        // the picker sets.
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //make sure that a start and end time have been entered
                if(startDate == null || endDate == null){
                    sendToast(getContext(), Toast.LENGTH_SHORT, "You must enter both start and end times.");
                    return;
                }

                // The event is checked after the times, so missing times are reported first.
                if(event == null){
                    sendToast(getContext(), Toast.LENGTH_SHORT, "An error occurred while saving your timer.");
                    return;
                }

                // Equal start and end times are refused by this check. The duration
                // is whole seconds: 18:00 to 19:30 is 5,400,000 ms / 1000 = 5400. Picked times
                // have minute precision, so the division is exact.
                if(!endDate.after(startDate)){
                    sendToast(getContext(), Toast.LENGTH_SHORT, "End time must be after start time.");
                    return;
                }

                //get the duration of the timer in seconds
                int duration = new Long(
                        ( (endDate.getTime() - startDate.getTime()) / 1000 )
                ).intValue();

                // The progress dialog cannot be cancelled by the user; both callback branches hide
                // it.
                showProgress(getContext(), "Loading", "Saving timer settings...");

                // roundNo() is read when the button is pressed, not when the dialog opened.
                event.setupTimerWithStartTime(startDate, endDate, duration, roundNo(), new BCPStringCallback<String>() {
                    @Override
                    public void done(String object, Exception e) {
                        // Unlike start-now, a scheduled timer does not call observeTimer.
                        if(e == null){
                            hideProgress();
                            sendToast(getContext(), Toast.LENGTH_SHORT, "Timer set.");
                            dismiss();
                        }
                        else{
                            hideProgress();
                            // Every failure from this save shows this same message.
                            sendToast(getContext(), Toast.LENGTH_SHORT, "The timer length you have entered is invalid.");
                            return;
                        }
                    }
                });
            }
        });

        startNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so " 15 " is read as 15.
                String e1 = timerLength.getText().toString().trim();

                // The event is checked before the length, so with no event the save error shows
                // even when the length is empty.
                if(event == null){
                    sendToast(getContext(), Toast.LENGTH_SHORT, "An error occurred while saving your timer.");
                    return;
                }

                //make sure they entered a length
                if(e1.isEmpty()){
                    sendToast(getContext(), Toast.LENGTH_SHORT, "You must enter a timer length.");
                    return;
                }

                try{
                    // The length is in minutes. Non-numeric text throws NumberFormatException,
                    // which the catch below handles. Zero or a negative number is refused.
                    int duration = Integer.parseInt(e1);

                    if(duration <= 0){
                        sendToast(getContext(), Toast.LENGTH_SHORT, "The timer length you have entered is invalid.");
                        return;
                    }

                    // The start is the current moment in the device's default time zone.
                    Calendar calendar = Calendar.getInstance();

                    java.util.Date start = calendar.getTime();

                    // With duration 90, end falls 1 hour 30 minutes after start.
                    calendar.add(Calendar.MINUTE, duration);

                    java.util.Date end = calendar.getTime();

                    showProgress(getContext(), "Loading","Saving timer settings...");

                    // Minutes become seconds here: 90 gives 5400. Above 35,791,394 minutes the int
                    // product overflows and wraps.
                    event.setupTimerWithStartTime(start, end, duration*60, roundNo(), new BCPStringCallback<String>() {
                        @Override
                        public void done(String object, Exception e) {
                            if(e == null){
                                hideProgress();
                                sendToast(getContext(), Toast.LENGTH_SHORT, "Timer set.");
                                // After success, observeTimer is called with the same round on
                                // whichever content class supplied the event.
                                if(seated){
                                    SeatedPairingContent.observeTimer(roundNo());
                                }
                                else{
                                    PairingsContent.observeTimer(roundNo());
                                }
                                dismiss();
                            }
                            else{
                                hideProgress();
                                sendToast(getContext(), Toast.LENGTH_SHORT, "The timer length you have entered is invalid.");
                            }
                        }
                    });
                }
                catch (Exception ex){
                    sendToast(getActivity().getApplicationContext(), Toast.LENGTH_SHORT, "The timer length you have entered is invalid.");
                }
            }
        });

        return layout;
    }

    /**
     * Each tap builds a new picker view and dialog. The view id decides whether the Set button
     * writes startDate or endDate, and any other id leaves the dialog unshown.
     */
    @Override
    public void onClick(View v){
        AlertDialog d;

        //get the custom date time picker view
        final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);

        d = new AlertDialog.Builder(getActivity()).create();

        switch(v.getId()){
            case R.id.timerStart:
                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePicker datePicker = (DatePicker)dialogView.findViewById(R.id.date_picker);
                        TimePicker t = (TimePicker)dialogView.findViewById(R.id.time_picker);
                        // DatePicker months and Calendar months both count from 0, so they match.
                        // Hours are 0 to 23, and seconds and milliseconds are zero in the device's
                        // default zone.
                        Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), t.getCurrentHour(), t.getCurrentMinute());
                        // Nothing here compares this with endDate; the schedule button checks the
                        // order.
                        startDate = c.getTime();

                        // Seconds in the shown text are always ":00" because the picker has minute
                        // precision.
                        SimpleDateFormat  format= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        startTime.setText(format.format(c.getTime()));

                        d.dismiss();
                    }
                });

                //build and display the dialog
                d.setView(dialogView);
                d.show();
                break;

            case R.id.timerEnd:
                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePicker datePicker = (DatePicker)dialogView.findViewById(R.id.date_picker);
                        TimePicker t = (TimePicker)dialogView.findViewById(R.id.time_picker);
                        Calendar c = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), t.getCurrentHour(), t.getCurrentMinute());
                        // Stored as picked; the schedule button rejects it there if it is not
                        // after startDate.
                        endDate = c.getTime();

                        SimpleDateFormat  format= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        endTime.setText(format.format(c.getTime()));

                        d.dismiss();
                    }
                });

                d.setView(dialogView);
                d.show();
                break;

            default:
                break;
        }
    }

    /**
     * Read on every call rather than cached, so it returns the content class's current round at
     * that moment.
     */
    private int roundNo() {
        return seated ? SeatedPairingContent.getRoundNo() : PairingsContent.getRoundNo();
    }

    public void sendToast(Context context, int length, CharSequence message) {
        Toast.makeText(context, message, length).show();
    }

    /**
     * Each call builds a new dialog and replaces the field, and it cannot be dismissed by back or
     * outside taps.
     */
    public void showProgress(Context context, String title, String message){
        progress = new ProgressDialog(context);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress(){
        if(progress != null && progress.isShowing()){
            // dismiss() removes the dialog's window; showProgress always replaces it with a new
            // one.
            progress.dismiss();
        }
    }

    /**
     * Forwards to the host only while attached; after onDetach the listener is null and nothing
     * happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails when the dialog is attached.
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
