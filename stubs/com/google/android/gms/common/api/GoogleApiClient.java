// Stand-in for Google Play services' GoogleApiClient (there is no Play services process here):
// connect() marks the client connected and calls onConnected on the main thread (connecting
// never fails); location updates requested through it stop while it is disconnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final Map<Api<?>, Object> apis = new HashMap<>();

        public Builder(Context context) { this.context = context; }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this; // connecting never fails here
        }

        public Builder addApi(Api<?> api) {
            apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(context, callbacks, apis);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Map<Api<?>, Object> apis;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;
    private int generation;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, Map<Api<?>, Object> apis) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        this.apis = apis;
    }

    public Context getContext() { return context; }

    /** Stand-in plumbing: the options given with addApi, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        if (!apis.containsKey(api)) throw new IllegalStateException("GoogleApiClient is missing " + api);
        return (O) apis.get(api);
    }

    public void connect() {
        if (connected) return;
        connected = true;
        final int g = ++generation;
        main.post(() -> {
            if (!connected || g != generation) return;
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
        });
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        generation++;
    }

    public boolean isConnected() { return connected; }
}
