// Stand-in for the Firebase Cloud Storage SDK's OnProgressListener, for running the app under
// Robolectric.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
