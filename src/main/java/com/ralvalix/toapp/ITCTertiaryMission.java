/*
 * Holds a tertiary mission's name and description together with the Parse object they came from,
 * set either directly or by reading that object's missionName and missionDescription fields.
 */
package com.ralvalix.toapp;

import com.parse.ParseObject;

public class ITCTertiaryMission {
    public final String missionName;
    public final String missionDescription;

    public final ParseObject parseSelf;

    public ITCTertiaryMission(String name, String description, ParseObject self){
        this.missionName = name;
        this.missionDescription = description;
        this.parseSelf = self;
    }

    public ITCTertiaryMission(ParseObject self){
        this.missionName = self.getString("missionName");
        this.missionDescription = self.getString("missionDescription");
        this.parseSelf = self;
    }
}
