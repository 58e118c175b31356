/*
 * Holds the process-wide list of the current user's locations together with static references to
 * the views that show it. loadLocations refills LOCATIONS asynchronously and then notifies the
 * adapter of caller. So setCaller must have been called, and the RecyclerView must have an
 * adapter, before the query returns. setFragment only controls whether a progress dialog appears.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LocationContent {
    /**
     * Shared by reference with the adapter, so it is cleared and appended in place rather than
     * replaced.
     */
    public static final List<Location> LOCATIONS = new ArrayList<>();

    public static LocationFragment frag;
    public static EventCreation1 creationFrag;
    public static RecyclerView caller;

    public static void loadLocations(){
        clearLocations();
        startLoadingDialog();

        Location.loadLocationsForUser(new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList result, Exception error) {
                hideLoadingDialog();
                if (result != null) {
                    for(int i = 0; i < result.size();i++){
                        addLocation((Location) result.get(i));
                    }
                }
                // This runs even when the load fails, so the adapter redraws the now-empty list.
                caller.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public static void setFragment(LocationFragment fragment){
        frag = fragment;
    }

    public static void setCreationFragment(EventCreation1 fragment){
        creationFrag = fragment;
    }

    public static void startLoadingDialog(){
        if(frag != null){
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading factions...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog(){
        if(frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view){
        caller = view;
    }

    private static void addLocation(Location item) {
        LOCATIONS.add(item);
    }

    private static void clearLocations(){
        LOCATIONS.clear();
    }
}
