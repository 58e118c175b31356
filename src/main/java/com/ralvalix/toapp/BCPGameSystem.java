package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A game system row. code is the game type the app switches on (Event.gameType, Army.gameType).
 */
public class BCPGameSystem {

    /**
     * Every loaded system keyed by code, in name order. Empty until loadAllGameSystems succeeds.
     */
    public static LinkedHashMap<Integer, BCPGameSystem> ALL_GAME_SYSTEMS = new LinkedHashMap<>();

    public int code;
    public String name;
    public String manufacturerName;
    public boolean hasFactions;
    public boolean usesSystemId;
    public String systemIdName;
    public boolean systemIdRequired;
    public boolean boardGameEvent;
    public ArrayList<HashMap> defaultPairingMetrics;
    public ArrayList<HashMap> defaultPlacingMetrics;
    public final ParseObject parseSelf;

    /**
     * Missing keys give 0, "", false or an empty metrics list, so an unfetched pointer keeps only
     * parseSelf.
     */
    public BCPGameSystem(ParseObject system) {
        code = new Double(Support.getDouble(system, "code")).intValue();
        name = Support.getString(system, "name");
        manufacturerName = Support.getString(system, "manufacturerName");
        hasFactions = system.containsKey("hasFactions") && system.getBoolean("hasFactions");
        usesSystemId = system.containsKey("usesSystemId") && system.getBoolean("usesSystemId");
        systemIdName = Support.getString(system, "systemIdName");
        systemIdRequired = system.containsKey("systemIdRequired") && system.getBoolean("systemIdRequired");
        boardGameEvent = system.containsKey("boardGameEvent") && system.getBoolean("boardGameEvent");
        defaultPairingMetrics = metricsList(system, "defaultPairingMetrics");
        defaultPlacingMetrics = metricsList(system, "defaultPlacingMetrics");
        parseSelf = system;
    }

    private static ArrayList<HashMap> metricsList(ParseObject system, String key) {
        ArrayList<HashMap> metrics = new ArrayList<>();
        if (system.containsKey(key) && system.getList(key) != null) {
            for (Object metric : system.getList(key)) {
                metrics.add(new HashMap((Map) metric));
            }
        }
        return metrics;
    }

    /**
     * Refills ALL_GAME_SYSTEMS. The callback gets "Success" with a null error, or "Error" with the
     * ParseException, in which case the map is left as it was.
     */
    public static void loadAllGameSystems(final BCPStringCallback<String> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPGameSystem");
        query.orderByAscending("name");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> systems, ParseException e) {
                if (e == null) {
                    ALL_GAME_SYSTEMS.clear();
                    for (int i = 0; i < systems.size(); i++) {
                        BCPGameSystem system = new BCPGameSystem(systems.get(i));
                        ALL_GAME_SYSTEMS.put(system.code, system);
                    }
                    callback.done("Success", null);
                } else {
                    callback.done("Error", e);
                }
            }
        });
    }
}
