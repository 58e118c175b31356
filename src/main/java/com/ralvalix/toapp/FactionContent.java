package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the army list shown by {@link FactionFragment}. Armies with an ITC faction sit under a
 * header for it, which expands to show them; armies without one follow the headers directly.
 */
public class FactionContent {

    /**
     * The list the adapter displays. It is only changed in place, never reassigned.
     */
    public static final List<FactionEntry> FACTIONS = new ArrayList<FactionEntry>();
    public static final List<FactionEntry> FACTION_HEADERS = new ArrayList<FactionEntry>();
    public static final List<FactionEntry> FACTION_HEADERS_OPEN = new ArrayList<FactionEntry>();
    /**
     * Every loaded army in name order. Open headers draw their rows from here.
     */
    public static final List<FactionEntry> SUB_FACTIONS = new ArrayList<FactionEntry>();
    public static RecyclerView caller;
    public static FactionFragment frag;
    public static PlayerDetailFragment playerFrag;

    public static Army selectedArmy = null;

    /**
     * Loads the armies of the game system with this code. caller must have an adapter by the time
     * the load returns.
     */
    public static void loadFactions(int gameSystemCode) {
        FACTIONS.clear();
        FACTION_HEADERS.clear();
        FACTION_HEADERS_OPEN.clear();
        SUB_FACTIONS.clear();
        selectedArmy = null;

        BCPGameSystem system = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameSystemCode);
        if (system == null) {
            caller.getAdapter().notifyDataSetChanged();
            return;
        }
        startLoadingDialog();
        Army.loadAllArmiesForSystem(system, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList armies, Exception e) {
                hideLoadingDialog();
                // On error the lists stay empty.
                if (e == null) {
                    ArrayList<FactionEntry> ungrouped = new ArrayList<>();
                    for (int i = 0; i < armies.size(); i++) {
                        FactionEntry entry = new FactionEntry(new Army((ParseObject) armies.get(i)));
                        if (entry.army.itcFaction == null) {
                            ungrouped.add(entry);
                            continue;
                        }
                        SUB_FACTIONS.add(entry);
                        FactionEntry header = new FactionEntry(entry.army.itcFaction);
                        if (!FACTION_HEADERS.contains(header)) {
                            FACTION_HEADERS.add(header);
                        }
                    }
                    Collections.sort(FACTION_HEADERS, new Comparator<FactionEntry>() {
                        @Override
                        public int compare(FactionEntry h1, FactionEntry h2) {
                            return h1.factionHeader.compareTo(h2.factionHeader);
                        }
                    });
                    FACTIONS.addAll(FACTION_HEADERS);
                    FACTIONS.addAll(ungrouped);
                }
                caller.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Toggles a header. Opening inserts its armies right after it; closing removes them.
     */
    public static void openCloseFactionHeader(FactionEntry item) {
        if (!FACTION_HEADERS_OPEN.contains(item)) {
            FACTION_HEADERS_OPEN.add(item);
            int insertPosition = FACTIONS.indexOf(item) + 1;
            for (int i = 0; i < SUB_FACTIONS.size(); i++) {
                if (item.factionHeader.equals(SUB_FACTIONS.get(i).army.itcFaction)) {
                    FACTIONS.add(insertPosition, SUB_FACTIONS.get(i));
                    insertPosition += 1;
                }
            }
        } else {
            FACTION_HEADERS_OPEN.remove(item);
            Iterator<FactionEntry> iterator = FACTIONS.iterator();
            while (iterator.hasNext()) {
                FactionEntry entry = iterator.next();
                if (entry.army != null && item.factionHeader.equals(entry.army.itcFaction)) {
                    iterator.remove();
                }
            }
        }
        caller.getAdapter().notifyDataSetChanged();
    }

    /**
     * Hands the selected army (null when none) to the player form and closes the picker. Does
     * nothing unless both fragments are registered.
     */
    public static void setFaction() {
        if (playerFrag != null && frag != null) {
            playerFrag.setFaction(selectedArmy);
            frag.dismiss();
        }
    }

    public static void setFragment(FactionFragment fragment) {
        frag = fragment;
    }

    public static void setPlayerFragment(PlayerDetailFragment pFrag) {
        playerFrag = pFrag;
    }

    public static void setCaller(RecyclerView recyclerView) {
        caller = recyclerView;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading factions...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }
}
