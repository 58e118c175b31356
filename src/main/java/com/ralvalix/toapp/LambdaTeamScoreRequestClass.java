/*
 * Pairs an event id with a pairing id to identify one team score request.
 */
package com.ralvalix.toapp;

public class LambdaTeamScoreRequestClass {
    String eventId;
    String pairingId;

    public LambdaTeamScoreRequestClass(String eventId, String pairingId) {
        this.eventId = eventId;
        this.pairingId = pairingId;
    }
}
