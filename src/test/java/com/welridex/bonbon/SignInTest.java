/*
 * Covers the sign-in screen: a signed-in launch, e-mail sign-in with its error messages, and
 * Facebook sign-in for new and registered accounts. Before each test, setUp names the networks and
 * grants both location permissions. Each test then builds the screen with launch, acts on it and
 * follows whatever screen it starts with Steps.next. Facebook login is played out by answering the
 * login activity's result intent with id, name and token extras.
 */
package com.welridex.bonbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.welridex.bonbon.Other.FacebookRegistration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        Steps.nameNetworks();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /** A signed-in user opening the launcher goes straight on to the main screen. */
    @Test
    public void signedInUserSkipsSignIn() {
        Steps.user("Anna", "Female", true, false, 30, 52.5, 13.4);
        assertShown(Steps.next(launch(), MainActivity.class));
    }

    /** Email sign-in opens the main screen, which loads and keeps the user. */
    @Test
    public void emailSignInOpensMain() {
        Steps.user("Anna", "Female", true, false, 30, 52.5, 13.4);
        // Steps.user leaves the account signed in, so it is signed out here, or the launch would
        // skip the form.
        FirebaseAuth.getInstance().signOut();
        LogOrRegisterActivity activity = launch();
        signIn(activity, "anna@example.com", "password1");
        assertShown(Steps.next(activity, MainActivity.class));
    }

    /** Empty fields and a wrong password show their messages and open nothing. */
    @Test
    public void badSignInShowsErrors() {
        Steps.user("Anna", "Female", true, false, 30, 52.5, 13.4);
        FirebaseAuth.getInstance().signOut();
        LogOrRegisterActivity activity = launch();
        TextView error = activity.findViewById(R.id.errorMessage);
        // Empty e-mail, then empty password, then a wrong password each replace the message shown.
        signIn(activity, "", "password1");
        assertEquals(activity.getString(R.string.please_input_email), error.getText().toString());
        signIn(activity, "anna@example.com", "");
        assertEquals(activity.getString(R.string.please_input_password), error.getText().toString());
        signIn(activity, "anna@example.com", "wrong");
        assertEquals(activity.getString(R.string.wrong_email_or_password), error.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
        // No screen was started by any of the three failed attempts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A new Facebook account completes its profile with the Facebook name filled in. */
    @Test
    public void facebookNewAccountOpensRegistration() {
        // No record or account exists for "fb1", so this is a new account.
        LogOrRegisterActivity activity = launch();
        facebook(activity, "fb1", "Bea Smith");
        FacebookRegistration registration = Steps.next(activity, FacebookRegistration.class);
        assertEquals("Bea Smith", ((TextView) registration.findViewById(R.id.name)).getText().toString());
    }

    /** A Facebook account whose record has a sex goes on to the main screen. */
    @Test
    public void facebookRegisteredAccountOpensMain() {
        // The first login creates the account. A record with a sex and a facebook field is then
        // written, and after signing out a second login finds it.
        facebook(launch(), "fb2", "Cleo");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Steps.record(uid, "Cleo", "Female", true, false, 30, 52.5, 13.4);
        FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/facebook").setValue("");
        FirebaseAuth.getInstance().signOut();
        LogOrRegisterActivity activity = launch();
        facebook(activity, "fb2", "Cleo");
        assertShown(Steps.next(activity, MainActivity.class));
    }

    private static LogOrRegisterActivity launch() {
        return Robolectric.buildActivity(LogOrRegisterActivity.class).setup().get();
    }

    private static void signIn(LogOrRegisterActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        Steps.idle();
    }

    private static void facebook(LogOrRegisterActivity activity, String id, String name) {
        activity.findViewById(R.id.facebookLoginButton).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries the id, the name and a token built as "token-" plus the id.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("name", name).putExtra("token", "token-" + id));
        Steps.idle();
    }

    private static void assertShown(MainActivity main) {
        MainActivity shown = Steps.next(main, MainActivity.class); // the day's first open restarts the screen
        // The loaded main screen stays open and has hidden its loading overlay.
        assertFalse(shown.isFinishing());
        assertEquals(View.GONE, shown.findViewById(R.id.loadingScreen).getVisibility());
    }
}
