package com.ralvalix.toapp;

/**
 * The mission chosen for one round of an event.
 */
public class MissionSelection {

    int roundNumber;
    public Mission mission;

    /**
     * roundNumber is one-based, and mission starts as null.
     */
    public MissionSelection(int roundNumber) {

        this.roundNumber = roundNumber;
    }
}
