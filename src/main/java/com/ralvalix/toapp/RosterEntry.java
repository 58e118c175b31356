package com.ralvalix.toapp;

/**
 * A roster entry holding either a team or a single player.
 */
public class RosterEntry {

    /**
     * Exactly one of teamPlayer and player is non-null. filterPlayers relies on this to tell teams
     * from players.
     */
    public TeamPlayer teamPlayer;
    public Player player;

    public RosterEntry(TeamPlayer player) {
        this.teamPlayer = player;
        this.player = null;
    }

    public RosterEntry(Player player) {
        this.player = player;
        this.teamPlayer = null;
    }

}
