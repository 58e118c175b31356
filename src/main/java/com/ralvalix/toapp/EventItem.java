/*
 * Immutable value object that holds one event's fields for display in a list, all set once in the
 * constructor.
 */
package com.ralvalix.toapp;

public class EventItem {
    public final String id;
    public final String eventName;
    public final String eventLocation;
    public final String imageLocation;
    public final String eventId;
    public final String date;
    public final String gameSystem;
    public final boolean sponsored;
    public final boolean teamEvent;

    public EventItem(String id, String eventName, String eventLocation, String imageLocation, String eventId, String date, String gameSystem, boolean sponsored, boolean teamEvent) {
        this.id = id;
        this.eventName = eventName;
        this.eventLocation = eventLocation;
        this.imageLocation = imageLocation;
        this.eventId = eventId;
        this.date = date;
        this.gameSystem = gameSystem;
        this.sponsored = sponsored;
        this.teamEvent = teamEvent;
    }

    /**
     * Returns only the event name, or null when the name is null, so a list adapter that renders
     * items through toString shows the name.
     */
    @Override
    public String toString() {
        return eventName;
    }
}
