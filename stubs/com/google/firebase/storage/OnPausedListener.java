// Stand-in for the Firebase Cloud Storage SDK's OnPausedListener, for running the app under
// Robolectric. Local uploads are never paused, so it is never called.
package com.google.firebase.storage;

public interface OnPausedListener<T> {
    void onPaused(T snapshot);
}
