package com.ralvalix.toapp;

import com.parse.ParseObject;

/**
 * The deployment a pairing is played with, kept as the Parse object it came from.
 */
public class ITCDeploymentType {

    public final ParseObject parseSelf;

    public ITCDeploymentType(ParseObject self) {
        this.parseSelf = self;
    }
}
