/*
 * Fills a form from the host activity's shared data map, then writes the edited views back into it
 * through collect() before any screen replaces this one and before saving. Store and score card
 * lists load in the background into spinners, where position 0 means none. Saving checks the
 * required keys, then creates a new FullEvent or copies the map onto the event being edited and
 * saves it, updating player soft scores when the activity says they changed. Either path ends in
 * finished(), which opens the saved event or shows an error.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The event create/edit form. Every field lives in the host EventCreationActivity's data map:
 * the form is filled from it, and writes back to it before it opens another screen or saves, so
 * the screens it opens can come back to a new instance of it.
 */
public class EventCreation1 extends Fragment implements View.OnClickListener {

    // Switch ids and the data keys they stand for, index for index.
    private static final int[] SWITCH_IDS = {R.id.swPasswords, R.id.swPasswordlessScoring, R.id.swRankedTables,
            R.id.swHideLists, R.id.swPairByBattlePoints, R.id.swOnlineReg, R.id.swHidePlacings, R.id.swListsLocked,
            R.id.swTeamEvent, R.id.swDoublesEvent, R.id.swITCEvent, R.id.swScorecardRequired};
    /**
     * Must match SWITCH_IDS in length and order: both loops index these arrays by
     * SWITCH_IDS.length, so a missing key would throw and a swapped one would store a switch under
     * the wrong key.
     */
    private static final String[] SWITCH_KEYS = {"passwords", "passwordlessScoring", "rankedTables",
            "hideLists", "pairByBattlePoints", "usingOnlineReg", "hidePlacings", "listsLocked",
            "teamEvent", "doublesEvent", "ITCEvent", "scorecardRequired"};
    /**
     * These three switches are not top-level keys; they are read from and written to the nested
     * "listOptions" map.
     */
    private static final int[] LIST_OPTION_IDS = {R.id.swAllowsText, R.id.swAllowsImages, R.id.swAllowsFiles};
    private static final String[] LIST_OPTION_KEYS = {"allowsText", "allowsImages", "allowsFiles"};

    /**
     * HH is a 24-hour clock, so a 2:30 pm start shows its hour as 14; formatting uses the device's
     * default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    private OnFragmentInteractionListener mListener;
    /**
     * Set in onCreateView by casting the host, so a host other than EventCreationActivity throws
     * there; collect() and save() need it and root to be set.
     */
    private EventCreationActivity activity;
    private View root;
    /**
     * Null until onCreateView runs, which is why setLocation checks it.
     */
    private TextView locationValue;
    private Spinner storeSpinner;
    private Spinner scorecardSpinner;
    // Null until loaded; the spinners write to data only once their lists are in.
    private ArrayList<BCPGameStore> stores;
    /**
     * Same rule as stores: item i of this list is spinner position i + 1.
     */
    private ArrayList<ScoreCard> scoreCards;
    /**
     * Shown while saving and dismissed by finished().
     */
    public ProgressDialog progress;

    public EventCreation1() {
        // Required empty public constructor
    }

    public static EventCreation1 newInstance() {
        return new EventCreation1();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_event_creation1, container, false);
        activity = (EventCreationActivity) getActivity();
        HashMap<String, Object> data = activity.data;
        // Decides both which fields are locked below and whether save() creates or updates.
        boolean editing = activity.event != null;

        // A new event takes its game type from the chosen game system.
        BCPGameSystem gameSystem = (BCPGameSystem) data.get("gameSystem");
        // Only filled when absent, so a gameType already in the map survives when the form is
        // rebuilt after another screen.
        if (!data.containsKey("gameType") && gameSystem != null) {
            data.put("gameType", gameSystem.code);
        }

        // setText skips null values and writes others with toString, so a stored Integer 4 shows
        // as "4" and a missing key leaves the field blank.
        setText(R.id.eventNameValue, data.get("eventName"));
        setText(R.id.numberOfRoundsValue, data.get("numberOfRounds"));
        setText(R.id.startingTableValue, data.get("startingTable"));
        setText(R.id.eventDescriptionValue, data.get("eventDescription"));
        setText(R.id.photoUrlValue, data.get("photoUrl"));
        setText(R.id.externalUrlValue, data.get("externalUrl"));
        setText(R.id.marginOfVictoryForTieValue, data.get("marginOfVictoryForTie"));
        setText(R.id.matchWinsForTieValue, data.get("matchWinsForTie"));
        showDate(R.id.eventDateValue, "eventDate");
        showDate(R.id.eventEndDateValue, "eventEndDate");

        if (gameSystem != null) {
            ((TextView) root.findViewById(R.id.gameSystemValue)).setText(gameSystem.name);
        }
        locationValue = (TextView) root.findViewById(R.id.locationValue);
        // The map holds a Location object here, not text; only its name is shown.
        if (data.get("location") != null) {
            locationValue.setText(((Location) data.get("location")).name);
        }

        // isOn treats a missing key as off, so a new event starts with every switch unchecked.
        for (int i = 0; i < SWITCH_IDS.length; i++) {
            ((Switch) root.findViewById(SWITCH_IDS[i])).setChecked(isOn(data.get(SWITCH_KEYS[i])));
        }
        // A missing listOptions map allows every list format, as FullEvent reads it.
        HashMap listOptions = (HashMap) data.get("listOptions");
        for (int i = 0; i < LIST_OPTION_IDS.length; i++) {
            ((Switch) root.findViewById(LIST_OPTION_IDS[i])).setChecked(listOptions == null || isOn(listOptions.get(LIST_OPTION_KEYS[i])));
        }
        // FullEvent.save writes neither the store nor the team/doubles flags, so they are fixed
        // once the event exists.
        root.findViewById(R.id.swTeamEvent).setEnabled(!editing);
        root.findViewById(R.id.swDoublesEvent).setEnabled(!editing);

        storeSpinner = (Spinner) root.findViewById(R.id.storeSpinner);
        storeSpinner.setEnabled(!editing);
        scorecardSpinner = (Spinner) root.findViewById(R.id.scorecardSpinner);
        // Without a current user the store list never loads; stores stays null and collect() then
        // leaves "gameStore" as it is.
        loadStores();
        // Without a game system row no score cards load, so scoreCards stays null and collect()
        // leaves "scorecard" untouched.
        if (gameSystem != null && gameSystem.parseSelf != null) {
            loadScoreCards(gameSystem.parseSelf.getObjectId());
        }

        int[] clickIds = {R.id.eventDateValue, R.id.eventEndDateValue, R.id.btnLocation, R.id.btnOnlineTicketing,
                R.id.btnPairingMetrics, R.id.btnPlacingMetrics, R.id.btnMissions, R.id.btnSoftScores, R.id.btnSaveEvent};
        // All these views share this fragment as listener; onClick tells them apart by id.
        for (int id : clickIds) {
            root.findViewById(id).setOnClickListener(this);
        }
        // Missions are fetched only for these game system codes (MissionSelectionContent).
        boolean hasMissions = gameSystem != null && (gameSystem.code == 1 || gameSystem.code == 2 || gameSystem.code == 4);
        // GONE also removes the button's space from the layout, not just its drawing.
        root.findViewById(R.id.btnMissions).setVisibility(hasMissions ? View.VISIBLE : View.GONE);

        return root;
    }

    /**
     * Called by the location picker (LocationFragment and its adapter) after it stored the chosen
     * location under "location".
     */
    public void setLocation(String name) {
        if (locationValue != null) {
            locationValue.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.eventDateValue) {
            pickDate("eventDate", (TextView) v);
        } else if (id == R.id.eventEndDateValue) {
            pickDate("eventEndDate", (TextView) v);
        } else if (id == R.id.btnLocation) {
            // Registers this form so the picker can call setLocation; the picker opens as a dialog
            // over the form, which keeps its views, so no collect() is needed first.
            LocationContent.setCreationFragment(this);
            LocationFragment.newInstance(1).show(getActivity().getSupportFragmentManager(), "Location");
        } else if (id == R.id.btnOnlineTicketing) {
            // The ticketing dialog reads the chosen store, so the form is stored first.
            collect();
            new OnlineTicketingFragment().show(getActivity().getSupportFragmentManager(), "Online Ticketing");
        } else if (id == R.id.btnPairingMetrics || id == R.id.btnPlacingMetrics) {
            boolean pairings = id == R.id.btnPairingMetrics;
            // Returns before collect() or any navigation, so nothing on the form changes.
            if (activity.data.get(pairings ? "pairingMetrics" : "placingMetrics") == null) {
                Toast.makeText(getContext(), "This game system has no metrics to set.", Toast.LENGTH_SHORT).show();
                return;
            }
            open(MetricsFragment.newInstance(1, pairings ? MetricsContent.METRICS_TYPE_PAIRINGS : MetricsContent.METRICS_TYPE_PLACINGS));
        } else if (id == R.id.btnMissions) {
            open(MissionSelectionFragment.newInstance(1));
        } else if (id == R.id.btnSoftScores) {
            open(new SoftScoreCreationFragment());
        } else if (id == R.id.btnSaveEvent) {
            save();
        }
    }

    /**
     * The screens opened here replace this form and come back to a new one, as MetricsFragment
     * does, so the form is stored in data first.
     */
    private void open(Fragment fragment) {
        // Must run before replace: once this fragment is replaced its views are gone and unsaved
        // edits would be lost.
        collect();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }

    private void pickDate(final String key, final TextView field) {
        final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        // A stored date presets both pickers; without one they keep their own starting values.
        if (activity.data.get(key) != null) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) activity.data.get(key));
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // DatePicker months and Calendar months both count from 0, so the month passes
                // through unchanged; seconds and milliseconds are zero.
                Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                // Dates go straight into the map here, since collect() never reads the date
                // fields.
                activity.data.put(key, calendar.getTime());
                field.setText(DATE_FORMAT.format(calendar.getTime()));
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    private void loadStores() {
        if (User.getCurrentUser() == null) {
            return;
        }
        User.getCurrentUser().loadAvailableGameStores(new BCPStringCallback<String>() {
            @Override
            public void done(String result, Exception e) {
                // The callback can arrive after the fragment is gone, so it stops unless still
                // added; a null store list leaves the spinner empty and stores null.
                if (!isAdded() || User.getCurrentUser().gameStores == null) {
                    return;
                }
                stores = User.getCurrentUser().gameStores;
                ArrayList<String> names = new ArrayList<>();
                // Position 0 is "No store", so store i sits at i + 1: with stores [A, B] and B
                // already chosen, selected becomes 2.
                names.add("No store");
                int selected = 0;
                BCPGameStore current = (BCPGameStore) activity.data.get("gameStore");
                for (int i = 0; i < stores.size(); i++) {
                    names.add(stores.get(i).parseSelf.getString("name"));
                    // Compared by objectId, since the map may hold a different object for the same
                    // store row.
                    if (current != null && current.parseSelf != null
                            && current.parseSelf.getObjectId().equals(stores.get(i).parseSelf.getObjectId())) {
                        selected = i + 1;
                    }
                }
                storeSpinner.setAdapter(spinnerAdapter(names));
                storeSpinner.setSelection(selected);
            }
        });
    }

    private void loadScoreCards(String gameSystemId) {
        ScoreCard.loadScoreCards(getContext(), gameSystemId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList result, Exception e) {
                // A null result leaves scoreCards null, so collect() will not touch the stored
                // scorecard.
                if (!isAdded() || result == null) {
                    return;
                }
                scoreCards = result;
                ArrayList<String> names = new ArrayList<>();
                names.add("No scorecard");
                int selected = 0;
                ScoreCard current = (ScoreCard) activity.data.get("scorecard");
                for (int i = 0; i < scoreCards.size(); i++) {
                    names.add(scoreCards.get(i).scoreCardName);
                    if (current != null && scoreCards.get(i).objectId.equals(current.objectId)) {
                        selected = i + 1;
                    }
                }
                scorecardSpinner.setAdapter(spinnerAdapter(names));
                scorecardSpinner.setSelection(selected);
            }
        });
    }

    private ArrayAdapter<String> spinnerAdapter(ArrayList<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Writes the form into data. Empty or unparsable required fields are removed, so the create
     * check sees them as missing.
     */
    private void collect() {
        HashMap<String, Object> data = activity.data;
        String name = text(R.id.eventNameValue);
        // text() trims, so a name of only spaces counts as empty and is removed.
        if (name.length() > 0) {
            data.put("eventName", name);
        } else {
            data.remove("eventName");
        }
        // No default here, so a blank or non-numeric round count removes the key and save()
        // refuses.
        putInt("numberOfRounds", R.id.numberOfRoundsValue, null);
        // createNewEventWithData stores startingTable unchecked, and Parse refuses a null.
        putInt("startingTable", R.id.startingTableValue, 1);
        // Blank or non-numeric tie values become 0, for example "" or "abc" give 0.
        putInt("marginOfVictoryForTie", R.id.marginOfVictoryForTieValue, 0);
        putInt("matchWinsForTie", R.id.matchWinsForTieValue, 0);
        // Description and external URL are stored even when empty, unlike the photo URL.
        data.put("eventDescription", text(R.id.eventDescriptionValue));
        data.put("externalUrl", text(R.id.externalUrlValue));
        if (text(R.id.photoUrlValue).length() > 0) {
            data.put("photoUrl", text(R.id.photoUrlValue));
        } else {
            data.remove("photoUrl");
        }

        for (int i = 0; i < SWITCH_IDS.length; i++) {
            data.put(SWITCH_KEYS[i], ((Switch) root.findViewById(SWITCH_IDS[i])).isChecked());
        }
        HashMap<String, Boolean> listOptions = new HashMap<>();
        for (int i = 0; i < LIST_OPTION_IDS.length; i++) {
            listOptions.put(LIST_OPTION_KEYS[i], ((Switch) root.findViewById(LIST_OPTION_IDS[i])).isChecked());
        }
        data.put("listOptions", listOptions);

        // Skipped until the list loads, so a quick tap cannot erase a store chosen earlier;
        // position 0 removes the key.
        if (stores != null) {
            int pos = storeSpinner.getSelectedItemPosition();
            if (pos > 0) {
                data.put("gameStore", stores.get(pos - 1));
            } else {
                data.remove("gameStore");
            }
        }
        if (scoreCards != null) {
            int pos = scorecardSpinner.getSelectedItemPosition();
            // Position 0 stores null rather than removing the key, and the edit path copies that
            // null onto the event.
            data.put("scorecard", pos > 0 ? scoreCards.get(pos - 1) : null);
        }
    }

    private void save() {
        collect();
        final HashMap<String, Object> data = activity.data;
        // eventDate is only ever set by the date picker; location is checked for null as well as
        // presence.
        if (!data.containsKey("eventName") || !data.containsKey("numberOfRounds") || !data.containsKey("eventDate")
                || data.get("location") == null) {
            Toast.makeText(getContext(), "You must enter a name, number of rounds, date and location.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Not cancelable, so the form cannot be used again until finished() dismisses it.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Saving");
        progress.setMessage("Saving your event...");
        progress.setCancelable(false);
        progress.show();

        if (activity.event == null) {
            FullEvent.createNewEventWithData(data, new BCPFullEventCallback<FullEvent>() {
                @Override
                public void done(FullEvent result, Exception e) {
                    finished(result, e);
                }
            });
        } else {
            // The casts rely on collect() having just run: numberOfRounds passed the check, and
            // the tie and starting table keys always hold an Integer because they have defaults.
            final FullEvent event = activity.event;
            event.eventName = (String) data.get("eventName");
            event.numberOfRounds = (Integer) data.get("numberOfRounds");
            event.eventDate = (Date) data.get("eventDate");
            event.eventEndDate = (Date) data.get("eventEndDate");
            event.location = (Location) data.get("location");
            event.eventDescription = (String) data.get("eventDescription");
            event.externalUrl = (String) data.get("externalUrl");
            event.photoUrl = (String) data.get("photoUrl");
            event.passwordsEnabled = isOn(data.get("passwords"));
            event.passwordlessScoring = isOn(data.get("passwordlessScoring"));
            event.rankedTables = isOn(data.get("rankedTables"));
            event.hideLists = isOn(data.get("hideLists"));
            event.pairByBattlePoints = isOn(data.get("pairByBattlePoints"));
            event.usingOnlineReg = isOn(data.get("usingOnlineReg"));
            event.hidePlacings = isOn(data.get("hidePlacings"));
            event.listsLocked = isOn(data.get("listsLocked"));
            event.scorecardRequired = isOn(data.get("scorecardRequired"));
            // eventType carries the ITC flag (FullEvent's constructor copies it into ITCEvent).
            event.ITCEvent = isOn(data.get("ITCEvent")) ? 1 : 0;
            event.eventType = event.ITCEvent;
            event.startingTable = (Integer) data.get("startingTable");
            event.marginOfVictoryForTie = (Integer) data.get("marginOfVictoryForTie");
            event.matchWinsForTie = (Integer) data.get("matchWinsForTie");
            // Kept from the event when the ticketing screen never set a count.
            if (data.get("numTickets") != null) {
                event.numTickets = (Integer) data.get("numTickets");
            }
            // These keys come from other screens; a key none of them set copies null onto the
            // event.
            event.pricingDict = (HashMap) data.get("pricingDict");
            event.refundDate = (Date) data.get("refundDate");
            event.listOptions = (HashMap<String, Boolean>) data.get("listOptions");
            event.pairingMetrics = (ArrayList<HashMap>) data.get("pairingMetrics");
            event.placingMetrics = (ArrayList<HashMap>) data.get("placingMetrics");
            event.scorecard = (ScoreCard) data.get("scorecard");
            event.softScores = (ArrayList<BCPSoftScoreCreationModel>) data.get("softScores");
            // Missions chosen on this edit (MissionSelectionFragment) replace the stored ones.
            for (String missionKey : new String[]{"ITCMissions", "WHMissions", "AoSMissions"}) {
                if (data.containsKey(missionKey)) {
                    event.parseSelf.put(missionKey, data.get(missionKey));
                }
            }

            // finished() runs exactly once on each branch, after the soft score update when one is
            // needed.
            event.save(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception e) {
                    // Changed soft score definitions are pushed to the players' scores too.
                    if (e == null && activity.softScoresChanged) {
                        event.updatePlayerSoftScores(activity, new BCPStringCallback<String>() {
                            @Override
                            public void done(String result, Exception e) {
                                finished(event, e);
                            }
                        });
                    } else {
                        finished(event, e);
                    }
                }
            });
        }
    }

    /**
     * Opens the saved event in EventActivity; CLEAR_TOP replaces an EventActivity that started
     * the edit, so it shows the saved values.
     */
    private void finished(FullEvent event, Exception e) {
        // Guarded because the dialog may already be gone when the callback arrives.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // On failure the form stays open with its data, so saving can be tried again.
        if (e != null || event == null) {
            Toast.makeText(activity, "An error occurred while saving your event.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, EventActivity.class);
        intent.putExtra("eventId", event.eventId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Closes the creation activity so Back does not return to the form.
        activity.finish();
    }

    private String text(int id) {
        // Trimmed, so " 5 " parses as 5 in putInt.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    private void setText(int id, Object value) {
        if (value != null) {
            ((TextView) root.findViewById(id)).setText(value.toString());
        }
    }

    private void showDate(int id, String key) {
        if (activity.data.get(key) != null) {
            ((TextView) root.findViewById(id)).setText(DATE_FORMAT.format((Date) activity.data.get(key)));
        }
    }

    /**
     * An empty or unparsable value stores the default, or removes the key when it is null.
     */
    private void putInt(String key, int id, Integer defaultValue) {
        try {
            // "5.0", a blank field and a value beyond the int range all throw
            // NumberFormatException and take the fallback.
            activity.data.put(key, Integer.parseInt(text(id)));
        } catch (NumberFormatException e) {
            if (defaultValue != null) {
                activity.data.put(key, defaultValue);
            } else {
                activity.data.remove(key);
            }
        }
    }

    /**
     * Flags come as Booleans, except ITCEvent on the edit path, which is FullEvent's int.
     */
    private static boolean isOn(Object value) {
        // Only 1 counts as on, so 0 or 2 are off; null and any other type are off too.
        if (value instanceof Integer) {
            return (Integer) value == 1;
        }
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws during attach if the host does not implement the listener, so the fragment cannot
        // be shown in such an activity.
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
