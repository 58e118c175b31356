/*
 * Holds one player's standings as public fields: names, the army list and list status, and a set
 * of score values, each overall value paired with a pod_ counterpart. One constructor fills the
 * fields from positional arguments. The other fills them from a key/value result map through the
 * Support lookup helpers.
 */
package com.ralvalix.toapp;

import java.util.HashMap;

/**
 * <p>Placing object for Placings</p>
 */

public class PlacingsPlayer {

    /**
     * Takes 23 arguments: three strings, then 19 doubles in overall/pod pairs with itcPoints
     * placed after the swiss pair, then the army list. Swapping two neighbouring doubles still
     * compiles, so the order must match exactly. listStatus is not a parameter and stays null.
     */
    public PlacingsPlayer(String name, String armyName, String teamName, double battlePoints, double pod_battlePoints, double swissPoints, double pod_swissPoints, double itcPoints, double strengthOfSchedule,
                          double pod_strengthOfSchedule, double battlePointsSoS, double pod_battlePointsSoS, double whArmyPoints, double pod_whArmyPoints, double whControlPoints, double pod_whControlPoints,
                          double marginOfVictory, double pod_marginOfVictory, double mfSwissPoints, double pod_mfSwissPoints, double mfStrengthOfSchedule, double pod_mfStrengthOfSchedule, String armyList){
        this.name = name;
        this.armyName = armyName;
        this.teamName = teamName;
        this.battlePoints = battlePoints;
        this.pod_battlePoints = pod_battlePoints;
        this.swissPoints = swissPoints;
        this.pod_swissPoints = pod_swissPoints;
        this.ITCPoints = itcPoints;
        this.strengthOfSchedule = strengthOfSchedule;
        this.pod_strengthOfSchedule = pod_strengthOfSchedule;
        this.battlePointsSoS = battlePointsSoS;
        this.pod_battlePointsSoS = pod_battlePointsSoS;
        this.whArmyPoints = whArmyPoints;
        this.pod_whArmyPoints = pod_whArmyPoints;
        this.whControlPoints = whControlPoints;
        this.pod_whControlPoints = pod_whControlPoints;
        this.marginOfVictory = marginOfVictory;
        this.pod_marginOfVictory = pod_marginOfVictory;
        this.mfSwissPoints = mfSwissPoints;
        this.pod_mfSwissPoints = pod_mfSwissPoints;
        this.mfStrengthOfSchedule = mfStrengthOfSchedule;
        this.pod_mfStrengthOfSchedule = pod_mfStrengthOfSchedule;
        this.armyList = armyList;
    }

    /**
     * Reads each field by its key. The map keys match the field names except for the WH fields,
     * whose keys start with an uppercase "WH".
     */
    public PlacingsPlayer(HashMap<String, Object> resultAsHashMap){
        name = Support.getStringHashMap(resultAsHashMap,"name");
        teamName = Support.getStringHashMap(resultAsHashMap,"teamName");
        armyName = Support.getStringHashMap(resultAsHashMap,"armyName");
        armyList = Support.getStringHashMap(resultAsHashMap,"armyList");
        listStatus = Support.getStringHashMap(resultAsHashMap,"listStatus");
        battlePoints = Support.getDoubleHashMap(resultAsHashMap,"battlePoints");
        swissPoints = Support.getDoubleHashMap(resultAsHashMap,"swissPoints");
        strengthOfSchedule = Support.getDoubleHashMap(resultAsHashMap,"strengthOfSchedule");
        battlePointsSoS = Support.getDoubleHashMap(resultAsHashMap,"battlePointsSoS");
        mfSwissPoints = Support.getDoubleHashMap(resultAsHashMap,"mfSwissPoints");
        mfStrengthOfSchedule = Support.getDoubleHashMap(resultAsHashMap,"mfStrengthOfSchedule");
        // The key is "WHArmyPoints" while the field is whArmyPoints. The same key casing applies
        // to the control points and to the pod_ variants below.
        whArmyPoints = Support.getDoubleHashMap(resultAsHashMap,"WHArmyPoints");
        whControlPoints = Support.getDoubleHashMap(resultAsHashMap,"WHControlPoints");
        marginOfVictory = Support.getDoubleHashMap(resultAsHashMap,"marginOfVictory");

        // The pod_ values come from separate keys, so one map can carry both overall and pod
        // standings.
        pod_battlePoints = Support.getDoubleHashMap(resultAsHashMap,"pod_battlePoints");
        pod_swissPoints = Support.getDoubleHashMap(resultAsHashMap,"pod_swissPoints");
        pod_strengthOfSchedule = Support.getDoubleHashMap(resultAsHashMap,"pod_strengthOfSchedule");
        pod_battlePointsSoS = Support.getDoubleHashMap(resultAsHashMap,"pod_battlePointsSoS");
        pod_mfSwissPoints = Support.getDoubleHashMap(resultAsHashMap,"pod_mfSwissPoints");
        pod_mfStrengthOfSchedule = Support.getDoubleHashMap(resultAsHashMap,"pod_mfStrengthOfSchedule");
        pod_whArmyPoints = Support.getDoubleHashMap(resultAsHashMap,"pod_WHArmyPoints");
        pod_whControlPoints = Support.getDoubleHashMap(resultAsHashMap,"pod_WHControlPoints");
        pod_marginOfVictory = Support.getDoubleHashMap(resultAsHashMap,"pod_marginOfVictory");
        // ITCPoints has no pod_ counterpart in either constructor.
        ITCPoints = Support.getDoubleHashMap(resultAsHashMap,"ITCPoints");
    }
    public String name;
    public String armyName;
    public String teamName;
    public String armyList;
    public String listStatus;
    /**
     * Each standings value sits next to its pod_ version. ITCPoints is the only one without a
     * pair.
     */
    public double battlePoints,pod_battlePoints, swissPoints,pod_swissPoints, ITCPoints, strengthOfSchedule,pod_strengthOfSchedule, battlePointsSoS,pod_battlePointsSoS, whArmyPoints,pod_whArmyPoints, whControlPoints,pod_whControlPoints, marginOfVictory,pod_marginOfVictory, mfSwissPoints,pod_mfSwissPoints, mfStrengthOfSchedule,pod_mfStrengthOfSchedule;
    
}
