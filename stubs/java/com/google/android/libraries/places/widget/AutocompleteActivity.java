// Stand-in for the Places picker screen: a person types "lat,lng"; OK returns that Place, Cancel cancels.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (!Places.isInitialized()) {
            setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS,
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized first.")));
            finish();
            return;
        }
        setTitle("Search a place");

        input = new EditText(this);
        input.setHint("latitude,longitude");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> pick());
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel);
        buttons.addView(ok);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(input);
        root.addView(buttons);
        setContentView(root);
    }

    private void pick() {
        String[] parts = input.getText().toString().split(",");
        double lat;
        double lng;
        try {
            if (parts.length != 2) {
                throw new NumberFormatException();
            }
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            lat = Double.NaN;
            lng = Double.NaN;
        }
        // A bad parse leaves NaN, which fails both comparisons, so text like "abc" or "91,0" shows
        // an error and keeps the screen open; the SDK screen searches place names instead.
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            input.setError("Type latitude,longitude, e.g. 51.5,-0.12");
            return;
        }
        List<String> fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        Place.Builder place = Place.builder();
        // Only the position can be filled, where the SDK fills each requested field.
        if (fields != null && fields.contains(Place.Field.LAT_LNG.name())) {
            place.setLatLng(new LatLng(lat, lng));
        }
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place.build()));
        finish();
    }
}
