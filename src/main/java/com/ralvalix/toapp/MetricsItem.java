package com.ralvalix.toapp;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * A single metric; enabled metrics sort by their order number, disabled ones go last.
 */
public class MetricsItem implements Comparable<MetricsItem> {

    public String name;
    public boolean isOn;
    public String description;
    public int orderNo;
    public HashMap<String, Object> metrics; // Original metrics object

    public MetricsItem(String name, boolean isOn, String description, int orderNo, HashMap metrics) {
        this.name = name;
        this.isOn = isOn;
        this.description = description;
        this.orderNo = orderNo;
        this.metrics = metrics;
    }

    /**
     * An item with orderNo 0 (disabled) compares greater than any enabled item, so it sorts after
     * every enabled item; two disabled items compare equal. Enabled items sort by orderNo, lowest first.
     */
    @Override
    public int compareTo(@NonNull MetricsItem o) {

        if (this.orderNo == 0) {
            return o.orderNo == 0 ? 0 : 1;
        } else if (o.orderNo == 0) {
            return -1;
        } else {
            return (this.orderNo <= o.orderNo ? (this.orderNo < o.orderNo ? -1 : 0) : 1);
        }
    }

    /**
     * Only isOn is copied back into the source map; name, description and orderNo stay as loaded.
     */
    public void updateObject() {

        metrics.put("isOn", isOn);
    }
}
