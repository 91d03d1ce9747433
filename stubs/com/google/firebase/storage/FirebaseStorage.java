// Stand-in for Firebase Storage (com.google.firebase.storage.FirebaseStorage): files are stored under the
// app's files directory.
package com.google.firebase.storage;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
