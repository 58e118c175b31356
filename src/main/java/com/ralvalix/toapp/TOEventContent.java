/*
 * Holds the event list shown by the event screen, in static state shared with its fragment and
 * RecyclerView. loadEvents clears everything, shows a progress dialog and fetches events by the
 * fragment's search or type settings. Each result becomes an EventItem in ALL_EVENTS, and
 * filterEvents then copies the matching subset into EVENTS for the adapter. setCaller must be
 * called before loading, since the callback uses the RecyclerView without a null check. The last
 * filter text is kept so that a reload reapplies it.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event content that the EventFragment uses to display the events.
 */

public class TOEventContent {

    /**
     * A list of event items.
     */
    public static final List<EventItem> EVENTS = new ArrayList<EventItem>();
    /**
     * Every loaded event; EVENTS is the filtered subset that the list shows.
     */
    public static final List<EventItem> ALL_EVENTS = new ArrayList<EventItem>();

    /**
     * A map of event items, by ID.
     */
    public static final Map<String, EventItem> EVENT_MAP = new HashMap<String, EventItem>();
    public static final Map<String, EventItem> ALL_EVENTS_MAP = new HashMap<String, EventItem>();

    public static RecyclerView caller;
    public static EventFragment frag;
    /**
     * Last filter passed to filterEvents; null or empty means no filter.
     */
    public static String filterString;

    /**
     * Loads the events of the owner, or those the fragment's game id or search settings select.
     */

    public static void loadEvents(){
        clearAllEvents();
        clearTempEvents();
        startLoadingDialog();
        loadFor(frag, new BCPEventCallback<ArrayList>() {
            @Override
            public void done(ArrayList parseSpecialEvent, Exception e) {
                hideLoadingDialog();
                int scrollPosition = 0;
                if (e == null) {
                    for (int i = 0; i < parseSpecialEvent.size(); i++) {
                        String location = "";
                        // Builds the location from city and state, where errCity and errState mark
                        // a missing part. Both present gives "Austin TX", city errCity gives just
                        // the state, and state errState gives just the city. If either is null, or
                        // both are marked, the location stays empty.
                        if(((Event) parseSpecialEvent.get(i)).city != null && ((Event) parseSpecialEvent.get(i)).state != null && !((Event) parseSpecialEvent.get(i)).city.equals("errCity") && !((Event) parseSpecialEvent.get(i)).state.equals("errState")) {
                            location = ((Event) parseSpecialEvent.get(i)).city + " " + ((Event) parseSpecialEvent.get(i)).state;
                        } else if(((Event) parseSpecialEvent.get(i)).city != null && ((Event) parseSpecialEvent.get(i)).state != null && ((Event) parseSpecialEvent.get(i)).city.equals("errCity") && !((Event) parseSpecialEvent.get(i)).state.equals("errState")) {
                            location = ((Event) parseSpecialEvent.get(i)).state;
                        } else if(((Event) parseSpecialEvent.get(i)).city != null && ((Event) parseSpecialEvent.get(i)).state != null && ((Event) parseSpecialEvent.get(i)).state.equals("errState") && !((Event) parseSpecialEvent.get(i)).city.equals("errCity")) {
                            location = ((Event) parseSpecialEvent.get(i)).city;
                        }
                        // Remembers the last index whose date is still in the future, and only
                        // when no filter is active, so the list can open near upcoming events.
                        if (((Event) parseSpecialEvent.get(i)).actualDate != null && Calendar.getInstance().getTime().compareTo(((Event) parseSpecialEvent.get(i)).actualDate) < 0 && ("".equals(filterString) || filterString == null)) {
                            scrollPosition = i;
                        }

                        TOEventContent.addAllEvent(createRealEvent(i, ((Event) parseSpecialEvent.get(i)).eventName, location,
                                ((Event) parseSpecialEvent.get(i)).photoUrl, ((Event) parseSpecialEvent.get(i)).eventId, ((Event) parseSpecialEvent.get(i)).date, ((Event) parseSpecialEvent.get(i)).gameSystem, ((Event) parseSpecialEvent.get(i)).sponsored, ((Event) parseSpecialEvent.get(i)).teamEvent));
                    }
                }
                // Backs off three rows so a few earlier events stay visible: index 10 scrolls to
                // 7, while any index up to 3 leaves the list at the top.
                if(scrollPosition > 3) {
                    scrollPosition -= 3;
                } else {
                    scrollPosition = 0;
                }
                // Rebuilds EVENTS from the new ALL_EVENTS with the kept filter before the adapter
                // redraws.
                TOEventContent.filterEvents(filterString);
                ((RecyclerView.Adapter)caller.getAdapter()).notifyDataSetChanged();
                if(scrollPosition > 0) {
                    caller.scrollToPosition(scrollPosition);
                }
            }
        });
    }

    /**
     * A search list searches public events; a game id (not -1) lists the owner's events of that
     * game; otherwise all of the owner's events.
     */
    private static void loadFor(EventFragment f, BCPEventCallback<ArrayList> callback) {
        // A null fragment always lists the owner's events, and so does any negative viewType
        // without search.
        if (f != null && f.search) {
            Event.searchEvents(f.viewType, f.fromDate, f.toDate, f.searchName, callback);
        } else if (f != null && f.viewType >= 0) {
            Event.getMyEventsOfType(f.viewType, callback);
        } else {
            Event.getEventsForOwner(callback);
        }
    }

    public static void setFragment(EventFragment frag) {
        TOEventContent.frag = frag;
    }

    public static void startLoadingDialog() {
        if(frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading events...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void startLoadingDialog(String title, String message) {
        if(frag != null) {
            // If creating or showing the dialog throws, a dialog that did come up is dismissed.
            try {
                frag.progress = new ProgressDialog(frag.getActivity());
                frag.progress.setTitle(title);
                frag.progress.setMessage(message);
                frag.progress.setCancelable(false);
                frag.progress.show();
            }catch(Exception e) {
                if(frag != null && frag.progress != null && frag.progress.isShowing()) {
                    frag.progress.dismiss();
                }
            }
        }
    }

    public static void hideLoadingDialog(){
        // Does nothing when there is no fragment or no dialog, or when the dialog is already
        // hidden.
        if(frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView caller){
        TOEventContent.caller = caller;
    }

    /**
     * Adds to the full list and its map. A second item with the same id replaces the map entry but
     * adds another list entry.
     */
    private static void addAllEvent(EventItem item) {
        ALL_EVENTS.add(item);
        ALL_EVENTS_MAP.put(item.id, item);
    }

    private static void addTempEvent(EventItem item) {
        EVENTS.add(item);
        EVENT_MAP.put(item.id, item);
    }

    private static void clearTempEvents(){
        EVENTS.clear();
        EVENT_MAP.clear();
    }

    private static void clearAllEvents(){
        ALL_EVENTS.clear();
        ALL_EVENTS_MAP.clear();
    }

    public static void filterEvents(String filter) {
        filterString = filter;
        clearTempEvents();
        // Null or empty copies every event. Otherwise it keeps names that contain the filter
        // ignoring case, so "cup" keeps "Spring Cup"; null events and null names are skipped.
        if("".equals(filter) || filter == null) {
            for (int i = 0; i < ALL_EVENTS.size(); i++) {
                TOEventContent.addTempEvent(ALL_EVENTS.get(i));
            }
            caller.getAdapter().notifyDataSetChanged();
        } else {
            for (int i = 0; i < ALL_EVENTS.size(); i++) {
                if (ALL_EVENTS.get(i) != null) {
                    if(ALL_EVENTS.get(i).eventName != null && ALL_EVENTS.get(i).eventName.toLowerCase().contains(filter.toLowerCase())) {
                        TOEventContent.addTempEvent(ALL_EVENTS.get(i));
                    }
                }
            }

            caller.getAdapter().notifyDataSetChanged();
        }
    }

    private static EventItem createRealEvent(int position, String eventName, String location, String photoUrl, String id, String formattedEventDate, String gameSystem, boolean sponsored, boolean isTeamEvent) {
        // The first constructor argument is the position within the loaded batch, as a string.
        return new EventItem(String.valueOf(position), eventName, location, photoUrl, id, formattedEventDate, gameSystem, sponsored, isTeamEvent);
    }
}
