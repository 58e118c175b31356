/*
 * Wraps one event id; the no-argument constructor leaves it null.
 */
package com.ralvalix.toapp;

public class LambdaRequestClass {
    String eventId;

    public LambdaRequestClass(String eventId) {
        this.eventId = eventId;
    }

    public LambdaRequestClass() {}
}
