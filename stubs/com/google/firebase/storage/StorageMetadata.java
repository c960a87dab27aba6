// Stand-in for the Firebase Cloud Storage SDK's StorageMetadata, for running the app under
// Robolectric: content type and custom key/value pairs given with an upload.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the SDK's StorageMetadata, this has no getters, so the fields are read directly.
 */
public class StorageMetadata {
    final String contentType;
    final Map<String, String> custom;

    StorageMetadata(String contentType, Map<String, String> custom) {
        this.contentType = contentType;
        this.custom = custom;
    }

    public static class Builder {
        private String contentType;
        private final Map<String, String> custom = new HashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, new HashMap<>(custom));
        }
    }
}
