/*
 * Holds the league event list shown by LeagueEventFragment. loadEvents fetches the events of one
 * game system and turns each into an EventItem in ALL_EVENTS and ALL_EVENTS_MAP. filterEvents then
 * copies the matching ones into EVENTS and EVENT_MAP, which back the RecyclerView. All state is
 * static and shared, so setFragment and setCaller must run before loading: the callback uses frag
 * for dialogs and caller for adapter refreshes and scrolling. The loading dialog lives on the
 * fragment's progress field, opened before the request and closed when the callback runs.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeagueEventContent {

    /**
     * Filtered view of ALL_EVENTS in the same order, rebuilt from scratch by every filterEvents
     * call.
     */
    public static final List<EventItem> EVENTS = new ArrayList<EventItem>();
    public static final List<EventItem> ALL_EVENTS = new ArrayList<EventItem>();

    /**
     * Keyed by EventItem.id, which is the event's position in the loaded list as a string (see
     * createRealEvent), not the server event id.
     */
    public static final Map<String, EventItem> EVENT_MAP = new HashMap<String, EventItem>();
    public static final Map<String, EventItem> ALL_EVENTS_MAP = new HashMap<String, EventItem>();

    /**
     * Set through setFragment; supplies the activity for dialogs and the progress field, and is
     * dismissed when no events are found.
     */
    public static LeagueEventFragment frag;
    public static RecyclerView caller;
    /**
     * Last filter passed to filterEvents; null or empty means show everything, and loadEvents
     * reapplies it after each reload.
     */
    public static String filterString;

    /**
     * Build the memory structures for the list. Operations here may call up to the instance call to
     * update the display as they complete.
     *
     * @param gameId The game system to load
     */
    public static void loadEvents(final int gameId) {
        // Both lists are emptied before the request, so old entries are gone while the dialog is
        // up, and the adapter is not told until the callback runs.
        clearAllEvents();
        clearTempEvents();
        startLoadingDialog();
        Event.getMyEventsOfTypeLeague(gameId, new BCPEventCallback<ArrayList>() {
            @Override
            public void done(ArrayList array, Exception e) {
                hideLoadingDialog();
                // A failed request and an empty result show the same message, and both close the
                // fragment when Ok is pressed.
                if (e != null) {
                    //show error message
                    AlertDialog.Builder builder = new AlertDialog.Builder(frag.getActivity());
                    builder.setTitle("No events found for that game system.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            frag.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    if (array.size() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(frag.getActivity());
                        builder.setTitle("No events found for that game system.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                frag.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        // Ends as the index of the last event, in server order, whose actualDate
                        // is after now; it stays 0 while a filter is active.
                        int scrollTo = 0;
                        for (int i = 0; i < array.size(); i++) {
                            // Location text is "city state" when both are real, only the state
                            // when city is errCity, only the city when state is errState, and
                            // empty when both are placeholders or either is null.
                            String location = "";
                            if (((Event) array.get(i)).city != null && ((Event) array.get(i)).state != null
                                    && !((Event) array.get(i)).city.equals("errCity") && !((Event) array.get(i)).state.equals("errState")) {
                                location = ((Event) array.get(i)).city + " " + ((Event) array.get(i)).state;
                            } else if (((Event) array.get(i)).city != null && ((Event) array.get(i)).state != null
                                    && ((Event) array.get(i)).city.equals("errCity") && !((Event) array.get(i)).state.equals("errState")) {
                                location = ((Event)array.get(i)).state;
                            }
                            else if (((Event) array.get(i)).city != null && ((Event) array.get(i)).state != null
                                    && !((Event) array.get(i)).city.equals("errCity") && ((Event) array.get(i)).state.equals("errState")) {
                                location = ((Event) array.get(i)).city;
                            }


                            //check date to set default open position
                            Date now = Calendar.getInstance().getTime();
                            if (now.compareTo(((Event) array.get(i)).actualDate) < 0) {
                                if ("".equals(filterString) || filterString == null) {
                                    scrollTo = i;
                                }
                            }
                            // The loop index becomes the item id, so ids are unique within one
                            // load and ALL_EVENTS_MAP never overwrites an entry.
                            addAllEvent(createRealEvent(i, ((Event) array.get(i)).eventName,
                                    location, ((Event) array.get(i)).photoUrl, ((Event) array.get(i)).eventId,
                                    ((Event) array.get(i)).date, ((Event) array.get(i)).gameSystem, ((Event) array.get(i)).sponsored,
                                    ((Event) array.get(i)).teamEvent));
                        }
                        // Keeps three earlier rows above the target: scrollTo 7 gives position 4,
                        // while scrollTo 3 or less leaves 0 and no scroll happens.
                        int scrollPosition = 0;
                        if (scrollTo > 3) {
                            scrollPosition = scrollTo - 3;
                        }
                        // With no filter, EVENTS gets the same order as ALL_EVENTS, so scrollTo
                        // indexes match adapter positions.
                        filterEvents(filterString);
                        caller.getAdapter().notifyDataSetChanged();
                        if (scrollPosition > 0) {
                            caller.scrollToPosition(scrollPosition);
                        }
                    }
                }
            }
        });
    }

    public static void setFragment(LeagueEventFragment frag) {
        LeagueEventContent.frag = frag;
    }

    /**
     * Replaces the fragment's progress with a new non-cancellable dialog; does nothing if
     * setFragment has not been called.
     */
    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading events...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    /**
     * Dismisses only a dialog that is currently showing, so a second call or a missing fragment
     * does nothing.
     */
    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView caller) {
        LeagueEventContent.caller = caller;
    }

    private static void addAllEvent(EventItem event) {
        ALL_EVENTS.add(event);
        ALL_EVENTS_MAP.put(event.id, event);
    }

    private static void addTempEvent(EventItem event) {
        EVENTS.add(event);
        EVENT_MAP.put(event.id, event);
    }

    private static void clearTempEvents() {
        EVENTS.clear();
        EVENT_MAP.clear();
    }

    private static void clearAllEvents() {
        ALL_EVENTS.clear();
        ALL_EVENTS_MAP.clear();
    }

    /**
     * Case-insensitive substring match on eventName; for example, filter "gt" keeps "Spring GT
     * League". Null items or names are skipped. Both branches refresh caller's adapter, so
     * setCaller must have run.
     */
    public static void filterEvents(String filterString) {
        // The filter is stored on this class's filterString field.
        LeagueEventContent.filterString = filterString;
        clearTempEvents();
        if ("".equals(filterString) || filterString == null) {
            for (int i = 0; i < ALL_EVENTS.size(); i++) {
                addTempEvent(ALL_EVENTS.get(i));
            }
            caller.getAdapter().notifyDataSetChanged();
        } else {
            for (int i = 0; i < ALL_EVENTS.size(); i++) {
                if (ALL_EVENTS.get(i) != null && ALL_EVENTS.get(i).eventName != null) {
                    if (ALL_EVENTS.get(i).eventName.toLowerCase().contains(filterString.toLowerCase())) {
                        addTempEvent(ALL_EVENTS.get(i));
                    }
                }
            }
            caller.getAdapter().notifyDataSetChanged();
        }

    }
    /**
     * position becomes the EventItem id as a decimal string, for example 0 becomes "0".
     */
    private static EventItem createRealEvent(int position, String name, String city, String photoUrl,
                                             String eventid, String date, String gameSystem,
                                             boolean sponsored, boolean teamEvent) {
        return new EventItem(String.valueOf(position), name, city, photoUrl, eventid,
                date, gameSystem, sponsored, teamEvent);
    }
}
