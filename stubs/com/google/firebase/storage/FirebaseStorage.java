// Stand-in for Firebase Storage (com.google.firebase.storage.FirebaseStorage): files are stored under the
// app's files directory.
package com.google.firebase.storage;

public class FirebaseStorage {

    // getInstance
    public static FirebaseStorage a() {
        return new FirebaseStorage();
    }

    // getReference
    public StorageReference d() {
        return new StorageReference("");
    }
}
