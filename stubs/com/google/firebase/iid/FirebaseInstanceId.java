// Stand-in for the Firebase Instance ID SDK's FirebaseInstanceId, for running the app under
// Robolectric: a random token made once per install (per Application object) and kept in the
// app's SharedPreferences file "com.google.firebase.iid".
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import java.security.SecureRandom;

/**
 * getToken makes a random local token at once and stores it in SharedPreferences, unlike the real
 * SDK, which fetches one from Firebase servers and may return null.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final Context app;
    private String token;

    private FirebaseInstanceId(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Context app = currentApplication();
        if (instance == null || (app != null && instance.app != app)) instance = new FirebaseInstanceId(app);
        return instance;
    }

    public synchronized String getToken() {
        if (token != null) return token;
        SharedPreferences prefs = app == null ? null : app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        token = prefs == null ? null : prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("iid-");
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
            if (prefs != null) prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
