package com.ralvalix.toapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseGeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Helpers shared by the tests: waiting on the main looper while the app's callbacks arrive, and
 * reaching the backend stand-in (stubs/backend) with its master key.
 */
final class TestSupport {

    static final long TIMEOUT_MS = 30000;
    static final String MASTER_KEY = "toapp-master-key";
    static final String PASSWORD = "secret123";

    private TestSupport() {
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /** Waits until the dialog shown last (a screen's loading dialog) has closed. */
    static void latestDialogClosed(String what) {
        Dialog shown = ShadowDialog.getLatestDialog();
        waitUntil(what, () -> !shown.isShowing());
    }

    /** Runs the main looper for about the given time, letting background work land. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Holds what a callback hands back. */
    static final class Box<T> {
        private volatile boolean done;
        private T value;
        private Exception error;

        void set(T value, Exception error) {
            this.value = value;
            this.error = error;
            this.done = true;
        }

        /** Waits for the callback and fails on its error. */
        T get(String what) {
            waitUntil(what, () -> done);
            if (error != null) {
                throw new AssertionError(what + " failed: " + error, error);
            }
            return value;
        }

        /** Waits for the callback and returns its error, failing when there is none. */
        Exception error(String what) {
            waitUntil(what, () -> done);
            assertTrue(what + " should fail", error != null);
            return error;
        }
    }

    /** Waits for TOApplication's config fetch and the game systems it loads. */
    static void appReady() {
        waitUntil("config fetched", () -> TOApplication.configFetched == TOApplication.CONFIG_FETCHED_SUCCESS);
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Signs up a new active user through the app's own sign-up and leaves it logged in. */
    static User newUser(String firstName) {
        appReady();
        String email = unique(firstName.toLowerCase()) + "@example.com";
        Box<String> box = new Box<>();
        User.createNewUserWithEmail(email, PASSWORD, firstName, "Tester", box::set);
        box.get("sign up " + email);
        return User.getCurrentUser();
    }

    /**
     * Creates an event owned by the logged-in user through the app's own create path (the data
     * keys EventCreation1 fills), on a new venue; extra may add or change keys.
     */
    static FullEvent newEvent(String name, int gameCode, int rounds, Consumer<HashMap<String, Object>> extra) {
        appReady();
        BCPGameSystem system = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameCode);
        HashMap<String, Object> data = new HashMap<>();
        data.put("eventName", name);
        data.put("numberOfRounds", rounds);
        data.put("eventDate", new Date());
        data.put("gameSystem", system);
        data.put("gameType", gameCode);
        Box<Location> venue = new Box<>();
        Location.createLocation("1", "Main Street", "", "IL", "62701", "Springfield", "USA", name + " Hall",
                new ParseGeoPoint(39.78, -89.65), new BCPLocationCallback<Location>() {
                    @Override
                    public void done(Location location, Exception e) {
                        venue.set(location, e);
                    }
                });
        data.put("location", venue.get("venue of " + name));
        data.put("pairingMetrics", system.defaultPairingMetrics);
        data.put("placingMetrics", system.defaultPlacingMetrics);
        data.put("startingTable", 1);
        data.put("hidePlacings", false);
        data.put("ITCEvent", false);
        if (extra != null) {
            extra.accept(data);
        }
        Box<FullEvent> created = new Box<>();
        FullEvent.createNewEventWithData(data, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {
                created.set(event, e);
            }
        });
        String eventId = created.get("create event " + name).eventId;
        Box<FullEvent> loaded = new Box<>();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {
                loaded.set(event, e);
            }
        });
        return loaded.get("load event " + name);
    }

    /** Registers a player for the event through the app's own path (Cloud savePlayerInfoForEvent). */
    static Player newPlayer(FullEvent event, String firstName, boolean checkedIn) {
        Box<Player> box = new Box<>();
        Player.createNewPlayer(firstName, "Player", unique(firstName.toLowerCase()) + "@example.com", "", "", "",
                event.eventId, "", "", checkedIn, new BCPPlayerCallback<Player>() {
                    @Override
                    public void done(Player player, Exception e) {
                        box.set(player, e);
                    }
                });
        return box.get("register " + firstName);
    }

    /** A request to the Parse Server with the master key; the answer's JSON. */
    static JSONObject master(String method, String path, JSONObject body) {
        try {
            String base = TOApplication.server.endsWith("/") ? TOApplication.server : TOApplication.server + "/";
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", TOApplication.applicationID);
            c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (status >= 400) {
                    throw new AssertionError(method + " " + path + ": " + status + " " + text);
                }
                return new JSONObject(text);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** The rows of a Parse class matching a where clause (JSON), read with the master key. */
    static JSONArray rows(String className, JSONObject where) {
        try {
            String q = where == null ? "" : "?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8");
            return master("GET", "classes/" + className + q, null).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The mails the backend wrote to its outbox for this address. */
    static List<JSONObject> mailTo(String address) {
        List<JSONObject> found = new ArrayList<>();
        File[] files = new File("stubs/backend/outbox").listFiles();
        if (files == null) {
            return found;
        }
        for (File f : files) {
            try {
                JSONObject mail = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (mail.optString("to").toLowerCase().contains(address.toLowerCase())) {
                    found.add(mail);
                }
            } catch (Exception ignored) {
                // a file still being written
            }
        }
        return found;
    }

    static JSONObject json(Object... keyValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
            return o;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject pointer(String className, String objectId) {
        return json("__type", "Pointer", "className", className, "objectId", objectId);
    }

    /** Writes fields to a row with the master key. */
    static void update(String className, String objectId, JSONObject fields) {
        master("PUT", "classes/" + className + "/" + objectId, fields);
    }

    /** A node of the realtime tree, read at the app's firebase_database_url; null when absent. */
    static Object tree(String path) {
        String base = RuntimeEnvironment.getApplication().getString(R.string.firebase_database_url);
        try (InputStream in = new URL(base + "/" + path + ".json").openStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return text.equals("null") ? null : new org.json.JSONTokener(text).nextValue();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /** The next activity the given one started, waited for. */
    static Intent nextStarted(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil("the next screen after " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the shown platform AlertDialog with this title. */
    static AlertDialog alert(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil("dialog " + title, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for an item dialog with this title and taps the item. */
    static void pick(String title, int item) {
        shadowOf(alert(title)).clickOnItem(item);
        settle(100);
    }
}
