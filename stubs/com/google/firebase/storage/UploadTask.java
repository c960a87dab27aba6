// Stand-in for the Firebase Cloud Storage SDK's UploadTask, for running the app under
// Robolectric: on the Android main thread it copies the file into the local storage folder,
// reports progress, then completes (result and listeners come from play-services-tasks'
// TaskCompletionSource). cancel() before the copy fails the task with ERROR_CANCELED.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The upload is a local file copy run on the main looper, with one progress call carrying the full
 * size, whereas the real SDK transfers the data to Cloud Storage off the main thread, reporting
 * progress as it goes. The paused listener is ignored here. A canceled upload fails with
 * ERROR_CANCELED, so isCanceled stays false, while the real task reports true.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
        private final long transferred;
        private final long total;
        private final StorageMetadata metadata;

        TaskSnapshot(long transferred, long total, StorageMetadata metadata) {
            this.transferred = transferred;
            this.total = total;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<TaskSnapshot>> progressListeners = new ArrayList<>();
    private volatile boolean canceled;

    UploadTask(final Uri from, final File to, final StorageMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(() -> run(from, to, metadata));
    }

    private void run(Uri from, File to, StorageMetadata metadata) {
        if (canceled) {
            source.setException(new StorageException(StorageException.ERROR_CANCELED, "The operation was cancelled."));
            return;
        }
        long size;
        try {
            if (from.getPath() == null || !"file".equals(from.getScheme())) throw new IOException("Not a file URI: " + from);
            File in = new File(from.getPath());
            size = in.length();
            to.getParentFile().mkdirs();
            Files.copy(in.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            source.setException(new StorageException(StorageException.ERROR_UNKNOWN, "Upload failed: " + e));
            return;
        }
        TaskSnapshot snapshot = new TaskSnapshot(size, size, metadata);
        for (OnProgressListener<TaskSnapshot> l : progressListeners) l.onProgress(snapshot);
        source.setResult(snapshot);
    }

    /** True when the upload had not run yet; it then fails with ERROR_CANCELED. */
    public boolean cancel() {
        if (task.isComplete()) return false;
        canceled = true;
        return true;
    }

    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask addOnPausedListener(OnPausedListener<TaskSnapshot> listener) {
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }

    // The rest of Task, handed to the TaskCompletionSource's task.
    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }
}
