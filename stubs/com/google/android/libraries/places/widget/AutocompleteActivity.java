// Stand-in for the Places SDK's AutocompleteActivity result code (the picker itself is PlacePickerActivity).
package com.google.android.libraries.places.widget;

public final class AutocompleteActivity {
    public static final int RESULT_ERROR = 2;

    private AutocompleteActivity() {}
}
