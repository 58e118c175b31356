/*
 * Builds the pairings shown for assignment and writes them back to Parse. Each entry pairs the
 * stored Pairing, if there is one, with the players now chosen for its two slots.
 * createOrSavePairings sorts the entries into three groups: rows to update, rows to create and
 * rows to delete. It saves all of them in one batch and then deletes the rest in a second batch.
 * It reports one combined status through the callback.
 */
package com.ralvalix.toapp;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.UUID;

public class PairingAssignment {
    /**
     * The stored pairing this entry edits; it is null when these slots have never been saved to
     * Parse.
     */
    Pairing p;
    /**
     * The players now chosen for the two slots. The constructor copies them from the stored
     * pairing, and only createOrSavePairings writes them back.
     */
    Player player1;
    Player player2;

    public PairingAssignment(Pairing p) {
        this.p = p;
        this.player1 = p.player1;
        this.player2 = p.player2;
    }

    /**
     * Leaves p null, so createOrSavePairings treats the entry as new and saves it only if at least
     * one player is set.
     */
    public PairingAssignment() {
    }

    public static void createOrSavePairings(ArrayList<PairingAssignment> allPairings, final BCPStringCallback<String> callback) {
        ArrayList<ParseObject> saveObjects = new ArrayList<>();
        final ArrayList<ParseObject> deleteObjects = new ArrayList<>();
        for(PairingAssignment p : allPairings) {

            if(p.p != null) {
                // This pairing has been saved to parse before, so update or delete it
                if(p.player1 != null || p.player2 != null) {
                    // Copy the edited players onto the stored pairing, then mirror them into its
                    // ParseObject. A null slot removes the key instead of storing null.
                    p.p.player1 = p.player1;
                    p.p.player2 = p.player2;

                    if(p.p.player1 != null) {
                        p.p.parseSelf.put("player1", p.p.player1.parseSelf);
                    } else {
                        p.p.parseSelf.remove("player1");
                    }

                    if(p.p.player2 != null) {
                        p.p.parseSelf.put("player2", p.p.player2.parseSelf);
                    } else {
                        p.p.parseSelf.remove("player2");
                    }

                    saveObjects.add(p.p.parseSelf);
                } else {
                    // Both slots have been emptied, so the stored row is deleted rather than saved
                    // with no players.
                    deleteObjects.add(p.p.parseSelf);
                }
            } else {
                // This pairing hasn't been saved to parse before
                if(p.player1 != null || p.player2 != null) {
                    // Because player1 or player2 isn't null, we will save to parse
                    final ParseObject newPairing = ParseObject.create("Pairing");

                    // These values come from static state in TeamPairingsAssignmentContent, so its
                    // currentEvent and p must be set before a new pairing is built. An unsaved
                    // entry with no players adds nothing to either batch.
                    newPairing.put("event", TeamPairingsAssignmentContent.currentEvent.parseSelf);
                    newPairing.put("table", TeamPairingsAssignmentContent.p.table);
                    newPairing.put("round", TeamPairingsAssignmentContent.currentEvent.currentRound);
                    // A random UUID gives each new row its own pairingId.
                    newPairing.put("pairingId", UUID.randomUUID().toString());
                    newPairing.put("teamPairing", TeamPairingsAssignmentContent.p.parseSelf);
                    newPairing.put("isDone", false);
                    if(p.player1 != null) {
                        newPairing.put("player1", p.player1.parseSelf);
                    }

                    if(p.player2 != null) {
                        newPairing.put("player2", p.player2.parseSelf);
                    }

                    saveObjects.add(newPairing);
                }
            }
        }

        // Deletes start only after the save succeeds. The callback receives the exception from the
        // save step if it fails, otherwise from the delete step.
        ParseObject.saveAllInBackground(saveObjects, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null) {
                    callback.done("Status", e);
                    return;
                }
                ParseObject.deleteAllInBackground(deleteObjects, new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        callback.done("Status", e);
                    }
                });
            }
        });
    }
}
