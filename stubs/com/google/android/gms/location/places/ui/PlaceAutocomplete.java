// Stand-in for the old Places SDK's PlaceAutocomplete (only getStatus is used): the Status the
// place picker put in its result, or ERROR when there is none.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class PlaceAutocomplete {
    private PlaceAutocomplete() {}

    public static Status getStatus(Context context, Intent intent) {
        Status status = intent == null ? null : (Status) intent.getParcelableExtra("status");
        return status != null ? status : new Status(CommonStatusCodes.ERROR, "no place picked");
    }
}
