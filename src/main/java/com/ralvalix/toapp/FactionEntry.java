package com.ralvalix.toapp;

/**
 * An entry is either a header (factionHeader set, army null) or an army (army set, factionHeader
 * null).
 */
public class FactionEntry {

    public Army army;
    public String factionHeader;

    public FactionEntry(Army army)
    {
        this.army = army;
        factionHeader = null;
    }

    public FactionEntry(String header)
    {
        factionHeader = header;
        army = null;
    }

    /**
     * Headers are equal by header text and armies by name. A header never equals an army entry.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || obj.getClass() != FactionEntry.class){
            return false;
        }
        FactionEntry entry = (FactionEntry)obj;
        if(entry.army == null && army == null && entry.factionHeader != null && factionHeader != null)
        {
            return factionHeader.equals(entry.factionHeader);
        }
        if(entry.army != null && army != null)
        {
            return entry.army.name.equals(army.name);
        }
        return false;
    }
}
