// Stand-in for the Firebase Realtime Database SDK's DatabaseReference, for running the app under
// Robolectric: reads and writes a location of the in-memory tree held by FirebaseDatabase.
// ServerValue.TIMESTAMP is replaced by the time of the write; completion callbacks run on the
// Android main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String[] path) {
        super(path, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> parts = new ArrayList<>(Arrays.asList(path));
        for (String part : pathString.split("/")) if (!part.isEmpty()) parts.add(part);
        return new DatabaseReference(parts.toArray(new String[0]));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    /** Writes value (null deletes); a model object is stored as a map of its fields. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().write(path, Mapper.toPlain(value, System.currentTimeMillis()));
        // Already complete, unlike the Firebase SDK, whose Task completes only when the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        setValue(value);
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    /** Runs the handler at once on the current data, atomically; onComplete comes on the main thread. */
    public void runTransaction(Transaction.Handler handler) {
        FirebaseDatabase.getInstance().transaction(this, handler);
    }
}
