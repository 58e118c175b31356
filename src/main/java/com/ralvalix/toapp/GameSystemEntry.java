/*
 * Represents one picker row: either a manufacturer header (header set, gameSystem null) or a game
 * system (gameSystem set, header null).
 */
package com.ralvalix.toapp;

public class GameSystemEntry {

    public BCPGameSystem gameSystem;
    public String header;

    public GameSystemEntry(BCPGameSystem system)
    {
        gameSystem = system;
        header = null;
    }

    public GameSystemEntry(String head)
    {
        header = head;
        gameSystem = null;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        } else {
            if(obj.getClass() != GameSystemEntry.class){
                return false;
            }
            GameSystemEntry entry = (GameSystemEntry)obj;

            if(entry.gameSystem == null && gameSystem == null && entry.header != null && header != null)
            {
                return header.equals(entry.header);
            }

            if(entry.gameSystem != null && gameSystem != null && entry.header == null && header == null)
            {
                return entry.gameSystem.name.equals(gameSystem.name);
            }
        }
        return false;
    }
}
