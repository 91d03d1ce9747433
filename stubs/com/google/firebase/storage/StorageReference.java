// Stand-in for Firebase Storage (com.google.firebase.storage.StorageReference): a path whose bytes are kept
// as a file under <files dir>/storage of the current Application.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    private File file() {
        return new File(new File(ActivityThread.currentApplication().getFilesDir(), "storage"), path);
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(segment);
            }
        }
        return new StorageReference(joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        File file = file();
        try {
            if (path.isEmpty() || (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())) {
                throw new IOException("Cannot store an object at " + file);
            }
            // The bytes are written on the calling thread before putBytes returns, while Firebase
            // uploads in the background.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new UploadTask(new UploadTask.TaskSnapshot(this), null);
        } catch (IOException e) {
            return new UploadTask(null, e);
        }
    }

    // Removes the object stored at this path; a folder is no object, so it fails
    public Task<Void> delete() {
        File file = file();
        if (!file.isFile() || !file.delete()) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        return Tasks.forResult(null);
    }

    // The stored file's Uri
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
