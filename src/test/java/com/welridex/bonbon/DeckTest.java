/*
 * Exercises MainActivity and DetailsView under Robolectric, with the database, preferences and
 * system services set up by each test. start() marks today as already seen in the default
 * preferences and then opens MainActivity; open() alone leaves the daily reset free to run. The
 * helpers read the card stack, drawables, texts and shown dialogs back out of the views, and Steps
 * supplies users, sign-in and database reads. Each test checks both what the screen shows and what
 * it writes to the database or preferences.
 */
package com.welridex.bonbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.welridex.bonbon.Other.DetailsView;
import com.welridex.bonbon.Cards.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The card deck screen (MainActivity) and the details screen, as a signed-in user runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    private static void write(String path, Object value) {
        // Writes one value at a slash-separated path below the database root, where MainActivity
        // reads it.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences local() {
        // This is the "localPreferences" file, separate from the default preferences; the consent
        // and rate-dialog tests read and reset it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Gives a day in the yyyy/MM/dd form stored under "thisDay" and "DAY". Offset 0 is today and
     * -1 is yesterday, which sends MainActivity down the new-day path.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime());
    }

    private static MainActivity open() {
        // The permission is granted before setup(), so the activity already holds it when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Steps.nameNetworks();
        // setup() runs the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the main screen for the signed-in user, who already opened the app today. */
    private static MainActivity start() {
        // Both day keys are set to today, so this start skips the new-day reset.
        // newDayResetsLikesAndAge sets them to yesterday and calls open() instead.
        prefs().edit().putString("thisDay", day(0)).putString("DAY", day(0)).commit();
        MainActivity main = open();
        Steps.idle();
        return main;
    }

    private static List<String> cards(Activity main) {
        SwipeFlingAdapterView stack = (SwipeFlingAdapterView) main.findViewById(R.id.frame);
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the views, so cards below the visible part of the stack
        // count too. Sorting removes any dependence on load order.
        for (int i = 0; i < stack.getAdapter().getCount(); i++) {
            names.add(((Profile) stack.getAdapter().getItem(i)).getName());
        }
        Collections.sort(names);
        return names;
    }

    private static void click(Activity main, int id) {
        main.findViewById(id).performClick();
        // Runs main-looper tasks posted up to one second ahead, so delayed effects of the click
        // happen before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int background(Activity main, int id) {
        // Names a drawable by the resource id it was created from, which is how the like and
        // dislike images are told apart.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(Object screen, int id) {
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The last dialog shown of that type holding that view (play services also shows its own dialog). */
    private static <T extends Dialog> T shown(Class<T> type, int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).findViewById(id) != null) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** Job 1: the deck holds near users of the preferred sex and age not yet swiped, never the user. */
    @Test
    public void deckShowsNearbyProfilesOfPreferredSexAndAge() {
        Steps.user("Anna", "Female", true, false, 25, 48.05, 11.0);
        Steps.user("Carl", "Male", false, true, 25, 48.05, 11.0);
        Steps.user("Bea", "Female", true, false, 40, 48.05, 11.0);
        Steps.user("Dora", "Female", true, false, 25, 52.5, 13.4);
        String eve = Steps.user("Eve", "Female", true, false, 25, 48.05, 11.0);
        Steps.user("Fay", "Female", true, false, 25, 0, 0);
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        write("Users/" + eve + "/connections/no/" + me, true);
        write("Users/" + me + "/preferences/maxAge", 35);
        // Worked through, only Anna is left. Carl is male and male is not yet preferred. Bea at 40
        // is above maxAge 35. Dora is far off at 52.5, 13.4. Eve already has Me under her "no"
        // connections. Fay has latitude 0, which noLocationAndEmptyDeck shows counts as no
        // location.
        assertEquals(Collections.singletonList("Anna, 25"), cards(start()));
        write("Users/" + me + "/preferences/Male", true);
        // start() runs again after each preference change, so a fresh activity reads it.
        assertEquals(Arrays.asList("Anna, 25", "Carl, 25"), cards(start()));
        write("Users/" + me + "/preferences/Female", false);
        assertEquals(Collections.singletonList("Carl, 25"), cards(start()));
    }

    /** Job 1: no location shows the select-location button; an empty deck offers the settings. */
    @Test
    public void noLocationAndEmptyDeck() {
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        // A latitude of 0 counts as no location and brings up the select-location button instead
        // of cards.
        write("Users/" + me + "/location/lat", 0);
        MainActivity main = start();
        assertEquals(main.getString(R.string.no_valid_location), text(main, R.id.backgroundInfoText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.selectLocationButton).getVisibility());
        write("Users/" + me + "/location/lat", 48.0);
        // With a valid location and no other users, the deck is empty and offers the preferences
        // link.
        main = start();
        assertEquals(main.getString(R.string.no_new_bonbons), text(main, R.id.backgroundInfoText));
        assertEquals(main.getString(R.string.edit_preferences_text), text(main, R.id.edit_prefs_text));
        click(main, R.id.edit_prefs_text);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 2: dislike and like write the connections and set the buttons' placeholders. */
    @Test
    public void swipesWriteConnections() {
        String anna = Steps.user("Anna", "Female", true, false, 25, 48.001, 11.0);
        String bea = Steps.user("Bea", "Female", true, false, 27, 48.1, 11.0);
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        MainActivity main = start();
        SwipeFlingAdapterView stack = (SwipeFlingAdapterView) main.findViewById(R.id.frame);
        // The order of the two cards is not fixed, so the test records which one is on top to know
        // whose connection the dislike writes.
        boolean annaFirst = ((Profile) stack.getAdapter().getItem(0)).getUserId().equals(anna);
        click(main, R.id.dislikebutton);
        // A swipe is stored under the swiped user's connections, keyed by the swiping user's id.
        assertEquals(true, Steps.value("Users/" + (annaFirst ? anna : bea) + "/connections/no/" + me));
        assertEquals(R.mipmap.like, background(main, R.id.likebutton));
        assertEquals(R.mipmap.dislike, background(main, R.id.dislikebutton));
        click(main, R.id.likebutton);
        assertEquals(true, Steps.value("Users/" + (annaFirst ? bea : anna) + "/connections/yes/" + me));
        // Once the last card is gone, both buttons show their disabled images.
        assertEquals(R.mipmap.like_disabled, background(main, R.id.likebutton));
        assertEquals(R.mipmap.dislike_disabled, background(main, R.id.dislikebutton));
    }

    /** Job 3: after 40 likes a day a user without VIP is refused the next like and offered VIP. */
    @Test
    public void outOfLikesOffersVip() {
        String anna = Steps.user("Anna", "Female", true, false, 25, 48.001, 11.0);
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        // Forty likes are already used today; because start() keeps today's date, the counter is
        // not reset.
        prefs().edit().putInt("dailyLikes", 40).commit();
        MainActivity main = start();
        assertEquals(R.mipmap.outoflikes, background(main, R.id.likebutton));
        click(main, R.id.likebutton);
        assertEquals(main.getString(R.string.out_of_likes), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.vipOneMonthButton));
        // The refused like writes nothing into Anna's connections.
        assertNull(Steps.value("Users/" + anna + "/connections/yes/" + me));
    }

    /** Job 3: on a new day the likes go back to 0, VIP is refreshed and the age follows the birthday, once. */
    @Test
    public void newDayResetsLikesAndAge() {
        String anna = Steps.user("Anna", "Female", true, false, 25, 48.001, 11.0);
        String me = Steps.user("Me", "Male", false, true, 29, 48.0, 11.0);
        Calendar born = Calendar.getInstance();
        // The birthday was ten days ago and yearBorn is 30 years back, so the stored age of 29
        // must become 30.
        born.add(Calendar.DAY_OF_MONTH, -10);
        write("Users/" + me + "/age/dayBorn", born.get(Calendar.DAY_OF_MONTH));
        write("Users/" + me + "/age/monthBorn", born.get(Calendar.MONTH) + 1);
        write("Users/" + me + "/age/yearBorn", born.get(Calendar.YEAR) - 30);
        // Yesterday's date in both keys makes this start a new day, so the 40 used likes must drop
        // to 0.
        prefs().edit().putString("thisDay", day(-1)).putString("DAY", day(-1)).putInt("dailyLikes", 40).commit();
        // The new-day path is expected to start MainActivity again, and the test continues on that
        // new instance.
        MainActivity main = Steps.next(open(), MainActivity.class);
        assertEquals(0, prefs().getInt("dailyLikes", -1));
        assertEquals(30, ((Number) Steps.value("Users/" + me + "/age/age")).intValue());
        assertEquals(false, Steps.value("Users/" + me + "/other/HasVip"));
        click(main, R.id.likebutton);
        assertEquals(true, Steps.value("Users/" + anna + "/connections/yes/" + me));
        // Setting the age back to 29 and opening again checks that the reset does not run twice in
        // one day. The like counter stays at 1 and the age is not recomputed.
        write("Users/" + me + "/age/age", 29);
        open();
        Steps.idle();
        assertEquals(1, prefs().getInt("dailyLikes", -1));
        assertEquals(29, ((Number) Steps.value("Users/" + me + "/age/age")).intValue());
    }

    /** Job 4: liking a user who liked this user shows the match with both pictures and records it for both. */
    @Test
    public void likeBackShowsMatch() throws InterruptedException {
        String anna = Steps.user("Anna", "Female", false, true, 25, 48.001, 11.0);
        String me = Steps.user("Mia", "Female", false, true, 30, 48.0, 11.0);
        // Under the swipe layout shown in swipesWriteConnections, this entry means Anna has
        // already liked Mia.
        write("Users/" + me + "/connections/yes/" + anna, true);
        MainActivity main = start();
        ((SwipeFlingAdapterView) main.findViewById(R.id.frame)).getTopCardListener().selectRight();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog match = ShadowDialog.getLatestDialog();
        assertTrue(match.isShowing());
        assertEquals("Anna", text(match, R.id.matchName));
        // Both users get the same ChatId under their matches entries, so either side opens the
        // same chat.
        Object chat = Steps.value("Users/" + me + "/connections/matches/" + anna + "/ChatId");
        assertNotNull(chat);
        assertEquals(chat, Steps.value("Users/" + anna + "/connections/matches/" + me + "/ChatId"));
        // Only Anna, the user who was liked back, is flagged with the string "true" for a new
        // match.
        assertEquals("true", Steps.value("Users/" + anna + "/NewMatches"));
        assertNotNull(Steps.picture((ImageView) match.findViewById(R.id.yourImage2)));
        assertNotNull(Steps.picture((ImageView) match.findViewById(R.id.matchImage)));
    }

    /** Jobs 2 and 5: tapping a card opens its details; a report writes the reason, a cancelled one nothing. */
    @Test
    public void detailsShowProfileAndReport() {
        String anna = Steps.user("Anna", "Female", true, false, 25, 48.001, 11.0);
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        MainActivity main = start();
        View top = ((SwipeFlingAdapterView) main.findViewById(R.id.frame)).getSelectedView();
        long now = SystemClock.uptimeMillis();
        float x = top.getWidth() / 2f, y = top.getHeight() / 2f;
        // A down and an up at the card's centre, 50 ms apart, form a tap that opens DetailsView.
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        DetailsView details = Steps.next(main, DetailsView.class);
        assertEquals("Anna, 25", text(details, R.id.profileNameAndAge));
        assertEquals("Baker", text(details, R.id.jobText));
        assertEquals("Hello", text(details, R.id.profileDescription));
        // Anna is 0.001 degrees of latitude away, about 0.11 km, so the distance reads "1< km".
        assertEquals("1< km", text(details, R.id.distanceText));
        // Anna has only her first picture, so the other two picture views are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.profileImage1).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.profileImage2).getVisibility());
        // Cancel runs first. The assertNull at the top of the second pass proves the cancelled
        // report wrote nothing, and the report button then writes the reason.
        for (int button : new int[]{R.id.cancel, R.id.reportButton}) {
            assertNull(Steps.value("ReportedUsers"));
            click(details, R.id.reportUserButton);
            Dialog report = ShadowDialog.getLatestDialog();
            ((EditText) report.findViewById(R.id.reasongForReporting)).setText("Spam");
            report.findViewById(button).performClick();
            assertFalse(report.isShowing());
        }
        // Reports are stored under the reported user, then under a key made of "From: " plus the
        // reporter's id.
        assertEquals("Spam", Steps.value("ReportedUsers/" + anna + "/From: " + me + "/reason"));
    }

    /** Job 6: a GPS fix with altitude writes the location; a picked place moves the user and reloads the deck. */
    @Test
    public void gpsFixAndPlacePicker() {
        Steps.user("Anna", "Female", true, false, 25, 40.0, -3.7);
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        write("Users/" + me + "/location/lat", 0);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(11.5);
        shadowOf(locations).simulateLocation(fix);
        Steps.idle();
        // A location without altitude is ignored, so the latitude of 0 stays.
        assertEquals((Object) 0, Steps.value("Users/" + me + "/location/lat"));
        fix.setAltitude(500);
        shadowOf(locations).simulateLocation(fix);
        Steps.idle();
        // A location with altitude is stored as strings, while the place picker below stores
        // numbers.
        assertEquals("48.5", Steps.value("Users/" + me + "/location/lat"));
        assertEquals("11.5", Steps.value("Users/" + me + "/location/long"));
        click(main, R.id.selectLocationButton);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker's answer comes back as latitude and longitude extras. 40.01 puts Me about 1.1
        // km from Anna at 40.0.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 40.01).putExtra("longitude", -3.7));
        Steps.idle();
        // Picking a place starts MainActivity again, and the new deck holds Anna.
        MainActivity moved = Steps.next(main, MainActivity.class);
        assertEquals((Object) 40.01, Steps.value("Users/" + me + "/location/lat"));
        assertEquals(Collections.singletonList("Anna, 25"), cards(moved));
    }

    /** Job 7: the VIP dialog offers three priced plans; billing answers unpaid and only a purchase unlocks VIP. */
    @Test
    public void vipDialogAndPurchase() {
        String me = Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        MainActivity main = start();
        click(main, R.id.subscriptionStatus);
        Dialog vip = ShadowDialog.getLatestDialog();
        // The pager and the dot indicator both have one entry per vip_benefits string.
        int pages = main.getResources().getStringArray(R.array.vip_benefits).length;
        assertEquals(pages, ((ViewPager) vip.findViewById(R.id.vipDescription)).getAdapter().getCount());
        assertEquals(pages, ((ViewGroup) vip.findViewById(R.id.indicator)).getChildCount());
        assertEquals("$5.49 " + main.getString(R.string.vip_one_month_text), text(vip, R.id.vipOneMonthButton));
        assertEquals("$10.99 " + main.getString(R.string.vip_three_months_text), text(vip, R.id.vipThreeMonthsButton));
        assertEquals("$16.99 " + main.getString(R.string.vip_six_months_text), text(vip, R.id.vipSixMonthsButton));
        vip.findViewById(R.id.vipOneMonthButton).performClick();
        Steps.idle();
        // Starting the purchase changes nothing yet; the test then delivers the purchase callback
        // itself.
        assertFalse(prefs().getBoolean("hasVip", false));
        assertNull(Steps.value("Users/" + me + "/other/HasVip"));
        main.onProductPurchased("vip.one.month", null);
        Steps.idle();
        // After the callback, VIP is set in both the database and the preferences, the dialog
        // closes, the location button appears and the status icon changes.
        assertEquals(true, Steps.value("Users/" + me + "/other/HasVip"));
        assertTrue(prefs().getBoolean("hasVip", false));
        assertFalse(vip.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.locationSelectButton).getVisibility());
        assertEquals(R.mipmap.sub_vip, shadowOf(((ImageView) main.findViewById(R.id.subscriptionStatus)).getDrawable()).getCreatedFromResId());
    }

    /** The network extras of the ad request that the banner of {@code main} was given last. */
    private static Map<Class<?>, Bundle> adExtras(Activity main) {
        // Reads two non-public fields by name through reflection, the banner's last request and
        // that request's network extras, so renaming either field inside the ads library breaks
        // this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(main.findViewById(R.id.adView), "request"), "networkExtras");
    }

    /** Job 8: a user on a European network is asked once about personalised ads; a refusal is kept for the banner. */
    @Test
    public void europeanUserIsAskedForAdConsentOnce() {
        Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        // Without a European network the first start asks nothing, and the ad request carries no
        // extras.
        assertTrue(adExtras(start()).isEmpty());
        // Clearing the local preferences forgets any earlier answer, so the next start may ask
        // again.
        local().edit().clear().commit();
        // "si" is the network country code of Slovenia, an EU member.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkCountryIso("si");
        start();
        AlertDialog consent = shown(AlertDialog.class, android.R.id.button2);
        assertTrue(consent.isShowing());
        // The negative button refuses personalised ads, and the refusal is stored as
        // showPersonalizedAds false.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(local().getBoolean("showPersonalizedAds", true));
        MainActivity main = start();
        assertFalse(main.personalizedAds);
        // The refusal reaches the banner as the extra "npa" set to "1" for the AdMob adapter.
        assertEquals("1", adExtras(main).get(AdMobAdapter.class).getString("npa"));
        // The latest consent dialog is still the earlier one, so this start did not ask again.
        assertSame(consent, shown(AlertDialog.class, android.R.id.button2));
    }

    /** Job 9: without network the internet dialog shows; the 15th start shows the rate dialog and later resets the count. */
    @Test
    public void internetAndRateDialogs() {
        Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        // With 14 earlier starts counted, this start is the 15th and shows the rate dialog.
        local().edit().putInt("countNum", 14).commit();
        for (NetworkInfo info : RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            // Every network is marked disconnected so that the internet dialog appears.
            shadowOf(info).setConnectionStatus(false);
        }
        start();
        assertEquals("Internet off!", shadowOf(shown(Dialog.class, R.id.enablegps)).getTitle());
        Dialog rate = shown(Dialog.class, R.id.later);
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.later).performClick();
        // "Later" sets the start counter back to 0 and closes the dialog.
        assertEquals(0, local().getInt("countNum", -1));
        assertFalse(rate.isShowing());
    }

    /** Job 10: logging out from the main screen signs out and returns to the start screen. */
    @Test
    public void logOutReturnsToStart() {
        Steps.user("Me", "Male", false, true, 30, 48.0, 11.0);
        MainActivity main = start();
        // The log-out entry is found as the third child of appFeatures' parent, so reordering that
        // layout breaks this lookup.
        TextView logOut = (TextView) ((ViewGroup) main.findViewById(R.id.appFeatures).getParent()).getChildAt(2);
        assertEquals(main.getString(R.string.log_out), logOut.getText().toString());
        logOut.performClick();
        // After logging out no Firebase user remains, and the start screen is the next activity.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        Steps.next(main, LogOrRegisterActivity.class);
    }
}
