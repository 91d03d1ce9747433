package com.welridex.bonbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Steps the tests share: run the main Looper, follow the screens the app starts, and add users. */
public final class Steps {

    private Steps() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives Robolectric's networks the type names a device gives them (it leaves them without). */
    public static void nameNetworks() {
        for (NetworkInfo info : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
    }

    /** Starts the screen that {@code from} asked for last, as the system would, and delivers what it waits for. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Adds a verified e-mail account and its record as RegistrationActivity writes it, with a location; the new
     * account stays signed in. Returns its uid.
     */
    public static String user(String name, String sex, boolean likesMale, boolean likesFemale, long age, double lat, double lng) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(name.toLowerCase() + "@example.com", "password1");
        String uid = auth.getCurrentUser().getUid();
        auth.getCurrentUser().sendEmailVerification();
        auth.applyActionCode(auth.getSentVerificationCodes().get(auth.getSentVerificationCodes().size() - 1));
        record(uid, name, sex, likesMale, likesFemale, age, lat, lng);
        return uid;
    }

    /** Writes the record RegistrationActivity writes for {@code uid}, with a location. */
    public static void record(String uid, String name, String sex, boolean likesMale, boolean likesFemale, long age, double lat, double lng) {
        Map<String, Object> record = new HashMap<>();
        record.put("name", name);
        record.put("sex", sex);
        record.put("preferences/Male", likesMale);
        record.put("preferences/Female", likesFemale);
        record.put("UserId", uid);
        record.put("profileImage0Url", "default");
        record.put("profileImage1Url", "default");
        record.put("profileImage2Url", "default");
        record.put("job", "Baker");
        record.put("description", "Hello");
        record.put("connections/no/" + uid, "");
        record.put("age/age", age);
        record.put("age/dayBorn", 1);
        record.put("age/monthBorn", 1);
        record.put("age/yearBorn", 2026 - (int) age);
        record.put("location/lat", lat);
        record.put("location/long", lng);
        record.put("preferences/distance", 150);
        record.put("preferences/minAge", 18);
        record.put("preferences/maxAge", 75);
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).updateChildren(record);
        idle();
    }

    /** Signs in the account that {@link #user} made under that name. */
    public static void signIn(String name) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(name.toLowerCase() + "@example.com", "password1");
        idle();
    }

    /**
     * Makes the signed-in user a match of each of {@code likers}, who liked the user before, as the app does: the
     * user swipes their cards right on MainActivity (location granted) and closes each match dialog.
     */
    public static MainActivity match(String... likers) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        nameNetworks();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        for (String liker : likers) {
            FirebaseDatabase.getInstance().getReference().child("Users/" + me + "/connections/yes/" + liker).setValue(true);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        for (int i = 0; i < likers.length; i++) {
            main.findViewById(R.id.likebutton).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();
            idle();
        }
        return main;
    }

    /** Taps the view on {@code from} that shows the text {@code label} and starts the screen it asks for. */
    public static <T extends Activity> T choose(Activity from, int label, Class<T> type) {
        ArrayList<View> found = new ArrayList<>();
        from.getWindow().getDecorView().findViewsWithText(found, from.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return next(from, type);
    }

    /** Waits (bounded) until Glide has put a picture into {@code view}; returns it. */
    public static Drawable picture(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return view.getDrawable();
    }

    /** The value stored at {@code path} in the database, read as the app reads it. */
    public static Object value(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
        idle();
        return out[0];
    }
}
