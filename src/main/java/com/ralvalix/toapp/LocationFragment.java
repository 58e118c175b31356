/*
 * Dialog that lists the current user's saved locations and lets the user add one. onCreateView
 * finds the RecyclerView, registers it and this fragment with LocationContent, and starts the
 * load. The new-location button opens Places Autocomplete. onActivityResult then turns the chosen
 * point into an address with Geocoder, asks for a name, saves through Location.createLocation, and
 * hands the result to the hosting EventCreationActivity and to LocationContent.creationFrag. The
 * progress field is shared: LocationContent shows and hides it during loading, and
 * onActivityResult reuses it while a new location is processed.
 */
package com.ralvalix.toapp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class LocationFragment extends DialogFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    // TODO: Customize parameter argument names
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Request code handled in onActivityResult, where an OK result only shows the processing
     * dialog.
     */
    public static final int PLACE_PICKER_REQUEST = 1;
    private static final int AUTOCOMPLETE_REQUEST_CODE = 2;
    /**
     * Request code for the fine-location request; EasyPermissions routes the answer to
     * onPermissionsGranted or onPermissionsDenied.
     */
    private static final int RC_LOC_PERM = 122;
    // TODO: Customize parameters
    private int mColumnCount = 1;
    /**
     * Host activity; it is passed to the adapter and also cast to EventCreationActivity in
     * onActivityResult, so adding a location needs that activity as host.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Public so LocationContent can create and dismiss the loading dialog on this fragment.
     */
    public ProgressDialog progress;

    public LocationFragment() {
    }


    // TODO: Customize parameter initialization
    @SuppressWarnings("unused")
    public static LocationFragment newInstance(int columnCount) {
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the default of 1 stays, which selects a single-column list.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);

        Button newLocationBtn = view.findViewById(R.id.btnNewLocation);
        newLocationBtn.setOnClickListener(this);

        View rv = null;
        // The layout root must be a ViewGroup for this cast, and only its direct children are
        // searched, not deeper descendants.
        ViewGroup vg = (ViewGroup) view;
        // After the loop, rv holds the first RecyclerView child, or the last child when none
        // matches, which the instanceof test below rejects; with no children it stays null.
        for (int i = 0; i < vg.getChildCount(); i++) {
            rv = vg.getChildAt(i);
            if (rv instanceof RecyclerView) {
                break;
            }
        }

        // Set the adapter
        if (rv instanceof RecyclerView) {
            Context context = rv.getContext();
            RecyclerView recyclerView = (RecyclerView) rv;
            // A count of 1 or less, including 0 or negatives, gives a vertical list; 2 or more
            // gives a grid with that many columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Register before loading, because loadLocations shows its dialog through this
            // fragment and notifies this view's adapter when results arrive.
            LocationContent.setCaller(recyclerView);
            LocationContent.setFragment(this);
            LocationContent.loadLocations();

            // The adapter shares LocationContent.LOCATIONS, so items appended by the load appear
            // after notifyDataSetChanged without a new adapter.
            recyclerView.setAdapter(new MyLocationRecyclerViewAdapter(LocationContent.LOCATIONS, mListener));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNewLocation:
                AutocompleteTask();
                break;
        }
    }

    /**
     * Only the coordinates are requested from Places; the address text is derived afterwards by
     * Geocoder.
     */
    private void AutocompleteTask(){
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .build(getContext());
        // The result returns to onActivityResult under AUTOCOMPLETE_REQUEST_CODE.
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
    }

    /**
     * With the permission already held, it goes straight to launchPlacePicker; otherwise the
     * rationale text is shown and onPermissionsGranted resumes the same step.
     */
    private void locationTask() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        if (EasyPermissions.hasPermissions(getContext(), permission)) {
            launchPlacePicker();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "This app needs access to your location.",
                    RC_LOC_PERM, permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied; without it neither runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        launchPlacePicker();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * Asks the fused location provider for the last known device location; a SecurityException,
     * raised when location permission is missing, is caught and nothing follows. The listener is
     * registered with the activity, so it is removed when that activity stops.
     */
    public void launchPlacePicker() {
        try {

            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<android.location.Location>() {
                        @Override
                        public void onSuccess(android.location.Location location) {
                        }
                    });
        } catch (SecurityException ex) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLACE_PICKER_REQUEST:
                if (resultCode == RESULT_OK) {
                    progress = new ProgressDialog(getContext());
                    progress.setTitle("Processing");
                    progress.setMessage("Processing location...");
                    progress.setCancelable(false);
                    progress.show();
                }
                break;
            case AUTOCOMPLETE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // data is only read after RESULT_OK, where it carries the chosen place.
                    Place place = Autocomplete.getPlaceFromIntent(data);

                    progress = new ProgressDialog(getContext());
                    progress.setTitle("Processing");
                    progress.setMessage("Processing location...");
                    progress.setCancelable(false);
                    progress.show();

                    LatLng latLng = place.getLatLng();
                    final Geocoder geocoder = new Geocoder(getContext());
                    final ParseGeoPoint coordinate = new ParseGeoPoint(latLng.latitude, latLng.longitude);
                    try {
                        // Reverse geocoding asks for at most one address; it throws IOException
                        // when the network or service is unavailable, and that case is handled in
                        // the catch below.
                        final List<Address> addresses = geocoder.getFromLocation(
                                latLng.latitude,
                                latLng.longitude,
                                1);
                        // No match falls back to an empty Address whose getters return null, and
                        // createLocation stores those columns as empty strings, so such a point is
                        // still saved with its name and coordinate.
                        final Address address = (addresses != null && !addresses.isEmpty()) ? addresses.get(0) : new Address(Locale.getDefault());

                        // The dialog is built on the host activity cast to EventCreationActivity,
                        // so any other host makes this throw ClassCastException.
                        final AlertDialog.Builder builder = new AlertDialog.Builder((EventCreationActivity) mListener);
                        builder.setTitle("Name this Location:");
                        final EditText nameField = new EditText((EventCreationActivity) mListener);
                        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                        builder.setView(nameField);

                        builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The name is read when Save is pressed, and an empty field is
                                // saved as an empty name.
                                final String name = nameField.getText().toString();
                                // Arguments follow createLocation's order: feature name as street
                                // number, thoroughfare as street name, empty suite, admin area as
                                // state, postal code, locality as city, and country code as
                                // country.
                                Location.createLocation(address.getFeatureName(),
                                        address.getThoroughfare(), "",
                                        address.getAdminArea(), address.getPostalCode(),
                                        address.getLocality(), address.getCountryCode(),
                                        name, coordinate, new BCPLocationCallback<Location>() {
                                    @Override
                                    public void done(Location result, Exception error) {
                                        // On a failed save only the progress dialog closes; this
                                        // list dialog stays open.
                                        if (error != null) {
                                            progress.dismiss();
                                            return;
                                        }
                                        ((EventCreationActivity) getActivity()).data.put("location", result);
                                        // creationFrag must already be set through
                                        // LocationContent.setCreationFragment, or this call fails;
                                        // it receives the typed name, not the geocoded address.
                                        LocationContent.creationFrag.setLocation(name);
                                        progress.dismiss();
                                        // Closes this dialog fragment once the new location has
                                        // been handed over.
                                        dismiss();
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel discards the chosen place without saving anything.
                                dialog.cancel();
                                progress.dismiss();
                                dismiss();
                            }
                        });
                        builder.show();
                    } catch(IOException ex){
                        // A geocoder failure drops the selection and closes both dialogs without
                        // asking for a name.
                        progress.dismiss();
                        dismiss();
                    }
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    // TODO: Handle the error.
                    Status status = Autocomplete.getStatusFromIntent(data);
                    progress.dismiss();
                    dismiss();
                } else if (resultCode == RESULT_CANCELED) {
                    progress.dismiss();
                    dismiss();
                    // The user canceled the operation.
                }
                break;
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; otherwise attaching fails immediately.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        // TODO: Update argument type and name
        void onListFragmentInteraction(Location item);
    }
}
