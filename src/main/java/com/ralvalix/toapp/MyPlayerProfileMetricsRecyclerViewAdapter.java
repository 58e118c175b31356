/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.ralvalix.toapp;

public class MyPlayerProfileMetricsRecyclerViewAdapter {
}
