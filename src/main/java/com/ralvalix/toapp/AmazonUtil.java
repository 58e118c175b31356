package com.ralvalix.toapp;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Calls of the event API (TOApplication.eventApiUrl, "/dev/" or "/prod/" by devVersion, with the
 * x-api-key header) and the S3 transfer utility for army lists. Callbacks run on the calling
 * thread's looper, the main thread for the app's callers.
 */
public class AmazonUtil {

    /**
     * Receives the raw answer body, or an exception carrying the server's error message.
     */
    private interface Answer {
        void done(String body, Exception e);
    }

    /**
     * Transfers against the S3 endpoint of the remote-config setting "s3_endpoint", with the keys
     * of "s3_access_key" and "s3_secret_key" and path-style bucket access. The network-loss
     * handler, which transfers look up, is created here since no TransferService is started.
     */
    public static TransferUtility getTransferUtility(Context context) {
        TransferNetworkLossHandler.getInstance(context.getApplicationContext());
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(TOApplication.mFirebaseRemoteConfig.getString("s3_access_key"), TOApplication.mFirebaseRemoteConfig.getString("s3_secret_key")), Region.getRegion(Regions.US_EAST_1));
        s3.setEndpoint(TOApplication.mFirebaseRemoteConfig.getString("s3_endpoint"));
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return TransferUtility.builder().context(context.getApplicationContext()).s3Client(s3).build();
    }

    /**
     * The link of an army list uploaded under key to the list bucket of the S3 endpoint.
     */
    public static String getListUrl(String key) {
        return TOApplication.mFirebaseRemoteConfig.getString("s3_endpoint") + "/" + PlayerEdit.BUCKET_NAME + "/" + key;
    }

    public static void getStripeAccount(LambdaStripeAccountGetSubmittionClass request, Context context, final BCPHashMapCallback<HashMap> callback) {
        post(context, "getStripeAccount", request, mapAnswer(callback));
    }

    public static void updateStripeAccount(LambdaStripeAccountUpdateSubmissionClass request, Context context, BCPStringCallback<String> callback) {
        post(context, "updateStripeAccount", request, stringAnswer(callback));
    }

    public static void requestStripeExpressLink(LambdaStripeExpressSubmissionClass request, BCPStringCallback<String> callback, Context context) {
        post(context, "requestStripeExpressLink", request, stringAnswer(callback));
    }

    public static void requestStripeCustomLink(LambdaStripeCustomSubmissionClass request, BCPStringCallback<String> callback, Context context) {
        post(context, "requestStripeCustomLink", request, stringAnswer(callback));
    }

    /**
     * Drops the event's pairings and games of the rounds after round and makes round current.
     */
    public static void resetLambdaRound(FullEvent event, int round, Context context, BCPStringCallback<String> callback) {
        post(context, "resetLambdaRound?round=" + round, new LambdaRequestClass(event.eventId), stringAnswer(callback));
    }

    /**
     * Computes the final placings and marks the event ended; the callback gets true.
     */
    public static void endLambdaTournament(FullEvent event, Context context, final BCPBoolCallback<Boolean> callback) {
        post(context, "endLambdaTournament", new LambdaRequestClass(event.eventId), new Answer() {
            @Override
            public void done(String body, Exception e) {
                if (e != null) {
                    callback.done(null, e);
                    return;
                }
                try {
                    callback.done(new Gson().fromJson(body, Boolean.class), null);
                } catch (Exception ex) {
                    callback.done(null, ex);
                }
            }
        });
    }

    public static void generateLambdaPairings(FullEvent event, int round, Context context, BCPStringCallback<String> callback) {
        post(context, "generateLambdaPairings?round=" + round, new LambdaRequestClass(event.eventId), stringAnswer(callback));
    }

    public static void updateSoftScores(FullEvent event, Context context, BCPStringCallback<String> callback) {
        post(context, "updateSoftScores", new LambdaRequestClass(event.eventId), stringAnswer(callback));
    }

    public static void submitTeamGameScore(LambdaTeamScoreSubmissionClass request, Context context, BCPStringCallback<String> callback) {
        post(context, "submitTeamGameScore", request, stringAnswer(callback));
    }

    /**
     * The map holds team1Result and team2Result (Double) and metrics, a list of Gson maps.
     */
    public static void calculateTeamScore(LambdaTeamScoreRequestClass request, Context context, BCPHashMapCallback<HashMap> callback) {
        post(context, "calculateTeamScore", request, mapAnswer(callback));
    }

    public static void addLatePlayer(FullEvent event, Player player, Context context, BCPStringCallback<String> callback) {
        post(context, "addLatePlayer", new LambdaPlayerRequestClass(player.parseSelf.getObjectId(), false), stringAnswer(callback));
    }

    public static void addLateTeamPlayer(FullEvent event, TeamPlayer teamPlayer, Context context, BCPStringCallback<String> callback) {
        post(context, "addLateTeamPlayer", new LambdaPlayerRequestClass(teamPlayer.parseSelf.getObjectId(), true), stringAnswer(callback));
    }

    public static void deleteEvent(FullEvent event, Context context, BCPStringCallback<String> callback) {
        post(context, "deleteEvent", new LambdaRequestClass(event.eventId), stringAnswer(callback));
    }

    public static void updateFirebasePlacings(FullEvent event, Context context, BCPStringCallback<String> callback) {
        post(context, "updateFirebasePlacings", new LambdaPlacingsRequestClass(event.eventId), stringAnswer(callback));
    }

    /**
     * cutOptions holds "scoreCut" (minimum wins) and/or "playerCount".
     */
    public static void makeTopCut(Context context, String eventObjectId, HashMap<String, Object> cutOptions, BCPStringCallback<String> callback) {
        post(context, "makeTopCut", new LambdaTopCutRequestClass(eventObjectId, cutOptions), stringAnswer(callback));
    }

    /**
     * A JSON string answer is handed over unquoted; any other answer as its text.
     */
    private static Answer stringAnswer(final BCPStringCallback<String> callback) {
        return new Answer() {
            @Override
            public void done(String body, Exception e) {
                if (e != null) {
                    callback.done(null, e);
                    return;
                }
                String result = body;
                try {
                    result = new Gson().fromJson(body, String.class);
                } catch (Exception ignored) {
                    // not a JSON string: keep the text
                }
                callback.done(result, null);
            }
        };
    }

    private static Answer mapAnswer(final BCPHashMapCallback<HashMap> callback) {
        return new Answer() {
            @Override
            public void done(String body, Exception e) {
                if (e != null) {
                    callback.done(null, e);
                    return;
                }
                try {
                    callback.done(new Gson().fromJson(body, HashMap.class), null);
                } catch (Exception ex) {
                    callback.done(null, ex);
                }
            }
        };
    }

    /**
     * Posts the Gson form of request to the named route. A failed request reports the "error" of
     * the answer body when there is one, else the transport's message.
     */
    private static void post(Context context, String name, Object request, final Answer answer) {
        String url = TOApplication.eventApiUrl + (TOApplication.devVersion ? "/dev/" : "/prod/") + name;

        StringEntity entity = new StringEntity(new Gson().toJson(request), "UTF-8");
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("x-api-key", TOApplication.k);
        client.setTimeout(100000);
        client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                answer.done(responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = error != null ? error.getMessage() : "Request failed (" + statusCode + ").";
                try {
                    message = JsonParser.parseString(new String(responseBody, StandardCharsets.UTF_8)).getAsJsonObject().get("error").getAsString();
                } catch (Exception ignored) {
                    // no JSON error body: keep the transport's message
                }
                answer.done(null, new Exception(message));
            }
        });
    }
}
