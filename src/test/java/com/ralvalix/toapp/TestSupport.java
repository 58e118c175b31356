package com.ralvalix.toapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
}
