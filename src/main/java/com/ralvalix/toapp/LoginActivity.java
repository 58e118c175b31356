/*
 * Runs sign-in and sign-up and hands the user to the event list. On start, a cached Parse session
 * is wrapped in the app's User, its game stores are loaded, and the app launches. Otherwise the
 * createUser flag, flipped by showNameRows, decides what logIn does. When it is true, logIn shows
 * a privacy dialog and creates the account. When it is false, logIn signs in, loads stores, then
 * runs the bank account check. Every successful path ends in launchApp, which may save the push
 * token and then opens EventList.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

public class LoginActivity extends AppCompatActivity {
    private ProgressDialog progress;
    /**
     * Chooses logIn's path: true means sign-up behind the privacy dialog, false means plain
     * sign-in. It starts true, so until showNameRows is tapped once, logIn takes the sign-up path.
     */
    boolean createUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Any exception while restoring the session is swallowed, and the screen stays up for
        // manual entry.
        try {
            // A non-null Parse user means a cached session; it is wrapped and made current so
            // later User.getCurrentUser() calls, including launchApp's, find an object.
            if (ParseUser.getCurrentUser() != null) {
                User.setCurrentUser(new User(ParseUser.getCurrentUser()));

                // launchApp runs whatever the result or error, so a failed store load still
                // launches. Unlike the sign-in path, no bank account check is made here.
                User.getCurrentUser().loadAvailableGameStores(new BCPStringCallback<String>() {
                    @Override
                    public void done(String result, Exception e) {
                        launchApp();
                    }
                });
            }
        } catch (Exception e) {

        }

        // The version label gets a fixed string, not a value read from the package.
        TextView appversion = findViewById(R.id.appversion);
        appversion.setText("2.0.250");
    }

    /**
     * Sends the token and starts EventList at once, without waiting for the token save to finish.
     */
    public void launchApp() {
        // With no token held in TOApplication, saving is skipped; the callback's result is ignored
        // either way.
        if (TOApplication.firebaseInstanceId != null) {
            User.getCurrentUser().saveFirebaseToken(TOApplication.firebaseInstanceId, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {

                }
            });
        }

        Intent intent = new Intent(LoginActivity.this, EventList.class);
        startActivity(intent);
    }


    /**
     * Runs after sign-in. The Stripe warning appears when the check reports information due
     * ("YES" and no error); in every other case the app launches at once. In the dialog case
     * launchApp runs only from OK, so dismissing the dialog with Back leaves the user on this screen.
     */
    public void checkBankAccountUpdate() {

        BankAccount.checkForBankAccountVerification(User.getCurrentUser(), this, new BCPStringCallback<String>() {
            @Override
            public void done(String accountJSON, Exception error) {
                if (accountJSON != null && error == null) {

                    // Bank Account information needs to be updated by user for Stripe
                    AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    alertDialog.setTitle("Stripe Info Needed");
                    alertDialog.setMessage("You must update your Stripe account information before you can sell event tickets.");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {

                                        launchApp();
                                    }
                                }
                            });

                    // Showing Alert Message
                    alertDialog.show();
                } else {
                    launchApp();
                }
            }

        });
    }

    /**
     * Flips between sign-up and login modes. From login mode it shows the name and password-verify
     * fields, relabels the controls for sign-up and sets createUser true. From sign-up mode it
     * hides those fields, relabels for login and sets it false. Both branches look up the same six
     * views.
     */
    public void showNameRows(View view) {

        if (!createUser) {

            EditText firstName = (EditText) findViewById(R.id.firstName);
            EditText lastName = (EditText) findViewById(R.id.lastName);
            Button btnLogin = (Button) findViewById(R.id.btnLogin);
            EditText passwordVerify = (EditText) findViewById(R.id.passwordVerify);
            TextView txtSignupText = (TextView) findViewById(R.id.txtSignupText);
            TextView txtSignUp = (TextView) findViewById(R.id.txtSignUp);


            firstName.setVisibility(View.VISIBLE);
            lastName.setVisibility(View.VISIBLE);
            passwordVerify.setVisibility(View.VISIBLE);
            txtSignUp.setText("Log In");
            txtSignupText.setText("Already have an account?");
            btnLogin.setText("Sign Up");
            createUser = true;
        } else {

            EditText firstName = (EditText) findViewById(R.id.firstName);
            EditText lastName = (EditText) findViewById(R.id.lastName);
            Button btnLogin = (Button) findViewById(R.id.btnLogin);
            EditText passwordVerify = (EditText) findViewById(R.id.passwordVerify);
            TextView txtSignupText = (TextView) findViewById(R.id.txtSignupText);
            TextView txtSignUp = (TextView) findViewById(R.id.txtSignUp);

            // GONE also frees the fields' layout space, so the login form closes up, unlike
            // INVISIBLE.
            firstName.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
            passwordVerify.setVisibility(View.GONE);
            btnLogin.setText("Login");
            txtSignUp.setText("Sign Up");
            txtSignupText.setText("New user/Need an account?");
            createUser = false;
        }
    }

    /**
     * The email is trimmed first, so an input of only spaces counts as empty: it gets a toast and
     * no request.
     */
    public void resetEmail(View view) {
        EditText userEmail = findViewById(R.id.email);

        String email = userEmail.getText().toString().trim();

        if (email.equals("")) {
            Toast.makeText(LoginActivity.this, "Please enter an email address.", Toast.LENGTH_SHORT).show();
        } else {
            // Only the (String, Exception) overload logs the analytics event; the (Object,
            // Throwable) overload shows the same toasts without logging.
            User.forgotPasswordForEmail(email, new BCPStringCallback() {
                @Override
                public void done(String result, Exception e) {
                    // The analytics bundle holds the email and success "yes" or "no", taken from
                    // whether e is null, and is logged before the toast.
                    Bundle bundle = new Bundle();
                    bundle.putString("user_email", email);
                    if (e == null){
                        bundle.putString("success", "yes");
                    } else {
                        bundle.putString("success", "no");
                    }

                    TOApplication.mFirebaseAnalytics.logEvent("forgot_email", bundle);

                    if (e == null) {
                        Toast.makeText(LoginActivity.this, "Password reset email sent.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void done(Object result, Throwable e) {
                    if (e == null) {
                        Toast.makeText(LoginActivity.this, "Password reset email sent.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    /**
     * All four fields are trimmed, the password included, so leading or trailing spaces never
     * reach sign-up or sign-in.
     */
    public void logIn(View view) {

        EditText userEmail = (EditText) findViewById(R.id.email);
        EditText userPassword = (EditText) findViewById(R.id.password);
        EditText userFirstName = (EditText) findViewById(R.id.firstName);
        EditText userLastName = (EditText) findViewById(R.id.lastName);

        final String email = userEmail.getText().toString().trim();
        final String password = userPassword.getText().toString().trim();
        final String firstName = userFirstName.getText().toString().trim();
        final String lastName = userLastName.getText().toString().trim();


        // Nothing is sent until "I Agree" is pressed; Cancel only lets the dialog close.
        if (createUser) {

            AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
            alertDialog.setTitle("Privacy Notice");
            // Html.fromHtml turns the anchors into link spans and treats the "\n" as plain
            // whitespace. The links become tappable only because LinkMovementMethod is set on the
            // message view after show(), when that view exists.
            alertDialog.setMessage(Html.fromHtml("By clicking “I agree”, you agree to the Terms of Service for the Gameday Bracket Service (GBS) Website or Services, EULA, and Privacy Policy. You must be 13 years of age or older to use GBS. By agreeing you confirm that you are over 18, or if you are between 13 and 18 years of age, you have your parent or legal guardian’s permission to use GBS. We take privacy seriously and collect the following information to administer your account, scores, rankings and ticket sales. Your name is shared publicly as part of event rosters, pairings, placings and rankings. Your email address is kept private and used as our unique identifier and only shared with the Event Organizers of events you participate in and Vendors you make purchases from. GBS may contact you occasionally in relation to services requested. \n Visit these links for our complete <a href=\"https://www.gameday-bracket.example/privacy\">Privacy Policy</a> and <a href=\"https://www.gameday-bracket.example/eula\">EULA</a>."));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "I Agree",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                // On success this launches at once, skipping the store load and
                                // the bank account check done on sign-in. On error the toast shows
                                // the callback's result string, not the exception message.
                                User.createNewUserWithEmail(email, password, firstName, lastName, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String result, Exception error) {
                                        if (error == null) {
                                            launchApp();
                                        } else {
                                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        }
                    });
            // The empty listener is enough, because an AlertDialog button dismisses the dialog by
            // itself.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // Showing Alert Message
            alertDialog.show();
            ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());



        } else {

            // Order matters: stores load before checkBankAccountUpdate, which then shows the
            // warning dialog or calls launchApp. A failed sign-in toasts the result string and
            // stays here.
            User.signInWithEmail(email, password, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                    if (error == null) {

                        // The store load's outcome is ignored; the bank account check runs even if
                        // loading failed.
                        User.getCurrentUser().loadAvailableGameStores(new BCPStringCallback<String>() {
                            @Override
                            public void done(String result, Exception e) {
                                checkBankAccountUpdate();
                            }
                        });

                    } else {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }


}
