/*
 * Exercises CheckForInternet by building it with Robolectric, firing connectivity broadcasts and
 * reading what it leaves behind. That means the notifications held by the shadow
 * NotificationManager, flags in the database, registered broadcast receivers, database listeners
 * and the static fields of NetworkState. Every broadcast and database write is followed by
 * Steps.idle, so the callbacks it triggers have run before anything is asserted.
 */
package com.welridex.bonbon.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.database.FirebaseDatabase;
import com.welridex.bonbon.MainActivity;
import com.welridex.bonbon.R;
import com.welridex.bonbon.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CheckForInternet, the service MainActivity starts, watching connectivity and the signed-in user's flags. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * One application instance shared by all helpers and tests.
     */
    private static final Application APP = RuntimeEnvironment.getApplication();

    /** Runs the service as the host does from the intent MainActivity started it with. */
    private static void startService() {
        // Consumes the next queued service intent, so the service runs with the intent and extras
        // the app sent.
        Intent started = shadowOf(APP).getNextStartedService();
        // One create, then one start command with flags 0 and start id 1.
        Robolectric.buildService(CheckForInternet.class, started).create().startCommand(0, 1);
    }

    private static void broadcast() {
        APP.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Steps.idle();
    }

    /**
     * Titles of every notification currently held; an empty list means none are showing.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(APP.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /** A new match, then a new message, each posts its notification once and resets its flag. */
    @Test
    public void newMatchAndMessageNotifyOnce() {
        String ann = Steps.user("Ann", "Female", true, false, 25, 52.0, 13.0);
        Steps.user("Bob", "Male", false, true, 27, 52.0, 13.0);
        Steps.match(ann);
        Steps.signIn("Ann");
        startService();
        broadcast();
        // After the match is set up and Ann signs in, the first broadcast yields exactly one
        // notification with the match title, and NewMatches reads "false" afterwards.
        assertEquals(Arrays.asList(APP.getString(R.string.spark_title)), titles());
        assertEquals("false", Steps.value("Users/" + ann + "/NewMatches"));

        FirebaseDatabase.getInstance().getReference().child("Users/" + ann + "/other/NewMessages").setValue("true");
        Steps.idle();
        // Only the new-message title is now among the held notifications, and NewMessages is reset
        // the same way.
        assertEquals(Arrays.asList(APP.getString(R.string.new_message_title)), titles());
        assertEquals("false", Steps.value("Users/" + ann + "/other/NewMessages"));
        // With all notifications cleared and both flags reading "false", a change to an unrelated
        // field must post nothing.
        APP.getSystemService(NotificationManager.class).cancelAll();
        FirebaseDatabase.getInstance().getReference().child("Users/" + ann + "/description").setValue("Hi");
        Steps.idle();
        assertEquals(new ArrayList<String>(), titles());
    }

    /** A second start and reconnects keep one receiver and one listener; destroying the service drops both. */
    @Test
    public void restartsKeepOneReceiverAndListener() {
        Steps.user("Ann", "Female", true, false, 25, 52.0, 13.0);
        // Built without an intent this time; a second start command with start id 2 and two
        // broadcasts must not add a receiver or a listener.
        ServiceController<CheckForInternet> service = Robolectric.buildService(CheckForInternet.class).create().startCommand(0, 1);
        service.startCommand(0, 2);
        broadcast();
        broadcast();
        assertEquals(1, shadowOf(APP).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        assertEquals(1, listeners());
        service.destroy();
        assertEquals(0, shadowOf(APP).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        assertEquals(0, listeners());
    }

    /** The service's listeners that the database holds. */
    private static int listeners() {
        int count = 0;
        // Reads the database object's "registrations" field by reflection and counts entries whose
        // listener class name begins with CheckForInternet's name, which also matches nested and
        // anonymous classes such as CheckForInternet$1.
        for (Object registration : ReflectionHelpers.<List<?>>getField(FirebaseDatabase.getInstance(), "registrations")) {
            count += ReflectionHelpers.getField(registration, "listener").getClass().getName().startsWith(CheckForInternet.class.getName()) ? 1 : 0;
        }
        return count;
    }

    /** A disconnect is handled at most once a second, a reconnect every time. */
    @Test
    public void disconnectHandledOncePerSecond() throws Exception {
        Steps.user("Ann", "Female", true, false, 25, 52.0, 13.0);
        shadowOf(APP).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Steps.nameNetworks();
        Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        // Resets the shared static state so the first disconnect is compared with a last event
        // time of -1 and is handled.
        NetworkState.connected = true;
        NetworkState.lastEventTime = -1;
        ConnectivityManager manager = APP.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();

        // A null active network counts as a disconnect, and the time of this first handled event
        // is kept.
        shadowOf(manager).setActiveNetworkInfo(null);
        broadcast();
        assertFalse(NetworkState.connected);
        long first = NetworkState.lastEventTime;
        shadowOf(manager).setActiveNetworkInfo(network);
        broadcast();
        assertTrue(NetworkState.connected);
        // A second disconnect within the same second is ignored: connected stays true and the
        // event time does not move.
        shadowOf(manager).setActiveNetworkInfo(null);
        broadcast();
        assertTrue(NetworkState.connected);
        assertEquals(first, NetworkState.lastEventTime);
        // After more than a second the same disconnect is handled, and its event time lies over
        // 1000 past the first.
        Thread.sleep(1001);
        broadcast();
        assertFalse(NetworkState.connected);
        assertTrue(NetworkState.lastEventTime > first + 1000);
    }
}
