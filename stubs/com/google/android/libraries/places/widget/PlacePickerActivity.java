// Stand-in for the Places SDK's autocomplete screen (no Google servers here): a screen built in code
// with an address field, latitude and longitude fields and a select button. Its result Intent holds
// the picked place (only the fields the caller asked for); Back cancels.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;

public class PlacePickerActivity extends Activity {
    static final String FIELDS = "places_fields", ADDRESS = "place_address",
            LAT = "place_lat", LNG = "place_lng";

    public EditText address, latitude, longitude;
    public Button select;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Search a place");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        address = field(root, "Address", InputType.TYPE_CLASS_TEXT);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude = field(root, "Latitude", number);
        longitude = field(root, "Longitude", number);
        select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(v -> submit());
        root.addView(select);
        setContentView(root);
    }

    private EditText field(LinearLayout root, String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        root.addView(e);
        return e;
    }

    private Double number(EditText e, double limit) {
        try {
            double v = Double.parseDouble(e.getText().toString().trim());
            if (Math.abs(v) <= limit) return v;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        e.setError("Enter a number from -" + (int) limit + " to " + (int) limit);
        return null;
    }

    /**
     * Unlike the SDK's search screen, nothing is looked up: the address and coordinates are
     * returned as typed, and a RESULT_ERROR result is never set.
     */
    private void submit() {
        String text = address.getText().toString().trim();
        if (text.isEmpty()) {
            address.setError("Enter an address");
            return;
        }
        Double lat = number(latitude, 90), lng = number(longitude, 180);
        if (lat == null || lng == null) return;
        ArrayList<String> fields = getIntent().getStringArrayListExtra(FIELDS);
        Intent result = new Intent();
        if (fields == null || fields.contains("ADDRESS")) result.putExtra(ADDRESS, text);
        if (fields == null || fields.contains("LAT_LNG")) result.putExtra(LAT, lat).putExtra(LNG, lng);
        setResult(RESULT_OK, result);
        finish();
    }
}
