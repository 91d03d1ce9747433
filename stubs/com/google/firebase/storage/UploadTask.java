// Stand-in for Firebase Storage (com.google.firebase.storage.UploadTask): the outcome of a finished upload,
// handed to listeners on the main Looper.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {

    /**
     * Only getStorage is given, while the Firebase snapshot also reports bytes transferred, total
     * bytes and metadata.
     */
    public static class TaskSnapshot {

        private final StorageReference storage;

        TaskSnapshot(StorageReference storage) {
            this.storage = storage;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }

    private final TaskSnapshot snapshot;
    private final Exception exception;

    UploadTask(TaskSnapshot snapshot, Exception exception) {
        this.snapshot = snapshot;
        this.exception = exception;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        return deliver(listener);
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return deliver(listener);
    }

    @SuppressWarnings("unchecked")
    private UploadTask deliver(final Object listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (exception != null && listener instanceof OnFailureListener) {
                    ((OnFailureListener) listener).onFailure(exception);
                } else if (snapshot != null && listener instanceof OnSuccessListener) {
                    ((OnSuccessListener<TaskSnapshot>) listener).onSuccess(snapshot);
                }
            }
        });
        return this;
    }
}
