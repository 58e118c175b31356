/*
 * Keeps one static, sorted list of metric items for the metric type being edited, built from a
 * list of maps. Enabled items are numbered from 1 in list order and disabled items get 0.
 * MetricsItem.compareTo then puts enabled items by number first and disabled ones last. After
 * toggles or moves, updateRankingNumbers renumbers and re-sorts the list. saveMetrics writes each
 * isOn back into its source map and stores the maps in activity.data, under a key picked by
 * currentMetricsType. activity must be set before saveMetrics does anything.
 */
package com.ralvalix.toapp;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the pairing or placing metrics currently being edited for an event.
 */
public class MetricsContent {

    public static final int METRICS_TYPE_PAIRINGS = 1;
    public static final int METRICS_TYPE_PLACINGS = 2;
    /**
     * Set by loadMetrics. If it is neither 1 nor 2, saveMetrics stores nothing.
     */
    public static int currentMetricsType;
    public static EventCreationActivity activity;

    public static final List<MetricsItem> ITEMS = new ArrayList<>();

    /**
     * Example: maps [A on, B off, C on] give A=1, B=0, C=2, sorted as A, C, B. Missing keys
     * default to "" or false, and a present isOn that is not a Boolean throws.
     */
    public static void loadMetrics(ArrayList<HashMap> metrics, int type) {

        currentMetricsType = type;
        // Clearing first keeps items of an earlier load or type out of the new list.
        ITEMS.clear();

        int initialOrderNumber = 1;
        for (int i = 0; i < metrics.size(); i++) {

            String name = "";
            if (metrics.get(i).containsKey("name")) {
                name = (String) metrics.get(i).get("name");
            }

            boolean isOn = false;
            if (metrics.get(i).containsKey("isOn")) {
                isOn = (boolean) metrics.get(i).get("isOn");
            }

            String description = "";
            if (metrics.get(i).containsKey("description")) {
                description = (String) metrics.get(i).get("description");
            }

            if (isOn) {
                ITEMS.add(new MetricsItem(name, isOn, description, initialOrderNumber, metrics.get(i)));
                initialOrderNumber = initialOrderNumber + 1;
            } else {
                ITEMS.add(new MetricsItem(name, isOn, description, 0, metrics.get(i)));
            }

        }

        sortMetricsByRanking();
    }

    // Sort metrics according to their orderNumber
    public static void sortMetricsByRanking() {
        // Collections.sort is stable, so items that compare equal, such as all disabled ones, keep
        // their relative order.
        Collections.sort(ITEMS);
    }

    /**
     * Numbers follow current list order. If [A on, C on, B off] has B switched on, it becomes 1,
     * 2, 3; an item switched off drops to 0 and sorts to the end.
     */
    public static void updateRankingNumbers() {

        int initialOrderNumber = 1;
        for (int i = 0; i < ITEMS.size(); i++) {

            if (ITEMS.get(i).isOn) {
                ITEMS.get(i).orderNo = initialOrderNumber;
                initialOrderNumber = initialOrderNumber + 1;
            } else {
                ITEMS.get(i).orderNo = 0;
            }
        }

        sortMetricsByRanking();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread with one;
     * the refresh fires 500 ms later.
     */
    public static void updateWithDelay(final MyMetricsRecyclerViewAdapter a) {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                a.notifyDataSetChanged();
            }
        }, 500);
    }

    public static void moveItem(int fromPosition, int toPosition, MyMetricsRecyclerViewAdapter a) {

        updateRankingNumbers();
        updateWithDelay(a);
    }

    /**
     * Does nothing when activity or its data is null. orderNo is not written back; the sorted
     * order of the stored list carries the ranking.
     */
    public static void saveMetrics(){

        if (activity != null && activity.data != null) {

            ArrayList<HashMap<String, Object>> updatedMetrics = new ArrayList<>();

            for (int i = 0; i < ITEMS.size(); i++) {

                ITEMS.get(i).updateObject();
                updatedMetrics.add(ITEMS.get(i).metrics);
            }
            if (currentMetricsType == METRICS_TYPE_PAIRINGS) {
                activity.data.put("pairingMetrics", updatedMetrics);

            } else if (currentMetricsType == METRICS_TYPE_PLACINGS) {
                activity.data.put("placingMetrics", updatedMetrics);
            }
        }
    }
}
