/*
 * Carries one player id in teamPlayerId when teamPlayer is true, otherwise in playerId; the other
 * field stays null.
 */
package com.ralvalix.toapp;

public class LambdaPlayerRequestClass {
    String teamPlayerId;
    String playerId;


    public LambdaPlayerRequestClass(String playerId, boolean teamPlayer) {
        if (teamPlayer) {
            this.teamPlayerId = playerId;
        }
        else {
            this.playerId = playerId;
        }
    }

    public LambdaPlayerRequestClass() {}
}
