/*
 * Signs the user in and sends them on. onCreate goes straight to MainActivity when Firebase
 * already holds a session; otherwise it wires the email, register and Facebook buttons. Email
 * sign-in goes directly to Firebase. Facebook sign-in first gets a token through LoginManager,
 * whose result arrives via onActivityResult and the CallbackManager, and signInWithFacebook then
 * exchanges that token and reads the user's record to choose between MainActivity and
 * FacebookRegistration. Every failure goes through showError, which also hides the loading overlay
 * that each attempt shows.
 */
package com.welridex.bonbon;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welridex.bonbon.Other.FacebookRegistration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Start screen: signs a user in by email and password or with Facebook, or opens the
 * registration. A user who is still signed in goes straight on to the main screen.
 */
public class LogOrRegisterActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private CallbackManager callbackManager;
    private EditText emailField, passwordField;
    private TextView errorMessage;
    private Button loginButton, registerButton, facebookLoginButton;
    private RelativeLayout loadingScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAuth = FirebaseAuth.getInstance();
        // The return comes before setContentView, so in this case no layout or view fields exist,
        // and nothing below may run for a signed-in user.
        if (firebaseAuth.getCurrentUser() != null) {
            goToMain();
            return;
        }
        setContentView(R.layout.activity_log_or_register);

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        errorMessage = findViewById(R.id.errorMessage);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        facebookLoginButton = findViewById(R.id.facebookLoginButton);
        loadingScreen = findViewById(R.id.loadingScreen);

        // The manager must exist before any Facebook login starts, because onActivityResult hands
        // every result to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Only the token string is taken from the Facebook result; Firebase builds its own
                // credential from it.
                signInWithFacebook(result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                showError(R.string.facebook_sign_in_failed);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FacebookLogin", "" + error.getMessage());
                showError(R.string.facebook_sign_in_failed);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed, but the password is taken as typed, so leading or trailing
                // spaces in it still count.
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();
                // The checks run in order, so with both fields empty only the email message
                // appears and no request reaches Firebase.
                if (email.isEmpty()) {
                    showError(R.string.please_input_email);
                    return;
                }
                if (password.isEmpty()) {
                    showError(R.string.please_input_password);
                    return;
                }
                // Clears any earlier error before the overlay covers the form. On failure,
                // showError hides the overlay again.
                errorMessage.setText("");
                loadingScreen.setVisibility(View.VISIBLE);
                firebaseAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(LogOrRegisterActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            goToMain();
                        } else {
                            // Any failure, including a network error, is reported as a wrong email
                            // or password.
                            showError(R.string.wrong_email_or_password);
                        }
                    }
                });
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LogOrRegisterActivity.this, RegistrationActivity.class));
            }
        });

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorMessage.setText("");
                // The outcome of this login comes back through onActivityResult to the callback
                // registered above.
                LoginManager.getInstance().logInWithReadPermissions(LogOrRegisterActivity.this,
                        Arrays.asList("email", "public_profile"));
            }
        });
    }

    // Signs in to Firebase with the Facebook token; a new account goes on to complete its profile
    private void signInWithFacebook(String token) {
        loadingScreen.setVisibility(View.VISIBLE);
        firebaseAuth.signInWithCredential(FacebookAuthProvider.getCredential(token))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    showError(R.string.facebook_sign_in_failed);
                    return;
                }
                // Read only after a successful task, when Firebase has set the signed-in user.
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                final DatabaseReference userReference = FirebaseDatabase.getInstance().getReference()
                        .child("Users").child(user.getUid());
                // This is a single read, not a standing listener, so later changes to the record
                // do not send the user anywhere again.
                userReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A record with "sex" counts as a finished profile. A first Facebook
                        // sign-in has no such child and falls through to the setup below.
                        if (dataSnapshot.hasChild("sex")) {
                            goToMain();
                            return;
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("name", user.getDisplayName());
                        // Without a Facebook photo the record gets "default", the same marker the
                        // cards use to show a placeholder.
                        map.put("profileImage0Url", user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "default");
                        map.put("UserId", user.getUid());
                        // updateChildren merges these keys into the record and leaves its other
                        // children alone. The write is not awaited before the next screen starts.
                        userReference.updateChildren(map);
                        startActivity(new Intent(LogOrRegisterActivity.this, FacebookRegistration.class));
                        // Finishing here and in goToMain takes the start screen off the back
                        // stack, so Back does not return to it.
                        finish();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        showError(R.string.facebook_sign_in_failed);
                    }
                });
            }
        });
    }

    private void goToMain() {
        startActivity(new Intent(LogOrRegisterActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Hiding the overlay here means every error path leaves the form usable again.
     */
    private void showError(int messageId) {
        loadingScreen.setVisibility(View.GONE);
        errorMessage.setText(messageId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook callback registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
