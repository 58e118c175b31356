/*
 * Drives the start-up flow end to end in one test: each step builds the next activity from the
 * intent the previous one started, so a step that starts nothing fails the test at the assert in
 * waitForStart. Screens are captured through show, whose counter numbers the files in capture
 * order.
 */
package com.ralvalix.toapp;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, as a new user would: ConfigActivity waits for
 * the fetched settings, LoginActivity signs a new user up (after the privacy notice), EventList
 * opens; the user logs out from the drawer, switches the form to log-in and logs in again. Each screen reached is printed and
 * saved as a PNG in target/screens. Run it with the backend up (see README):
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Counts captures so file names sort in the order the screens were shown.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built with the launcher intent so ConfigActivity starts as it would from the home
        // screen.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, launcher).setup().get();
        show(config);
        Intent next = waitForStart(config);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        show(login);
        // The same address is used again for the second log-in.
        String email = TestSupport.unique("start") + "@example.com";
        type(login, R.id.firstName, "Sam");
        type(login, R.id.lastName, "Start");
        type(login, R.id.email, email);
        type(login, R.id.password, TestSupport.PASSWORD);
        type(login, R.id.passwordVerify, TestSupport.PASSWORD);
        show(login);
        login.findViewById(R.id.btnLogin).performClick();
        // The sign-up click is expected to leave the privacy notice as the newest dialog; its
        // positive button confirms and lets the sign-up go on.
        Dialog notice = ShadowDialog.getLatestDialog();
        show("Privacy Notice", notice.getWindow().getDecorView());
        ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EventList events = Robolectric.buildActivity(EventList.class, waitForStart(login)).setup().get();
        // Settled for 1500 rather than show's 200 before the event list is captured.
        TestSupport.settle(1500);
        show(events);

        NavigationView drawer = events.findViewById(R.id.nav_view);
        // The drawer item is selected by calling the activity's handler directly rather than by
        // opening the drawer.
        events.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        login = Robolectric.buildActivity(LoginActivity.class, waitForStart(events)).setup().get();
        // Only email and password are typed this time, since the form is now in log-in mode.
        login.findViewById(R.id.txtSignUp).performClick();
        type(login, R.id.email, email);
        type(login, R.id.password, TestSupport.PASSWORD);
        show(login);
        login.findViewById(R.id.btnLogin).performClick();
        events = Robolectric.buildActivity(EventList.class, waitForStart(login)).setup().get();
        TestSupport.settle(1500);
        show(events);
    }

    private static Intent waitForStart(Activity from) {
        Intent started = TestSupport.nextStarted(from);
        // Fails the test when the activity started nothing explicit; the caller still picks which
        // activity class to build from the intent.
        assertNotNull(started.getComponent());
        return started;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void show(Activity activity) throws Exception {
        show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private void show(String name, View root) throws Exception {
        // TestSupport.settle(200) runs before every capture.
        TestSupport.settle(200);
        File dir = new File("target/screens");
        dir.mkdirs();
        // Example: the fourth capture, "Privacy Notice", is written as 04-Privacy_Notice.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name.replace(' ', '_')));
        // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gets a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + name + " -> " + file.getPath());
    }
}
