/*
 * Models a score card and builds it either from a map parsed out of the event API's JSON or from a
 * Parse object. loadScoreCards posts a JSON query for one game system's cards and reads the
 * response as a JSON array. It converts each element to a map with Gson, turns that into a
 * ScoreCard, and hands the list to the callback. The callback gets either the list with a null
 * error or a null list with an exception.
 */
package com.ralvalix.toapp;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.parse.ParseObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Score Card.
 */

public class ScoreCard {
    public String objectId;
    public String pairingType;
    public String scoreCardName;
    public String gameSystemId;

    /**
     * Keys follow the API's JSON field names, and the card's display name is read from "name".
     */
    public ScoreCard(HashMap<String, Object> objectScoreCard) {
        this.objectId = Support.getStringHashMap(objectScoreCard, "objectId");
        this.pairingType = Support.getStringHashMap(objectScoreCard, "pairingType");
        this.scoreCardName = Support.getStringHashMap(objectScoreCard, "name");
        this.gameSystemId = Support.getStringHashMap(objectScoreCard, "gameSystemId");
    }

    /**
     * A missing type, name or gameSystem becomes "" rather than null. From the gameSystem pointer,
     * only its object id is kept.
     */
    public ScoreCard(ParseObject parseObject) {
        if (parseObject.containsKey("type")) {
            this.pairingType = parseObject.getString("type");
        } else {
            this.pairingType = "";
        }
        if (parseObject.containsKey("name")) {
            this.scoreCardName = parseObject.getString("name");
        } else {
            this.scoreCardName = "";
        }
        if (parseObject.containsKey("gameSystem")) {
            this.gameSystemId = parseObject.getParseObject("gameSystem").getObjectId();
        } else {
            this.gameSystemId = "";
        }
        this.objectId = parseObject.getObjectId();
    }

    public static void loadScoreCards(final Context context, final String gameSystemId, final BCPArrayCallback callback) {
        JSONObject scoreCardPayload = new JSONObject();
        try {
            // The body carries the game system id plus isDefault false and public true as query
            // fields.
            scoreCardPayload.put("gameSystemId", gameSystemId);
            scoreCardPayload.put("isDefault", false);
            scoreCardPayload.put("public", true);
        } catch (JSONException e) {
            // Continue
        }
        try {
            StringEntity se = new StringEntity(scoreCardPayload.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            // TOApplication.devVersion chooses between the prod and dev stage paths on the same
            // base URL.
            String getScoreCardsURL = TOApplication.eventApiUrl + "/prod/get-scorecards";
            if (TOApplication.devVersion) {
                getScoreCardsURL = TOApplication.eventApiUrl + "/dev/get-scorecards";
            }
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("x-api-key", TOApplication.k);
            client.post(context, getScoreCardsURL, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        ArrayList scoreCards = new ArrayList();
                        // new String(responseBody) decodes the bytes with the platform's default
                        // charset.
                        JSONArray listScoreCards = new JSONArray(new String(responseBody));
                        for (int i = 0; i < listScoreCards.length(); i++) {
                            JSONObject objectScoreCard = (JSONObject)listScoreCards.get(i);
                            Gson gson = new Gson();
                            // With a Map<String, Object> target, Gson turns JSON numbers into
                            // Double and nested objects into maps.
                            Type stringListType = new TypeToken<HashMap<String, Object>>(){}.getType();
                            Map<String, Object> scoreCardMap = gson.fromJson(objectScoreCard.toString(), stringListType);
                            ScoreCard newSC = new ScoreCard((HashMap) scoreCardMap);
                            scoreCards.add(newSC);
                        }
                        // An empty array still reaches the callback, as an empty list.
                        callback.done(scoreCards, null);
                    } catch (JSONException e) {
                        // A parse error drops any cards already built and passes only the
                        // exception.
                        callback.done(null, e);
                    }
                }

                @Override
                public void onRetry(int retryNo) { }

                @Override
                public void onStart() { }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // AsyncHttpResponseHandler sends non-2xx statuses here as well as network
                    // errors; only the error's message is passed on.
                    callback.done(null, new Exception(error.getMessage()));
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Continue
        }

    }
}
