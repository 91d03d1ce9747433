/*
 * Opens OtherFeatures from the main screen as a signed-in user, then checks the flags that the
 * rewarded video and the purchase handler write to the app's default SharedPreferences.
 */
package com.welridex.bonbon.Other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welridex.bonbon.MainActivity;
import com.welridex.bonbon.R;
import com.welridex.bonbon.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherFeaturesTest {

    /** The rewarded video, watched to its end, turns ads off for the day. */
    @Test
    public void videoRewardSetsVideoWatched() {
        OtherFeatures features = open();
        features.findViewById(R.id.watchVideoButton).performClick();
        Steps.idle();
        // Once the video's callbacks have run, "videoWatched" is true.
        assertTrue(prefs().getBoolean("videoWatched", false));
    }

    /** The three no-ads buttons ask billing, which answers unpaid; only a completed purchase sets "noAds". */
    @Test
    public void purchaseButtonsLeaveUserUnpaid() {
        OtherFeatures features = open();
        for (int id : new int[]{R.id.noAdsOneMonthButton, R.id.noAdsThreeMonthsButton, R.id.noAdsSixMonthsButton}) {
            features.findViewById(id).performClick();
            Steps.idle();
        }
        // The three purchase clicks leave "noAds" false; calling onProductPurchased directly with
        // a product id and null details is what sets it.
        assertFalse(prefs().getBoolean("noAds", false));
        features.onProductPurchased("no.ads.one.month", null);
        assertTrue(prefs().getBoolean("noAds", false));
        features.findViewById(R.id.backButton).performClick();
        assertTrue(features.isFinishing());
    }

    private static OtherFeatures open() {
        Steps.nameNetworks();
        // Both location permissions are granted before MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Steps.user("Anna", "Female", true, false, 30, 52.5, 13.4);
        // The test carries on with the MainActivity that Steps.next returns after the built one
        // has started.
        MainActivity main = Steps.next(Robolectric.buildActivity(MainActivity.class).setup().get(), MainActivity.class);
        main.findViewById(R.id.appFeatures).performClick();
        return Steps.next(main, OtherFeatures.class);
    }

    /**
     * The application's default preferences, where both flags are read.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
