// Stand-in for the Firebase Realtime Database SDK's ServerValue, for running the app under
// Robolectric: TIMESTAMP is a marker map that the in-memory database replaces with the time of
// the write (epoch ms, Long).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
