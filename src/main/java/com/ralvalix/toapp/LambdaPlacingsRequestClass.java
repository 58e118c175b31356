/*
 * Request naming an event; its one-argument constructor always sets force_update to true.
 */
package com.ralvalix.toapp;

public class LambdaPlacingsRequestClass {
    String eventId;
    boolean force_update;

    public LambdaPlacingsRequestClass(String eventId) {
        this.eventId = eventId;
        this.force_update = true;
    }

    public LambdaPlacingsRequestClass() {

    }
}
