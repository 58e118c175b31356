/*
 * Keeps static mission state for a round-by-round mission picker. loadMissions builds one
 * selection per round, then shows a blocking progress dialog on the registered fragment. It
 * fetches the missions for the game system's code into all_missions, and the callback hides the
 * dialog and refreshes the caller's adapter. setCaller and setFragment must run first: callbacks
 * read caller, and the dialog needs frag.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the per-round mission selections and the missions available for the event's game system.
 */
public class MissionSelectionContent {

    /**
     * Must be set before any load callback fires, because each one calls caller.getAdapter().
     */
    public static RecyclerView caller;
    public static BCPGameSystem gameSystem;
    private static MissionSelectionFragment frag;

    public static final List<MissionSelection> MISSIONS = new ArrayList<MissionSelection>();
    public static final List<Mission> all_missions = new ArrayList<Mission>();

    /**
     * Mission selections keyed by their zero-based round index.
     */
    public static final Map<String, MissionSelection> MISSION_MAP = new HashMap<String, MissionSelection>();

    /**
     * gameSyst must not be null: its code is read after the dialog is shown and the selections are
     * rebuilt.
     */
    public static void loadMissions(int numberOfRounds, BCPGameSystem gameSyst) {

        gameSystem = gameSyst;

        // The dialog cannot be cancelled. For a code other than 1, 2 or 4 no request starts, so
        // nothing here hides it.
        startLoadingDialog("Loading", "Loading Missions");

        clearMissions();

        // Cleared before the request so missions from an earlier load do not stay in the list.
        all_missions.clear();

        for (int i = 0; i < numberOfRounds; i++) {

            // Example: three rounds give round numbers 1, 2, 3 under map keys "0", "1", "2".
            addMission(new MissionSelection(i + 1), i);
        }

        if (gameSystem.code == 1) {
            ITCMission.loadAllITCMissions(new BCPArrayCallback<ArrayList>() {
                @Override
                public void done(ArrayList result, Exception error) {

                    // A null result adds no missions; the error is not inspected, and the dialog
                    // is still hidden and the list refreshed.
                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            all_missions.add((ITCMission)result.get(i));
                        }
                    }

                    hideLoadingDialog();
                    caller.getAdapter().notifyDataSetChanged();

                }
            });

        } else if (gameSystem.code == 4) {

            AoSMission.loadAllAoSMissions(new BCPArrayCallback<ArrayList>() {
                @Override
                public void done(ArrayList result, Exception error) {

                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            all_missions.add((AoSMission)result.get(i));
                        }
                    }

                    hideLoadingDialog();
                    caller.getAdapter().notifyDataSetChanged();

                }
            });

        } else if (gameSystem.code == 2) {
            WHMission.loadAllWHMissions(new BCPArrayCallback<ArrayList>() {
                @Override
                public void done(ArrayList result, Exception error) {

                    if (result != null) {
                        for (int i = 0; i < result.size(); i++) {
                            all_missions.add((WHMission)result.get(i));
                        }
                    }

                    hideLoadingDialog();
                    caller.getAdapter().notifyDataSetChanged();

                }
            });
        }



    }

    public static void setFragment(MissionSelectionFragment f) {
        frag = f;
    }

    /**
     * Does nothing when no fragment is registered; otherwise it replaces frag.progress with a new
     * dialog each call.
     */
    public static void startLoadingDialog(String title, String message) {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle(title);
            frag.progress.setMessage(message);
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing.
     */
    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null) {
            if (frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView c) {
        caller = c;
    }

    /**
     * Adds to both MISSIONS and MISSION_MAP so the two stay in step; clearMissions empties both
     * together.
     */
    private static void addMission(MissionSelection item, int position) {
        MISSIONS.add(item);
        MISSION_MAP.put(String.valueOf(position), item);
    }

    private static void clearMissions() {
        MISSIONS.clear();
        MISSION_MAP.clear();
    }
}
