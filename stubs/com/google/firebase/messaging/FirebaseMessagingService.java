// Stand-in for the Firebase Cloud Messaging SDK's FirebaseMessagingService, for running the app
// under Robolectric: a plain Service; the host (a test) calls onNewToken on the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with a new registration token; does nothing here, subclasses store it. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
