// Stand-in for the Firebase Realtime Database (read-only): polls {firebase_database_url}/{path}.json.
package com.google.firebase.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    /**
     * Changes are found by re-reading each watched path over the REST endpoint every POLL_MS
     * milliseconds, while the real SDK keeps a live connection on which the server pushes them, so
     * here an update reaches the listener only at the next poll.
     */
    private static final long POLL_MS = 300;
    private static FirebaseDatabase instance;
    private static FirebaseApp instanceApp;

    private final String url;
    private final List<Registration> registrations = new ArrayList<>();
    private Thread poller;

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        String delivered; // JSON last handed to the listener; read and written by the poller only

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** One database per running application; its URL is the string resource firebase_database_url. */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            if (instance != null) {
                instance.detachAll();
            }
            Context context = app.getApplicationContext();
            int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
            if (id == 0) {
                throw new IllegalStateException("No string resource firebase_database_url");
            }
            instance = new FirebaseDatabase(context.getString(id));
            instanceApp = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        registrations.add(new Registration(path, listener));
        if (poller == null) {
            poller = new Thread(this::poll, "firebase-database-poll");
            poller.setDaemon(true);
            poller.start();
        }
        notifyAll();
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.path.equals(path) && r.listener == listener) {
                it.remove();
            }
        }
    }

    private synchronized void detachAll() {
        registrations.clear();
        notifyAll();
    }

    private synchronized boolean isAttached(Registration r) {
        return registrations.contains(r);
    }

    /** Runs while listeners are attached: reads each watched path and hands changed values on. */
    private void poll() {
        while (true) {
            List<Registration> current;
            synchronized (this) {
                if (registrations.isEmpty()) {
                    poller = null;
                    return;
                }
                current = new ArrayList<>(registrations);
            }
            Map<String, Object> read = new HashMap<>(); // path -> JSON text, DatabaseError, or null (no answer)
            for (Registration r : current) {
                if (!read.containsKey(r.path)) {
                    read.put(r.path, fetch(r.path));
                }
            }
            for (Registration r : current) {
                Object answer = read.get(r.path);
                if (answer instanceof DatabaseError) {
                    removeListener(r.path, r.listener);
                    post(r, null, (DatabaseError) answer);
                } else if (answer != null && !answer.equals(r.delivered)) {
                    r.delivered = (String) answer;
                    try {
                        String key = r.path.isEmpty() ? null : r.path.substring(r.path.lastIndexOf('/') + 1);
                        post(r, new DataSnapshot(key, toJava(new JSONTokener((String) answer).nextValue())), null);
                    } catch (JSONException e) {
                        // Not JSON: nothing to deliver; try again on the next poll.
                        r.delivered = null;
                    }
                }
            }
            synchronized (this) {
                try {
                    wait(POLL_MS);
                } catch (InterruptedException e) {
                    poller = null;
                    return;
                }
            }
        }
    }

    private void post(final Registration r, final DataSnapshot snapshot, final DatabaseError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    r.listener.onCancelled(error);
                } else if (isAttached(r)) {
                    r.listener.onDataChange(snapshot);
                }
            }
        });
    }

    /** The node's JSON text; a DatabaseError when the server refuses (4xx); null when it can't be read now. */
    private Object fetch(String path) {
        StringBuilder u = new StringBuilder(url);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                u.append('/').append(Uri.encode(segment));
            }
        }
        u.append(path.isEmpty() ? "/.json" : ".json");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u.toString()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int status = c.getResponseCode();
            // Every 4xx status is reported as PERMISSION_DENIED and ends the listener, whereas the
            // real SDK hands over error codes that name the actual cause.
            if (status >= 400 && status < 500) {
                return new DatabaseError(DatabaseError.PERMISSION_DENIED, "HTTP " + status + " for " + path);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name()).trim();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** JSON to the types the real SDK returns: Long, Double, String, Boolean, HashMap, ArrayList, null. */
    private static Object toJava(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            keys.sort(FirebaseDatabase::compareKeys);
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (String k : keys) {
                Object v = toJava(o.get(k));
                if (v != null) {
                    map.put(k, v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(toJava(a.get(i)));
            }
            return list.isEmpty() ? null : list;
        }
        if (json instanceof Number) {
            double d = ((Number) json).doubleValue();
            if (json instanceof Double || json instanceof Float) {
                return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
            }
            return ((Number) json).longValue();
        }
        return json;
    }

    /** The database's key order: 32-bit integer keys first, numerically, then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }
}
