// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseReference): a path in the
// in-memory tree of FirebaseDatabase; writes apply at once and return a completed Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference {

    final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * This stub checks no path, while Firebase throws DatabaseException on '.', '#', '$', '[' or
     * ']'.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushKey());
    }

    // null for the root
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        // The object is kept as written, with no conversion, so an Integer reads back as an
        // Integer where Firebase would give a Long.
        FirebaseDatabase.getInstance().write(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        FirebaseDatabase.getInstance().write(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(new FirebaseDatabase.Registration(this, listener, true));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().register(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unregister(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unregister(this, listener);
    }
}
