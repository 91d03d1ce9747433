package com.welridex.bonbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Steps the tests share: run the main Looper, follow the screens the app starts, and add users. */
final class Steps {

    private Steps() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that {@code from} asked for last, as the system would, and delivers what it waits for. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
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
    static String user(String name, String sex, boolean likesMale, boolean likesFemale, long age, double lat, double lng) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.b(name.toLowerCase() + "@example.com", "password1");
        String uid = auth.getCurrentUser().getUid();
        auth.getCurrentUser().k();
        auth.applyActionCode(auth.getSentVerificationCodes().get(auth.getSentVerificationCodes().size() - 1));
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
        return uid;
    }

    /** Signs in the account that {@link #user} made under that name. */
    static void signIn(String name) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(name.toLowerCase() + "@example.com", "password1");
        idle();
    }
}
