// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one in-memory
// tree per Application, with listeners called later on the main Looper.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    /**
     * One tree per Application, held only in memory, so nothing is saved or synced as Firebase
     * does.
     */
    private static FirebaseDatabase instance;
    private static long lastPushTime;

    private final Application application;
    // The data: a TreeMap for a node with children, the written object for a leaf, null when empty
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    public static FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseDatabase(current);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(segment);
            }
        }
        return joined.toString();
    }

    static synchronized String nextPushKey() {
        // Keys are '-' plus a zero-padded 15-digit millisecond counter, ordered by creation, while
        // Firebase push IDs are 20 characters with a random part.
        lastPushTime = Math.max(lastPushTime + 1, System.currentTimeMillis());
        return String.format("-%015d", lastPushTime);
    }

    // A deep copy: maps become TreeMaps (keys may be paths), leaves stay the same objects, empty maps null
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Object node = null;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            node = put(node, join("", String.valueOf(entry.getKey())), copy(entry.getValue()));
        }
        return node;
    }

    static Object get(Object node, String path) {
        for (String segment : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    // Puts value (already copied; null removes) at path under node and returns the new node
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        int slash = path.indexOf('/');
        String key = slash < 0 ? path : path.substring(0, slash);
        // A TreeMap orders keys as plain strings, so "10" comes before "2", while Firebase orders
        // integer-like keys numerically ahead of other keys.
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(key), slash < 0 ? "" : path.substring(slash + 1), value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    Object read(String path) {
        return copy(get(root, path));
    }

    void write(String path, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            root = put(root, join(path, String.valueOf(entry.getKey())), copy(entry.getValue()));
        }
        for (Registration registration : registrations) {
            String other = registration.reference.path;
            if (other.equals(path) || path.isEmpty() || other.isEmpty()
                    || other.startsWith(path + "/") || path.startsWith(other + "/")) {
                registration.post();
            }
        }
    }

    void register(Registration registration) {
        registrations.add(registration);
        registration.post();
    }

    void unregister(DatabaseReference reference, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.reference.path.equals(reference.path)) {
                registrations.remove(i);
            }
        }
    }

    // One listener at one path; delivers what changed since its last delivery
    static class Registration implements Runnable {
        private static final Object NOTHING_DELIVERED = new Object();
        final DatabaseReference reference;
        final Object listener;
        private final boolean once;
        private Object delivered = NOTHING_DELIVERED;

        Registration(DatabaseReference reference, Object listener, boolean once) {
            this.reference = reference;
            this.listener = listener;
            this.once = once;
        }

        void post() {
            new Handler(Looper.getMainLooper()).post(this);
        }

        private boolean active() {
            return getInstance().registrations.contains(this);
        }

        @Override
        public void run() {
            if (!active()) {
                return;
            }
            Object data = getInstance().read(reference.path);
            Object before = delivered;
            if (before != NOTHING_DELIVERED && (data == null ? before == null : data.equals(before))) {
                return;
            }
            delivered = data;
            if (listener instanceof ValueEventListener) {
                if (once) {
                    getInstance().registrations.remove(this);
                }
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(reference, data));
                return;
            }
            // onChildMoved and onCancelled are never called here, while Firebase calls onCancelled
            // when a read is denied.
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new TreeMap<String, Object>();
            Map<?, ?> now = data instanceof Map ? (Map<?, ?>) data : new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey()) && active()) {
                    childListener.onChildRemoved(snapshot((String) entry.getKey(), entry.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<?, ?> entry : now.entrySet()) {
                String key = (String) entry.getKey();
                if (!old.containsKey(key) && active()) {
                    childListener.onChildAdded(snapshot(key, entry.getValue()), previous);
                } else if (!entry.getValue().equals(old.get(key)) && active()) {
                    childListener.onChildChanged(snapshot(key, entry.getValue()), previous);
                }
                previous = key;
            }
        }

        private DataSnapshot snapshot(String key, Object value) {
            return new DataSnapshot(reference.child(key), value);
        }
    }
}
