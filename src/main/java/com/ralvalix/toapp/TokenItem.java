/*
 * One row of TokenContent's list, in one of three forms chosen by constructor: a league, a token,
 * or a league id with game system; other fields stay null and gameSystemId -1.
 */
package com.ralvalix.toapp;

public class TokenItem {
    public BCPLeague league;
    public BCPLeagueToken token;
    public String leagueId;
    public int gameSystemId;

    public TokenItem(BCPLeague loadedLeague) {
        league = loadedLeague;
        token = null;
        leagueId = null;
        gameSystemId = -1;
    }

    public TokenItem(BCPLeagueToken loadedToken) {
        token = loadedToken;
        league = null;
        leagueId = null;
        gameSystemId = -1;
    }

    public TokenItem(String id, int gameSystem) {
        league = null;
        token = null;
        leagueId = id;
        gameSystemId = gameSystem;
    }
}
