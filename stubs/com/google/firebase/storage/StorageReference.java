// Stand-in for the Firebase Cloud Storage SDK's StorageReference, for running the app under
// Robolectric: a path under the local storage folder (FirebaseStorage); uploads copy files there
// and the download URL is the file:// URI of the stored copy.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
            if (p.length() > 0) p.append('/');
            p.append(part);
        }
        return new StorageReference(p.toString());
    }

    File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    /** Copies the file at uri (a file:// URI) to this location; starts when the main looper next runs. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(uri, file(), metadata);
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        if (path.isEmpty() || !f.isFile()) {
            return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + path));
        }
        return Tasks.forResult(Uri.fromFile(f));
    }
}
