// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the tree (read-only here).
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** childPath may hold several segments separated by "/". */
    public DatabaseReference child(String childPath) {
        StringBuilder p = new StringBuilder(path);
        for (String segment : childPath.split("/")) {
            if (!segment.isEmpty()) {
                p.append(p.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new DatabaseReference(database, p.toString());
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
