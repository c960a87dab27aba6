// Stand-in for the Places SDK's Autocomplete: the intent opens PlacePickerActivity, whose result holds the place.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    private Autocomplete() {}

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public Intent build(Context context) {
            if (!Places.isInitialized()) throw new IllegalStateException("Places must be initialized.");
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field f : fields) names.add(f.name());
            // Unlike the Places SDK, the mode is ignored and the intent opens PlacePickerActivity
            // rather than Google's search screen.
            return new Intent(context, PlacePickerActivity.class)
                    .putStringArrayListExtra(PlacePickerActivity.FIELDS, names);
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.hasExtra(PlacePickerActivity.LAT)
                ? new LatLng(intent.getDoubleExtra(PlacePickerActivity.LAT, 0), intent.getDoubleExtra(PlacePickerActivity.LNG, 0))
                : null;
        return new Place(intent.getStringExtra(PlacePickerActivity.ADDRESS), latLng);
    }
}
