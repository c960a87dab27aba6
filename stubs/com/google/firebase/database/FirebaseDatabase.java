// Stand-in for the Firebase Realtime Database SDK's FirebaseDatabase, for running the app under
// Robolectric: one in-memory JSON tree (nested maps of String/Long/Double/Boolean) per process
// (per Application object, so each Robolectric test starts empty). Listeners are registered here
// and called on the Android main thread (Handler.post), never inside the writing call.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Object app;
    private Object root;
    private boolean persistence;
    private final List<Reg> regs = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime = -1;
    private long pushSeq;

    private FirebaseDatabase(Object app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Object app = currentApplication();
        // Unlike the SDK, which keeps one instance for the default app, a new empty instance
        // replaces the old one whenever the current Application object changes.
        if (instance == null || (app != null && instance.app != app)) instance = new FirebaseDatabase(app);
        return instance;
    }

    /** Kept only as a flag: the tree lives in memory and is always "cached". */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        persistence = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    // ---- tree ----

    synchronized Object read(String[] path) {
        Object node = root;
        for (String k : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return Mapper.copy(node);
    }

    synchronized void write(String[] path, Object plain) {
        root = put(root, path, 0, plain);
        fire();
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : Mapper.newMap();
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    synchronized void transaction(DatabaseReference ref, Transaction.Handler handler) {
        String[] path = ref.path;
        MutableData data = new MutableData(read(path));
        Transaction.Result result;
        try {
            // Unlike the SDK, which may call doTransaction several times on a background thread,
            // the handler runs exactly once here, on the calling thread, while this lock is held.
            result = handler.doTransaction(data);
        } catch (RuntimeException e) {
            final DatabaseError error = new DatabaseError("User code called from the Firebase runloop threw an exception: " + e);
            post(() -> handler.onComplete(error, false, null));
            return;
        }
        boolean committed = result != null && result.success;
        if (committed) write(path, result.data);
        final DataSnapshot snapshot = new DataSnapshot(ref.lastKey(), read(path));
        post(() -> handler.onComplete(null, committed, snapshot));
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            lastPushTime = now;
            pushSeq = random.nextLong() >>> 8;
        } else {
            pushSeq++;
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
        long seq = pushSeq;
        for (int i = 19; i >= 8; i--, seq >>>= 6) key[i] = PUSH_CHARS.charAt((int) (seq & 63));
        return new String(key);
    }

    // ---- listeners ----

    static final class Reg {
        final String[] path;
        final String orderBy;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Reg(String[] path, String orderBy, ValueEventListener value, ChildEventListener child) {
            this.path = path;
            this.orderBy = orderBy;
            this.value = value;
            this.child = child;
        }
    }

    synchronized void addValue(Query q, ValueEventListener l, boolean once) {
        Reg reg = new Reg(q.path, q.orderBy, l, null);
        reg.last = read(q.path);
        if (!once) regs.add(reg);
        final DataSnapshot snapshot = new DataSnapshot(q.lastKey(), Mapper.copy(reg.last));
        post(() -> {
            if (once || reg.active) l.onDataChange(snapshot);
        });
    }

    synchronized void addChild(Query q, ChildEventListener l) {
        Reg reg = new Reg(q.path, q.orderBy, null, l);
        regs.add(reg);
        diffChildren(reg, null, read(q.path));
        reg.last = read(q.path);
    }

    /** As in Firebase, removing from a location removes the listener from every query there. */
    synchronized void remove(String[] path, Object listener) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg reg = it.next();
            if ((reg.value == listener || reg.child == listener) && Arrays.equals(reg.path, path)) {
                reg.active = false;
                it.remove();
            }
        }
    }

    private void fire() {
        for (Reg reg : new ArrayList<>(regs)) {
            Object now = read(reg.path);
            if (Objects.equals(now, reg.last)) continue;
            Object before = reg.last;
            reg.last = now;
            if (reg.value != null) {
                final DataSnapshot snapshot = new DataSnapshot(reg.path.length == 0 ? null : reg.path[reg.path.length - 1], Mapper.copy(now));
                post(() -> {
                    if (reg.active) reg.value.onDataChange(snapshot);
                });
            } else {
                diffChildren(reg, before, now);
            }
        }
    }

    private void diffChildren(Reg reg, Object before, Object now) {
        Map<String, Object> old = before instanceof Map ? Mapper.asMap(before) : Mapper.newMap();
        Map<String, Object> cur = now instanceof Map ? Mapper.asMap(now) : Mapper.newMap();
        ChildEventListener l = reg.child;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!cur.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), Mapper.copy(e.getValue()));
                post(() -> {
                    if (reg.active) l.onChildRemoved(s);
                });
            }
        }
        String prev = null;
        for (String key : Mapper.sortedKeys(cur, reg.orderBy)) {
            Object value = cur.get(key);
            DataSnapshot s = new DataSnapshot(key, Mapper.copy(value));
            String p = prev;
            if (!old.containsKey(key)) {
                post(() -> {
                    if (reg.active) l.onChildAdded(s, p);
                });
            } else if (!Objects.equals(old.get(key), value)) {
                post(() -> {
                    if (reg.active) l.onChildChanged(s, p);
                });
            }
            prev = key;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
