/*
 * Holds a single public player id for a player update request.
 */
package com.ralvalix.toapp;

public class LambdaPlayerUpdateRequestClass {
    public String playerId;

    public LambdaPlayerUpdateRequestClass(String playerId) {
        this.playerId = playerId;
    }
}
