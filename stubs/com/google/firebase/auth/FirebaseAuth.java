// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): accounts in memory per Application;
// auth state listeners are called on the main Looper when added and on each sign-in and sign-out.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final Application application;
    final List<FirebaseUser> accounts = new ArrayList<>();
    // Code of each verification link sent, oldest first, with the account it verifies
    final Map<String, FirebaseUser> verificationCodes = new LinkedHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Application application) {
        this.application = application;
    }

    public static FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseAuth(current);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser account : accounts) {
            if (account.email != null && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Firebase Auth rejects malformed email addresses and passwords shorter than six characters;
     * this stub accepts any strings.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findByEmail(email) != null) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser account = new FirebaseUser(this, email, password, null);
        accounts.add(account);
        return signIn(account);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser account = findByEmail(email);
        if (account == null || !account.password.equals(password)) {
            return Tasks.forException(new Exception("The email address or the password is wrong."));
        }
        return signIn(account);
    }

    // Signs in the account of the Facebook user whose current access token is given
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Firebase Auth checks the token with Facebook's servers; this stub only compares it with
        // the current AccessToken.
        if (credential.facebookToken == null || token == null || !credential.facebookToken.equals(token.getToken())) {
            return Tasks.forException(new Exception("The Facebook access token is not valid."));
        }
        FirebaseUser account = null;
        for (FirebaseUser user : accounts) {
            if (token.getUserId().equals(user.facebookUserId)) {
                account = user;
            }
        }
        if (account == null) {
            account = new FirebaseUser(this, null, null, token.getUserId());
            accounts.add(account);
        }
        Profile profile = Profile.getCurrentProfile();
        account.displayName = profile != null ? profile.getName() : null;
        account.photoUrl = profile != null ? profile.getPictureUri() : null;
        return signIn(account);
    }

    private Task<AuthResult> signIn(FirebaseUser account) {
        currentUser = account;
        account.signedInAt = SystemClock.elapsedRealtime();
        notifyListeners();
        // The returned task is already complete here, unlike Firebase Auth, which completes it
        // later after a network round trip.
        return Tasks.forResult(new AuthResult(account));
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    // Follows a verification link: verifies the email of the account it was sent to
    public Task<Void> applyActionCode(String code) {
        FirebaseUser account = verificationCodes.get(code);
        if (account == null || !accounts.contains(account)) {
            return Tasks.forException(new Exception("The action code is invalid."));
        }
        account.emailVerified = true;
        return Tasks.forResult(null);
    }

    /**
     * Only this stub has this method; Firebase Auth exposes no sent codes.
     */
    public List<String> getSentVerificationCodes() {
        return new ArrayList<>(verificationCodes.keySet());
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
