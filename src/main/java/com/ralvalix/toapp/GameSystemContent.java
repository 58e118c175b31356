/*
 * Keeps the static lists behind the game system picker. loadGameSystems clears every list and
 * shows a blocking progress dialog on the registered fragment. It then loads asynchronously,
 * filling SUB_GAMESYSTEMS with one entry per loaded system and GAMESYSTEM_HEADERS with one sorted
 * entry per distinct manufacturer name. GAMESYSTEMS is what the adapter displays: it starts with
 * headers only, and openCloseGameSystemHeader splices a manufacturer's systems in under its header
 * or strips them out, tracking expanded headers in GAMESYSTEM_HEADERS_OPEN. setCaller must run
 * before a load or toggle notifies the adapter, while frag and creationActivity are null-checked
 * wherever they are read.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the game system list shown by {@link GameSystemFragment}: manufacturer headers,
 * which expand to show their game systems.
 */
public class GameSystemContent {

    /**
     * Rows currently displayed, in display order: each header, followed by its systems when
     * expanded. The fragment hands this same list to its adapter, so it is changed in place and
     * never replaced.
     */
    public static final List<GameSystemEntry> GAMESYSTEMS   = new ArrayList<GameSystemEntry>();
    public static final List<GameSystemEntry> GAMESYSTEM_HEADERS = new ArrayList<GameSystemEntry>();
    /**
     * Expanded headers; membership goes through GameSystemEntry.equals, so any header entry with
     * the same text counts as open.
     */
    public static final List<GameSystemEntry> GAMESYSTEM_HEADERS_OPEN = new ArrayList<GameSystemEntry>();
    /**
     * One entry per loaded system, in the iteration order of ALL_GAME_SYSTEMS; the source rows
     * copied into GAMESYSTEMS when a header opens.
     */
    public static final List<GameSystemEntry> SUB_GAMESYSTEMS = new ArrayList<GameSystemEntry>();
    public static RecyclerView caller;
    public static GameSystemFragment frag;
    public static EventCreationActivity creationActivity;

    /**
     * Reset to null on every load and read by the fragment's save button.
     */
    public static BCPGameSystem selectedGameSystem = null;

    public static void loadGameSystems() {
        GameSystemContent.clearGamesystems();
        GameSystemContent.clearGamesystemHeaders();
        GameSystemContent.clearGamesystemHeadersOpen();
        GameSystemContent.clearSubGamesystems();
        startLoadingDialog();

        selectedGameSystem = null;

        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                // The dialog is dismissed before the error check, so it closes whether the load
                // succeeded or failed.
                hideLoadingDialog();
                if(e == null){
                    // Every system becomes a sub entry, and a header is added only the first time
                    // its manufacturer name appears; e.g. three systems from two manufacturers
                    // give three sub entries and two headers.
                    for (Map.Entry<Integer, BCPGameSystem> entry : BCPGameSystem.ALL_GAME_SYSTEMS.entrySet())
                    {
                        GameSystemContent.addSubGamesystem(new GameSystemEntry(entry.getValue()));
                        GameSystemEntry tempHeaderObj = new GameSystemEntry(entry.getValue().manufacturerName);
                        if(!GAMESYSTEM_HEADERS.contains(tempHeaderObj)){
                            GameSystemContent.addGamesystemHeader(tempHeaderObj);
                        }
                    }
                    Collections.sort(GAMESYSTEM_HEADERS, new Comparator<GameSystemEntry>() {
                        @Override
                        public int compare(GameSystemEntry entry, GameSystemEntry t1) {
                            // A header with null text compares equal to every other header, so the
                            // stable sort leaves it where it was relative to its neighbours.
                            if(entry.header != null && t1.header != null){
                                return entry.header.compareTo(t1.header);
                            }
                            return 0;
                        }
                    });

                    // Only headers are shown at first; sub items are added when a header is opened
                    for(int i = 0; i < GAMESYSTEM_HEADERS.size(); i++){
                        GameSystemContent.addGamesystem(GAMESYSTEM_HEADERS.get(i));
                    }
                    // Reached only on success; after a failed load every list stays empty.
                    caller.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public static void setFragment(GameSystemFragment frag){
        GameSystemContent.frag = frag;
    }

    public static void setActivity(EventCreationActivity activity){
        GameSystemContent.creationActivity = activity;
    }

    public static void startLoadingDialog(){
        if(frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading game systems...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if(frag != null && frag.progress != null && frag.progress.isShowing()){
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView recyclerView){
        GameSystemContent.caller = recyclerView;
    }

    private static void addGamesystem(GameSystemEntry item) {
        GAMESYSTEMS.add(item);
    }

    private static void addGamesystemHeader(GameSystemEntry item) {
        GAMESYSTEM_HEADERS.add(item);
    }

    private static void addSubGamesystem(GameSystemEntry item) {
        SUB_GAMESYSTEMS.add(item);
    }

    public static void openCloseGameSystemHeader(GameSystemEntry item)
    {
        // Stays 0 if item is not found in GAMESYSTEMS, so the systems would then be inserted at
        // the top.
        int insertPosition = 0;
        if(!GAMESYSTEM_HEADERS_OPEN.contains(item)){
            GAMESYSTEM_HEADERS_OPEN.add(item);
            // insertPosition ends up one past the last row equal to item; e.g. a header at row 2
            // gives 3.
            for(int i = 0; i < GAMESYSTEMS.size(); i++){
                if(item.equals(GAMESYSTEMS.get(i)))
                {
                    insertPosition = i + 1;
                }
            }
            // Only the header whose text matches item acts here, and it was just added to the open
            // set, so this inserts item's systems in SUB_GAMESYSTEMS order; e.g. two systems go to
            // rows 3 and 4 under a header at row 2.
            for(int i = 0; i < GAMESYSTEM_HEADERS.size(); i++){
                if(GAMESYSTEM_HEADERS_OPEN.contains(GAMESYSTEM_HEADERS.get(i))){
                    if(GAMESYSTEM_HEADERS.get(i).header.equals(item.header)){
                        for(int j = 0; j < SUB_GAMESYSTEMS.size(); j++)
                        {
                            if(SUB_GAMESYSTEMS.get(j).gameSystem != null && SUB_GAMESYSTEMS.get(j).gameSystem.manufacturerName.equals(item.header))
                            {
                                GAMESYSTEMS.add(insertPosition, SUB_GAMESYSTEMS.get(j));
                                insertPosition += 1;
                            }
                        }
                    }
                }
            }
        } else {
            // Closing removes every displayed system of that manufacturer. The iterator's remove
            // is used because removing from the list during a for-each would throw
            // ConcurrentModificationException.
            GAMESYSTEM_HEADERS_OPEN.remove(item);
            Iterator<GameSystemEntry> iterator = GAMESYSTEMS.iterator();
            while (iterator.hasNext()) {
                GameSystemEntry sysItem = iterator.next();
                if(sysItem.gameSystem != null && sysItem.gameSystem.manufacturerName.equals(item.header)){
                    iterator.remove();
                }
            }
        }
        caller.getAdapter().notifyDataSetChanged();
    }

    private static void clearGamesystems()
    {
        GAMESYSTEMS.clear();
    }

    private static void clearGamesystemHeaders()
    {
        GAMESYSTEM_HEADERS.clear();
    }

    private static void clearGamesystemHeadersOpen()
    {
        GAMESYSTEM_HEADERS_OPEN.clear();
    }

    private static void clearSubGamesystems()
    {
        SUB_GAMESYSTEMS.clear();
    }
}
