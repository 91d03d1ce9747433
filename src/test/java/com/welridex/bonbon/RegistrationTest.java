/*
 * Walks the sign-up paths through Robolectric. It covers the checks and messages of the email
 * registration form, a full email registration that stores the user record and a rotated picture,
 * and the verification dialog on a later sign-in. It also covers the hand-off of a verified user
 * to MainActivity and profile completion after a Facebook login. The helpers fill fields directly
 * and pick birthdays a set number of years before today through the date dialog. They read
 * R.id.errorMessage after each button press, so every screen they are used on must contain that
 * view.
 */
package com.welridex.bonbon;

import static com.welridex.bonbon.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.welridex.bonbon.Other.FacebookRegistration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native graphics mode makes bitmaps really compress, decode and rotate, so their pixel sizes can
 * be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {

    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    /**
     * Read once per test instance; every picked birthday and expected date is derived from this
     * same moment.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void nameNetworksAsADeviceDoes() {
        Steps.nameNetworks();
    }

    /** Job 1: each check of the registration form shows its message in the code's order; a taken email too. */
    @Test
    public void registrationChecksShowTheirMessagesInOrder() {
        RegistrationActivity r = openRegistration(start());
        // With every field empty the name check fires first; each later check only shows once the
        // earlier fields are valid.
        assertEquals(r.getString(R.string.please_input_name), click(r, R.id.registerButton));
        // A two-letter name gets the length message, while "Alice" passes.
        type(r, R.id.name, "Al");
        assertEquals(r.getString(R.string.username_lenght), click(r, R.id.registerButton));
        type(r, R.id.name, "Alice");
        assertEquals(r.getString(R.string.please_input_email), click(r, R.id.registerButton));
        type(r, R.id.email, "alice@example.com");
        // Both empty, repeat empty, mismatched, and matching but only five characters: each pair
        // must give the same combined password message.
        String[][] passwords = {{"", ""}, {"password1", ""}, {"password1", "password2"}, {"short", "short"}};
        for (String[] pair : passwords) {
            type(r, R.id.password, pair[0]);
            type(r, R.id.repeatPasswordField, pair[1]);
            assertEquals(r.getString(R.string.passwords_match_and_lenght), click(r, R.id.registerButton));
        }
        type(r, R.id.password, "password1");
        type(r, R.id.repeatPasswordField, "password1");
        assertEquals(r.getString(R.string.please_set_birthday), click(r, R.id.registerButton));
        // A birthday exactly 17 years ago today fails the age check; exactly 18 years ago passes.
        pickBirthday(r, 17);
        assertEquals(r.getString(R.string.must_be_over_18), click(r, R.id.registerButton));
        pickBirthday(r, 18);
        // Calendar.MONTH counts from 0, so the button shows it plus 1: a month index of 2 appears
        // as 3 in the middle.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/"
                + (today.get(Calendar.YEAR) - 18), text(r, R.id.birthSelectionButton));
        assertEquals(r.getString(R.string.you_must_agree_terms), click(r, R.id.registerButton));
        // Creating the account and then signing out leaves the email taken with no current user.
        // Registering with that email must then fail with the already-exists message, hide the
        // loading screen and leave nobody signed in.
        auth.createUserWithEmailAndPassword("alice@example.com", "other-password");
        auth.signOut();
        r.findViewById(R.id.agreeCheckBox).performClick();
        assertEquals(r.getString(R.string.user_already_exists), click(r, R.id.registerButton));
        assertEquals(View.GONE, r.findViewById(R.id.loadingScreen).getVisibility());
        assertNull(auth.getCurrentUser());
    }

    /** Job 1: good input with a picked, rotated picture creates the account, record and upload, then signs out. */
    @Test
    public void emailRegistrationWritesRecordUploadsShownPictureAndSignsOut() throws Exception {
        RegistrationActivity r = openRegistration(start());
        File png = new File(r.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40 by 20 PNG in the cache directory serves as the picked picture.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        r.findViewById(R.id.profileImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick request with the file's Uri, as a gallery result would.
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // One right rotation swaps the sides, so the shown bitmap is 20 wide and 40 high.
        r.findViewById(R.id.rotateRight).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) r.findViewById(R.id.profileImage)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        r.findViewById(R.id.male).performClick();
        r.findViewById(R.id.maleMatchPreferences).performClick();
        fillGoodForm(r, "Bob", "bob@example.com", 20);
        String uid = auth.getCurrentUser().getUid();
        // The stored upload, kept under the files directory by user id, is also 20 by 40, so what
        // is uploaded is what was shown.
        File stored = new File(r.getFilesDir(), "storage/profileImages/" + uid + "/pic0");
        Bitmap uploaded = BitmapFactory.decodeFile(stored.getPath());
        assertEquals(20, uploaded.getWidth());
        assertEquals(40, uploaded.getHeight());
        // Pairs of record path and expected value. The boxed types must match what is stored,
        // because a Long never equals an Integer: age/age is 20L while the other numbers are ints.
        Object[] expected = {"name", "Bob", "sex", "Male", "preferences/Male", false, "preferences/Female", true,
                "UserId", uid, "profileImage0Url", Uri.fromFile(stored).toString(), "profileImage1Url", "default",
                "profileImage2Url", "default", "job", "", "description", "", "connections/no/" + uid, "",
                "age/age", 20L, "age/dayBorn", today.get(Calendar.DAY_OF_MONTH),
                "age/monthBorn", today.get(Calendar.MONTH) + 1, "age/yearBorn", today.get(Calendar.YEAR) - 20,
                "location/lat", 0, "location/long", 0, "preferences/distance", 150, "preferences/minAge", 18,
                "preferences/maxAge", 75};
        // Even indexes are paths and odd indexes their values; the path also labels a failed
        // assertion.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i].toString(), expected[i + 1], Steps.value("Users/" + uid + "/" + expected[i]));
        }
        // The activity stays open until the dialog's resend button is pressed. That sends one
        // verification code, finishes the screen and signs the user out.
        assertFalse(r.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.resendemail).performClick();
        idle();
        assertEquals(1, auth.getSentVerificationCodes().size());
        assertTrue(r.isFinishing());
        assertNull(auth.getCurrentUser());
    }

    /** Job 2: an unverified user gets the verification dialog until the link is followed, then the card deck. */
    @Test
    public void unverifiedUserMustFollowTheLinkBeforeReachingTheDeck() {
        LogOrRegisterActivity start = start();
        RegistrationActivity r = openRegistration(start);
        fillGoodForm(r, "Cleo", "cleo@example.com", 25);
        Dialog registered = ShadowDialog.getLatestDialog();
        registered.findViewById(R.id.resendemail).performClick();
        idle();
        MainActivity main = signIn(start, "cleo@example.com");
        // Signing in while unverified opens a new dialog rather than the one from registration;
        // after its resend press two codes exist and nobody is signed in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(registered, dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.resendemail).performClick();
        idle();
        List<String> codes = auth.getSentVerificationCodes();
        assertEquals(2, codes.size());
        assertNull(auth.getCurrentUser());
        start = Steps.next(main, LogOrRegisterActivity.class);
        // Applying the latest code verifies the account. The next sign-in then shows no further
        // dialog and stays on MainActivity, which shows the invalid-location message.
        assertTrue(auth.applyActionCode(codes.get(1)).isSuccessful());
        main = signIn(start, "cleo@example.com");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.no_valid_location), text(main, R.id.backgroundInfoText));
        assertFalse(main.isFinishing());
    }

    /** Job 2: the registration screen sends a user who is signed in and verified on to MainActivity. */
    @Test
    public void registrationScreenSendsVerifiedUserOnToMain() {
        RegistrationActivity r = openRegistration(start());
        // Creating a verified, signed-in user while the registration screen is open must make it
        // start MainActivity and finish.
        Steps.user("Dora", "Female", true, false, 30, 52.0, 13.0);
        Steps.next(r, MainActivity.class);
        assertTrue(r.isFinishing());
    }

    /** Job 3: a new Facebook user completes the profile, which is saved, and MainActivity opens once and keeps them. */
    @Test
    public void facebookUserCompletesProfileAndReachesMainOnce() {
        LogOrRegisterActivity start = start();
        start.findViewById(R.id.facebookLoginButton).performClick();
        ShadowActivity shadow = shadowOf(start);
        // The login result carries the Facebook id, display name and token as extras.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "fb-7").putExtra("name", "Eve Facebook").putExtra("token", "tok-7"));
        idle();
        FacebookRegistration f = Steps.next(start, FacebookRegistration.class);
        // The Facebook name comes filled in; then the birthday, age and terms checks fire in that
        // order.
        assertEquals("Eve Facebook", text(f, R.id.name));
        assertEquals(f.getString(R.string.please_set_birthday), click(f, R.id.saveButton));
        pickBirthday(f, 17);
        assertEquals(f.getString(R.string.must_be_over_18), click(f, R.id.saveButton));
        pickBirthday(f, 30);
        assertEquals(f.getString(R.string.you_must_agree_terms), click(f, R.id.saveButton));
        f.findViewById(R.id.agreeCheckBox).performClick();
        f.findViewById(R.id.male).performClick();
        type(f, R.id.job, "Pilot");
        type(f, R.id.description, "Hi there");
        click(f, R.id.saveButton);
        String uid = auth.getCurrentUser().getUid();
        // Unlike the email record, this one has an empty "facebook" entry.
        Object[] expected = {"name", "Eve Facebook", "facebook", "", "sex", "Male", "job", "Pilot",
                "description", "Hi there", "age/age", 30L, "preferences/Female", true};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i].toString(), expected[i + 1], Steps.value("Users/" + uid + "/" + expected[i]));
        }
        MainActivity main = Steps.next(f, MainActivity.class);
        assertFalse(main.isFinishing());
        // The user stays signed in under the same id once MainActivity opens.
        assertEquals(uid, auth.getCurrentUser().getUid());
        assertEquals(main.getString(R.string.no_valid_location), text(main, R.id.backgroundInfoText));
        Map<String, Object> location = new HashMap<>();
        location.put("location/lat", 52.5);
        location.put("location/long", 13.4);
        // Giving the record a valid location must not make MainActivity start another screen. The
        // loop drains every started intent and fails on any that names a component.
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).updateChildren(location);
        idle();
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull("screen started: " + started, started.getComponent());
        }
    }

    private static LogOrRegisterActivity start() {
        return Robolectric.buildActivity(LogOrRegisterActivity.class).setup().get();
    }

    private static RegistrationActivity openRegistration(LogOrRegisterActivity start) {
        start.findViewById(R.id.registerButton).performClick();
        return Steps.next(start, RegistrationActivity.class);
    }

    private void fillGoodForm(RegistrationActivity r, String name, String email, int years) {
        type(r, R.id.name, name);
        type(r, R.id.email, email);
        type(r, R.id.password, "password1");
        type(r, R.id.repeatPasswordField, "password1");
        pickBirthday(r, years);
        ((CompoundButton) r.findViewById(R.id.agreeCheckBox)).setChecked(true);
        // The box is set directly rather than clicked so it ends checked whatever its earlier
        // state, and an empty error message means every check passed.
        assertEquals("", click(r, R.id.registerButton));
    }

    private static MainActivity signIn(LogOrRegisterActivity start, String email) {
        type(start, R.id.email, email);
        // The same password that fillGoodForm registers with.
        type(start, R.id.password, "password1");
        start.findViewById(R.id.loginButton).performClick();
        idle();
        return Steps.next(start, MainActivity.class);
    }

    /**
     * Uses today's month and day, so the age on the picked date is exactly yearsAgo; the positive
     * button commits the choice.
     */
    private void pickBirthday(Activity activity, int yearsAgo) {
        activity.findViewById(R.id.birthSelectionButton).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(today.get(Calendar.YEAR) - yearsAgo, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the error text shown once the click and the work it queued have run.
     */
    private static String click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
        return text(activity, R.id.errorMessage);
    }
}
