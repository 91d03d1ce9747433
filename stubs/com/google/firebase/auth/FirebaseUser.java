// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): an account kept in memory by
// FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    final String email;
    String password;
    final String facebookUserId;
    String displayName;
    Uri photoUrl;
    boolean emailVerified;
    long signedInAt;

    FirebaseUser(FirebaseAuth auth, String email, String password, String facebookUserId) {
        this.auth = auth;
        this.email = email;
        this.password = password;
        this.facebookUserId = facebookUserId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    // "Sends" a link whose code FirebaseAuth.applyActionCode follows
    public Task<Void> sendEmailVerification() {
        if (email == null) {
            return Tasks.forException(new Exception("This account has no email address."));
        }
        auth.verificationCodes.put(UUID.randomUUID().toString(), this);
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (credential.email == null || !credential.email.equalsIgnoreCase(email)
                || !credential.password.equals(password) || !auth.accounts.contains(this)) {
            // Fails with a plain Exception here, where Firebase Auth fails with its
            // FirebaseAuthException subclasses.
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        // Any new password is taken at once here, while Firebase rejects weak passwords and can
        // require a recent sign-in.
        password = newPassword;
        return Tasks.forResult(null);
    }

    // Removes the account and signs it out; as on the server, only within 5 minutes of signing in
    public Task<Void> delete() {
        if (SystemClock.elapsedRealtime() - signedInAt > 5 * 60 * 1000) {
            return Tasks.forException(new Exception("This operation is sensitive and requires recent authentication."));
        }
        auth.accounts.remove(this);
        if (auth.getCurrentUser() == this) {
            auth.signOut();
        }
        return Tasks.forResult(null);
    }
}
