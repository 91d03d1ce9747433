// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): an immutable copy of
// the data at a path, taken when it is delivered. The app also calls child, exists and getValue as
// a(String), a() and b().
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference reference;
    private final Object data;

    DataSnapshot(DatabaseReference reference, Object data) {
        this.reference = reference;
        this.data = data;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(reference.child(path), FirebaseDatabase.get(data, FirebaseDatabase.join("", path)));
    }

    public DataSnapshot a(String path) {
        return child(path);
    }

    public boolean exists() {
        return data != null;
    }

    public boolean a() {
        return exists();
    }

    // A node gives a fresh Map<String, Object>, a leaf the very object written
    public Object getValue() {
        return FirebaseDatabase.copy(data);
    }

    public Object b() {
        return getValue();
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Object key : ((Map<?, ?>) data).keySet()) {
                children.add(child((String) key));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public String getKey() {
        return reference.getKey();
    }

    public DatabaseReference getRef() {
        return reference;
    }
}
