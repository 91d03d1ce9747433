/*
 * Drives the settings screen end to end under Robolectric. Each test seeds a signed-in user with
 * ann(), may overwrite single fields of that user's record with write, then opens SettingsActivity
 * from the main screen. It works the views and finally reads back the database, the app's files,
 * the sign-in state and the started screens. Every click helper idles the main Looper, so
 * listeners and database callbacks have run before any assertion. Record edits must come before
 * open(), so the screen loads the written values. Pictures go through pick, which waits for Glide
 * with settle and answers the gallery intent with a file Uri.
 */
package com.welridex.bonbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.facebook.AccessToken;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /** Opens settings from the main screen's settings button, as the signed-in user does. */
    private static SettingsActivity open() {
        // The networks get their type names before MainActivity is built, as every test here goes
        // through this path.
        Steps.nameNetworks();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's pending work runs before its settings entry is looked up by text and
        // tapped.
        Steps.idle();
        return Steps.choose(main, R.string.settings, SettingsActivity.class);
    }

    private static String ann() {
        return Steps.user("Ann", "Female", true, false, 30, 52.5, 13.4);
    }

    /**
     * Pairs alternate key and value, and an odd count throws on pairs[i + 1]. Slash keys such as
     * "preferences/distance" go through updateChildren, so only those nested children change and
     * the rest of the record stays.
     */
    private static void write(String uid, Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).updateChildren(values);
    }

    /** Runs the main Looper until Glide has finished loading into each view (bounded). */
    private static void settle(ImageView... views) throws InterruptedException {
        // Bounded at 200 rounds of 20 ms, about four seconds, before failing.
        for (int i = 0; i < 200; i++) {
            Steps.idle();
            boolean running = false;
            for (ImageView view : views) {
                // A view whose tag is not a Glide Request, for instance one never loaded, counts
                // as finished.
                running |= view.getTag() instanceof Request && ((Request) view.getTag()).isRunning();
            }
            if (!running) {
                return;
            }
            // A real sleep is needed because Glide decodes off the main thread, which idling the
            // Looper cannot wait for.
            Thread.sleep(20);
        }
        throw new AssertionError("Glide did not finish");
    }

    /** Taps a picture slot and picks the file in the gallery; returns the upload dialog. */
    private static Dialog pick(SettingsActivity s, ImageView slot, File file) throws InterruptedException {
        slot.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Lets the preview's own load finish before it is tapped.
        settle((ImageView) dialog.findViewById(R.id.picUploadImage));
        dialog.findViewById(R.id.picUploadImage).performClick();
        // Tapping the preview starts ACTION_PICK for a result, and receiveResult answers it with
        // the file Uri as a gallery would. The dialog is returned still open, so the caller
        // chooses save or cancel.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Steps.idle();
        return dialog;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Steps.idle();
    }

    /**
     * Only sets the text and does not idle, because nothing reacts until a later click.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Job 1: the form shows the stored record, and saving writes the edited form and the seekbar values. */
    @Test
    public void loadsAndSavesTheForm() {
        String uid = ann();
        // Overrides the record's defaults (150, 18, 75) so the form must show the stored values.
        write(uid, "preferences/distance", 120, "preferences/minAge", 25, "preferences/maxAge", 40);
        SettingsActivity s = open();
        assertEquals("120 km", text(s, R.id.distanceText));
        assertEquals("25", text(s, R.id.minAgeText));
        assertEquals("40", text(s, R.id.maxAgeText));
        // ann() likes only Male and is Female, so these checks read the record rather than the
        // layout defaults.
        assertTrue(checked(s, R.id.maleMatchPreferences));
        assertFalse(checked(s, R.id.femaleMatchPreferences));
        assertTrue(checked(s, R.id.female));
        assertEquals("Hello", text(s, R.id.description));
        assertEquals("Baker", text(s, R.id.job));

        type(s, R.id.description, "Likes tea");
        type(s, R.id.job, "Potter");
        click(s, R.id.male);
        // Toggles Female on, so both preferences end up true.
        click(s, R.id.femaleMatchPreferences);
        View bar = s.findViewById(R.id.seekBarDistance);
        long now = SystemClock.uptimeMillis();
        // A drag from the middle of the bar to x = 0 pulls it to its left end. The asserted text
        // shows that end reads as 2 km.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 10, 0));
        assertEquals("2 km", text(s, R.id.distanceText));
        click(s, R.id.saveButton);

        Map<?, ?> record = (Map<?, ?>) Steps.value("Users/" + uid);
        // A TreeMap sorts the keys so the string is stable; the ages stay 25 and 40 because only
        // distance was moved.
        assertEquals("{Female=true, Male=true, distance=2, maxAge=40, minAge=25}",
                new TreeMap<>((Map<?, ?>) record.get("preferences")).toString());
        assertEquals("Male", record.get("sex"));
        assertEquals("Likes tea", record.get("description"));
        assertEquals("Potter", record.get("job"));
        // A successful save also finishes the screen.
        assertTrue(s.isFinishing());
    }

    /** Job 2: a picked picture, turned right then twice left, goes into its slot and is uploaded on save; a removed slot saves "default". */
    @Test
    public void uploadsAndRemovesPictures() throws Exception {
        String uid = ann();
        // A 3×2 picture, all blue except a red pixel at (0, 0), so each rotation can be traced by
        // where the red lands.
        Bitmap picked = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        picked.setPixel(0, 0, Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Slot 1 starts with a stored picture, so its remove button shows before anything is
        // picked.
        write(uid, "profileImage1Url", Uri.fromFile(file).toString());
        SettingsActivity s = open();
        ImageView[] slots = {s.findViewById(R.id.profileImage0), s.findViewById(R.id.profileImage1), s.findViewById(R.id.profileImage2)};
        settle(slots);
        assertEquals(View.VISIBLE, s.findViewById(R.id.removePic1Button).getVisibility());
        // Picks into slot 1 and then removes it, so removal must undo a fresh pick too.
        pick(s, slots[1], file).findViewById(R.id.saveButton).performClick();
        click(s, R.id.removePic1Button);
        settle(slots);
        assertEquals(View.GONE, s.findViewById(R.id.removePic1Button).getVisibility());
        // After removal, slot 1's Glide request loads the add_image mipmap.
        assertEquals((Object) R.mipmap.add_image, ReflectionHelpers.getField(slots[1].getTag(), "model"));

        Dialog dialog = pick(s, slots[0], file);
        ImageView preview = dialog.findViewById(R.id.picUploadImage);
        // Turning right maps (x, y) to (1 − y, x) in the new 2×3 picture, so red moves from (0, 0)
        // to (1, 0).
        dialog.findViewById(R.id.rotateRight).performClick();
        Bitmap rotated = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(2, rotated.getWidth());
        assertEquals(Color.RED, rotated.getPixel(1, 0));
        // Two left turns leave a net single left turn from the original, which maps (x, y) to (y,
        // 2 − x), so red lands at (0, 2).
        dialog.findViewById(R.id.rotateLeft).performClick();
        dialog.findViewById(R.id.rotateLeft).performClick();
        rotated = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(Color.RED, rotated.getPixel(0, 2));
        dialog.findViewById(R.id.saveButton).performClick();
        assertFalse(dialog.isShowing());
        // The slot shows the very drawable the preview holds, not a reloaded copy.
        assertSame(preview.getDrawable(), slots[0].getDrawable());
        // Slot 2's pick is cancelled, so that slot keeps "default".
        pick(s, slots[2], file).findViewById(R.id.cancel).performClick();
        click(s, R.id.saveButton);

        // Saving copies slot 0 into the app's files under storage/profileImages/<uid>/pic0 and
        // stores that file's Uri.
        File stored = new File(s.getFilesDir(), "storage/profileImages/" + uid + "/pic0");
        assertTrue(stored.isFile());
        assertEquals(Uri.fromFile(stored).toString(), Steps.value("Users/" + uid + "/profileImage0Url"));
        assertEquals("default", Steps.value("Users/" + uid + "/profileImage1Url"));
        assertFalse(new File(stored.getParentFile(), "pic1").exists());
        assertEquals("default", Steps.value("Users/" + uid + "/profileImage2Url"));
    }

    /** Job 3: each password rule shows its message and keeps the screen; a valid change sets the new password. */
    @Test
    public void changesPassword() {
        ann();
        SettingsActivity s = open();
        // Each row is old password, new password, repeat and expected message, with null meaning
        // success. The valid row comes last because it finishes the screen. "short12" has seven
        // characters and fails the same rule as a missing or mismatched repeat. "password1" is the
        // old password ann() set.
        Object[][] cases = {
                {"", "newpass12", "", R.string.passwords_match_and_lenght},
                {"", "newpass12", "newpass13", R.string.passwords_match_and_lenght},
                {"", "short12", "short12", R.string.passwords_match_and_lenght},
                {"newpass12", "newpass12", "newpass12", R.string.old_new_passwords_error},
                {"", "newpass12", "newpass12", R.string.provide_old_password},
                {"wrongpass", "newpass12", "newpass12", R.string.error_authenticating_check_pass},
                {"password1", "newpass12", "newpass12", null}};
        for (Object[] c : cases) {
            type(s, R.id.oldpassword, (String) c[0]);
            type(s, R.id.password, (String) c[1]);
            type(s, R.id.repeatPasswordField, (String) c[2]);
            click(s, R.id.saveButton);
            // Only failing rows are checked, because after the valid row the screen is finishing.
            if (c[3] != null) {
                assertEquals(s.getString((Integer) c[3]), text(s, R.id.errorMessage));
                assertEquals(View.GONE, s.findViewById(R.id.loadingScreen).getVisibility());
                assertFalse(s.isFinishing());
            }
        }
        assertTrue(s.isFinishing());
        // The old password no longer signs in and the new one does.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "password1").isSuccessful());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "newpass12").isSuccessful());
    }

    /** Job 4: logging out signs out, revokes Facebook for a Facebook record and opens the start screen. */
    @Test
    public void logsOut() {
        String uid = ann();
        // A facebook field in the record marks it as a Facebook account.
        write(uid, "facebook", "");
        // A current Facebook token is set, so its revocation can be observed.
        AccessToken.setCurrentAccessToken(new AccessToken("token1", "fb1"));
        SettingsActivity s = open();
        click(s, R.id.logOutText);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(LogOrRegisterActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    /**
     * Job 5: cancel keeps everything; long after signing in the account is refused with a message; then delete
     * removes the pictures, record and account, marks the user and exits.
     */
    @Test
    public void deletesProfile() throws Exception {
        String uid = ann();
        // pic0 and pic2 exist while pic1 does not, so deletion is checked with a gap between
        // slots.
        File pic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage/profileImages/" + uid + "/pic0");
        File pic2 = new File(pic.getParentFile(), "pic2");
        // Fails if the folder or either file cannot be made.
        assertTrue(pic.getParentFile().mkdirs() && pic.createNewFile() && pic2.createNewFile());
        SettingsActivity s = open();
        click(s, R.id.deleteProfile);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        Steps.idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, s.findViewById(R.id.loadingScreen).getVisibility());
        assertTrue(pic.isFile());
        assertEquals("Ann", ((Map<?, ?>) Steps.value("Users/" + uid)).get("name"));

        // Moves the Looper clock six minutes on, so the sign-in counts as old. Deletion is then
        // refused with the error_try_later toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        click(s, R.id.deleteProfile);
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteProfileButton).performClick();
        Steps.idle();
        assertEquals(View.GONE, s.findViewById(R.id.loadingScreen).getVisibility());
        assertEquals(s.getString(R.string.error_try_later), ShadowToast.getTextOfLatestToast());
        // Signing in again makes the sign-in recent, so the next delete goes through.
        Steps.signIn("Ann");

        click(s, R.id.deleteProfile);
        final boolean[] exited = {false};
        SecurityManager system = System.getSecurityManager();
        // checkExit records the exit and throws, so the app's System.exit does not end the test
        // JVM. checkPermission allows everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.deleteProfileButton).performClick();
            Steps.idle();
        } catch (SecurityException e) {
            Steps.idle();
        } finally {
            // The old manager is restored even if the click throws something else.
            System.setSecurityManager(system);
        }
        assertTrue(exited[0]);
        assertFalse(pic.exists() || pic2.exists());
        assertEquals("Deleted", Steps.value("DeletedUsers/" + uid));
        assertNull(Steps.value("Users/" + uid));
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "password1").isSuccessful());
    }

    /** Job 6: back closes an open delete dialog first, then the screen, showing the loaded ad; so does the back button. */
    @Test
    public void backClosesDialogThenScreen() {
        ann();
        SettingsActivity s = open();
        // Reads the activity's private ad field to watch whether it gets shown.
        InterstitialAd ad = ReflectionHelpers.getField(s, "interstitialAd");
        assertTrue(ad.isLoaded());
        click(s, R.id.deleteProfile);
        // The first back only dismisses the delete dialog.
        s.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(s.isFinishing());
        s.onBackPressed();
        assertTrue(s.isFinishing());
        // The ad reports not loaded once it has been shown on leaving.
        assertFalse(ad.isLoaded());

        // A fresh screen for the back button; ann is still signed in, so open() works again.
        s = open();
        ad = ReflectionHelpers.getField(s, "interstitialAd");
        click(s, R.id.backButton);
        assertTrue(s.isFinishing());
        assertFalse(ad.isLoaded());
    }
}
