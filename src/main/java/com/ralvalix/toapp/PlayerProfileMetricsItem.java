package com.ralvalix.toapp;

/**
 * A metrics item shown in a player profile.
 */
public class PlayerProfileMetricsItem {
}
