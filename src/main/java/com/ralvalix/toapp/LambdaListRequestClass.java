/*
 * Request holding a player id, an event id and a listInfo map with exactly one entry, set by
 * whichever constructor is used.
 */
package com.ralvalix.toapp;

import java.util.HashMap;
import java.util.List;

public class LambdaListRequestClass {
    String playerId;
    String eventId;
    HashMap<String,Object> listInfo;

    public LambdaListRequestClass(String playerId, String eventId, String list, boolean isXWS) {
        this.playerId = playerId;
        this.eventId = eventId;
        this.listInfo = new HashMap<>();
        // The key depends on isXWS: true stores the string under "xws", false under "listText".
        if (isXWS)
            this.listInfo.put("xws", list);
        else
            this.listInfo.put("listText", list);
    }

    public LambdaListRequestClass(String playerId, String eventId, List<String> imageUrls)
    {
        this.playerId = playerId;
        this.eventId = eventId;
        this.listInfo = new HashMap<>();
        // The image variant stores the URL list under "listImages".
        this.listInfo.put("listImages", imageUrls);
    }

    public LambdaListRequestClass() {

    }
}
