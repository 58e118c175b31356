/*
 * Wraps one response string; the no-argument constructor leaves it null.
 */
package com.ralvalix.toapp;

public class LambdaResponseClass {
    String response;

    public LambdaResponseClass(String response) {
        this.response = response;
    }

    public LambdaResponseClass() {}
}
