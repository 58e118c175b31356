/*
 * Fragment screen that shows the signed-in user's first name, last name and email in editable
 * fields. It offers three actions: save the edits, send a password reset email, and open the
 * user's web profile page. Everything reads User.getCurrentUser(); when none is set, the fields
 * stay blank and the buttons get no handlers. Saving and the reset request go through User's
 * asynchronous methods, whose callbacks check getActivity() because the fragment may be detached
 * before they return. The host activity must implement OnFragmentInteractionListener, which
 * onAttach enforces.
 */
package com.ralvalix.toapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class UserSettings extends Fragment {

    public UserSettings() {
        // Required empty public constructor
    }

    /**
     * Factory with no arguments. The fragment takes its data from User.getCurrentUser() when the
     * view is created, not from a bundle.
     */
    public static UserSettings newInstance() {
        UserSettings fragment = new UserSettings();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_user_settings, container, false);
        TextView firstName = (TextView) root.findViewById(R.id.firstName);
        TextView lastName = (TextView) root.findViewById(R.id.lastName);
        TextView email = (TextView) root.findViewById(R.id.email);
        TextView version = (TextView) root.findViewById(R.id.appversion);
        // The version label is a fixed string and is not read from the package info.
        version.setText("2.0.250");

        User u = User.getCurrentUser();
        if (u != null) {
            firstName.setText(u.firstName);
            lastName.setText(u.lastName);
            email.setText(u.email);

            final Button saveChanges = (Button) root.findViewById(R.id.btnSaveChanges);
            final Button passwordChange = (Button) root.findViewById(R.id.btnPasswordChange);
            final Button viewInfo = (Button) root.findViewById(R.id.btnViewUserInfo);
            viewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent myIntent  = new Intent();
                        myIntent.setAction(Intent.ACTION_VIEW);
                        myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Builds the page address from the current user's Parse object id. Any
                        // failure, such as no app able to handle the intent, is caught and only
                        // printed.
                        myIntent.setData(Uri.parse("http://www.tournament-app.example/user/"+User.getCurrentUser().parseSelf.getObjectId()));
                        startActivity(myIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            passwordChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two levels up from the button must be the view that holds the email field;
                    // with a different layout nesting, findViewById returns null here.
                    View view1 = (View) v.getParent().getParent();
                    TextView email = view1.findViewById(R.id.email);
                    // The reset uses the address currently typed in the field, trimmed, not the
                    // stored email.
                    String sEmail = email.getText().toString().trim();
                    if (sEmail.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(), "Please enter an email address.", Toast.LENGTH_SHORT).show();
                    } else {
                        // The callback is a raw type, so it implements both done overloads, and
                        // each shows the same toast for the same outcome.
                        User.forgotPasswordForEmail(sEmail, new BCPStringCallback() {
                            @Override
                            public void done(String string, Exception error) {
                                // The fragment may have been detached while the request ran, and
                                // getActivity() would then be null below.
                                if (getActivity() == null) return;
                                if (error == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Password reset email sent.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void done(Object o, Throwable error) {
                                if (getActivity() == null) return;
                                if (error == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Password reset email sent.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
            saveChanges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view1 = (View) v.getParent().getParent();
                    TextView firstName = (TextView) view1.findViewById(R.id.firstName);
                    TextView lastName = (TextView) view1.findViewById(R.id.lastName);
                    TextView email = (TextView) view1.findViewById(R.id.email);

                    // The empty check runs on the untrimmed text, so a field holding only spaces
                    // passes.
                    if (firstName.getText().toString().equals("") || lastName.getText().toString().equals("") || email.getText().toString().equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(), "You must enter values for all page fields.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    User u = User.getCurrentUser();
                    if (u != null) {
                        // The fields are changed on the shared User before saving, so they keep
                        // the new values even if the save fails.
                        u.firstName = firstName.getText().toString();
                        u.lastName = lastName.getText().toString();
                        u.email = email.getText().toString();
                        u.save(new BCPStringCallback<String>() {
                            @Override
                            public void done(String string, Exception error) {
                                if (getActivity() == null) return;
                                if (error == null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Save Successful!", Toast.LENGTH_SHORT).show();
                                    // The screen closes after the attempt whether it succeeded or
                                    // not, and the toast shows the outcome.
                                    getFragmentManager().popBackStack();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while saving your information: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                    getFragmentManager().popBackStack();
                                }
                            }
                        });
                    }
                }
            });
        }

        return root;
    }

    /**
     * Forwards a URI to the host activity. mListener is null before onAttach and after onDetach,
     * in which case nothing happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity it has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private OnFragmentInteractionListener mListener;
}
