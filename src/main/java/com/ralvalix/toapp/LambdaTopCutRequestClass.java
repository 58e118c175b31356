/*
 * Pairs an event id with a map of cut options; the constructor takes a raw HashMap and stores it
 * in the String-to-Object field.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

public class LambdaTopCutRequestClass {
    public String eventId;
    public HashMap<String, Object> cutOptions;

    public LambdaTopCutRequestClass(String eventId, HashMap cutOptions) {
        this.eventId = eventId;
        this.cutOptions = cutOptions;
    }

}
