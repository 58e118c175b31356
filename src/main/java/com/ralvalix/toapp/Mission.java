/*
 * Holds, without change after construction, a mission's name, its order number and the Parse
 * object behind it.
 */
package com.ralvalix.toapp;

import com.parse.ParseObject;

public class Mission {

    public final String missionName;
    public final int orderNumber;
    public final ParseObject parseSelf;

    public Mission(String missionName, int orderNumber, ParseObject parseSelf) {
        this.missionName = missionName;
        this.orderNumber = orderNumber;
        this.parseSelf = parseSelf;
    }
}
