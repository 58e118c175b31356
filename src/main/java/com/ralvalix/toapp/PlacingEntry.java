/*
 * One row of a placings list: either a placing or a pod name heading, with the other field null.
 */
package com.ralvalix.toapp;

public class PlacingEntry {
    public Placing placing;
    public String podName;

    public PlacingEntry(Placing placing) {
        this.placing = placing;
        this.podName = null;
    }

    public PlacingEntry(String podName) {
        this.placing = null;
        this.podName = podName;
    }
}
