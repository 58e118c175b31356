/*
 * Keeps the events of a pod list in a static list and in a map keyed by position, and it controls
 * the loading dialog and closing of the registered PodFragment. loadEvents replaces both
 * collections with the given events. The fragment and RecyclerView are registered separately
 * through the setters.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PodContent {

    public static final List<FullEvent> EVENTS = new ArrayList<>();
    public static final Map<String, FullEvent> EVENT_MAP = new HashMap<>();
    public static RecyclerView caller;
    private static PodFragment frag;

    /**
     * Replaces rather than appends: the events keep their given order, and each one is mapped
     * under its index as a string, so the third event is stored under "2".
     */
    public static void loadEvents(ArrayList<FullEvent> events) {
        clearEvents();
        for (int i = 0; i < events.size(); i++) {
            addEvent(events.get(i), i);
        }
    }

    /**
     * Does nothing when no fragment has been registered.
     */
    public static void dismissFragment() {
        if (frag != null) {
            PodContent.frag.dismiss();
        }
    }

    public static void setFragment(PodFragment f) {
        PodContent.frag = f;
    }

    public static void startLoadingDialog() {
        if (PodContent.frag != null) {
            PodContent.frag.progress = new ProgressDialog(PodContent.frag.getActivity());
            PodContent.frag.progress.setTitle("Loading");
            PodContent.frag.progress.setMessage("Loading players...");
            PodContent.frag.progress.setCancelable(false);
            PodContent.frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (PodContent.frag != null) {
            if ((PodContent.frag.progress != null) && (PodContent.frag.progress.isShowing())) {
                PodContent.frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView c) {
        PodContent.caller = c;
    }

    /**
     * The map key is the zero-based index, whereas ProductsContent and ReceiptsContent start their
     * keys at "1".
     */
    private static void addEvent(FullEvent event, int i) {
        PodContent.EVENTS.add(event);
        PodContent.EVENT_MAP.put(String.valueOf(i), event);
    }

    private static void clearEvents() {
        PodContent.EVENTS.clear();
        PodContent.EVENT_MAP.clear();
    }

}
