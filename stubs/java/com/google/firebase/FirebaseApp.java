// Stand-in for FirebaseApp: gives the Firebase stand-ins the running application's context.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * The app of the running process. The real library is set up by its init provider; this one
     * asks the process for its Application, which is set before Application.onCreate runs. A new
     * Application (a new process, or a new Robolectric test) gets a new FirebaseApp.
     */
    public static synchronized FirebaseApp getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        if (instance == null || instance.context != app) {
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
