/*
 * Acts as an entry gate that waits for TOApplication to finish fetching its config before letting
 * the user in. checkConfigComplete reads TOApplication.configFetched. At 1 it compares minVersion
 * with this build's VERSION_CODE and either shows a blocking update dialog or starts
 * LoginActivity. At -1 it toasts fetchStatus, and at 0 it reposts itself on a handler every 500
 * ms. onDestroy drops any pending repost.
 */
package com.ralvalix.toapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ConfigActivity extends AppCompatActivity {

    public static boolean devVersion = BuildConfig.DEVELOPMENT;

    private final Handler configCheckHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a launcher intent arrives while this activity is not its task's root, the activity
        // finishes at once rather than stacking a second entry screen on the existing task.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        setContentView(R.layout.activity_config);

        checkConfigComplete();
    }

    protected void checkConfigComplete() {

        // Only 1, -1 and 0 are handled; any other value ends the check with nothing shown and no
        // further polling.
        if (TOApplication.configFetched == 1) {

            // For example, a minVersion of 251 against VERSION_CODE 250 shows the update dialog
            // and never reaches login.
            if (TOApplication.minVersion > BuildConfig.VERSION_CODE) {
                launchUpdateRequiredDialog();
            } else {
                startActivity(new Intent(ConfigActivity.this, LoginActivity.class));
            }
        } else if (TOApplication.configFetched == -1) {
            Toast.makeText(ConfigActivity.this, TOApplication.fetchStatus, Toast.LENGTH_LONG)
                    .show();
        } else if (TOApplication.configFetched == 0) {

            final Runnable r = new Runnable() {
                public void run() {
                    checkConfigComplete();
                }
            };

            // Polls on the handler created with this activity, so the check reruns on the thread
            // that created it after about half a second.
            configCheckHandler.postDelayed(r, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes all pending polls so no check can start LoginActivity or show a toast after the
        // activity is gone.
        configCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void launchUpdateRequiredDialog() {
        // The dialog offers only an Update button, which opens the app's store page.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("New version available")
                .setMessage("You must update to the newest version of the app to continue.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        redirectStore("https://play.google.com/store/apps/details?id=com.ralvalix.toapp");
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void redirectStore(String updateUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK starts the store page as its own task, apart from this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
