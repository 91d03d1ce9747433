/*
 * Handles the no-ads offers. A BillingProcessor runs the three subscriptions, and a rewarded video
 * ad starts loading as soon as the screen opens. Both paths end in a boolean in the default
 * SharedPreferences: "noAds" after a purchase and "videoWatched" after the video reward. The
 * activity must pass results to the billing processor in onActivityResult and release it in
 * onDestroy.
 */
package com.welridex.bonbon.Other;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.welridex.bonbon.R;

/**
 * Sells the no-ads subscriptions and offers a rewarded video that turns ads off for the rest of
 * the day (MainActivity.resetDaily clears "videoWatched" each day).
 */
public class OtherFeatures extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor billingProcessor;
    private SharedPreferences defaultPrefs;
    private RewardedVideoAd rewardedVideoAd;
    private Button backButton, oneMonthButton, threeMonthsButton, sixMonthsButton, watchVideoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_features);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The third argument registers this activity as the IBillingHandler, so purchase and error
        // callbacks arrive at the methods below.
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        // The ad is fetched up front because the video button only shows it once isLoaded() is
        // true.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("RewardedVideo", "Loaded");
            }

            @Override
            public void onRewarded(RewardItem reward) {
                // commit() writes synchronously, so the flag is stored before the toast appears.
                defaultPrefs.edit().putBoolean("videoWatched", true).commit();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.video_reward), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.d("RewardedVideo", "Closed");
            }
        });
        rewardedVideoAd.loadAd("YOUR_AD_UNIT_ID", new AdRequest.Builder().build());

        backButton = findViewById(R.id.backButton);
        oneMonthButton = findViewById(R.id.noAdsOneMonthButton);
        threeMonthsButton = findViewById(R.id.noAdsThreeMonthsButton);
        sixMonthsButton = findViewById(R.id.noAdsSixMonthsButton);
        watchVideoButton = findViewById(R.id.watchVideoButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        oneMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button subscribes to its own product id, but whichever one completes,
                // onProductPurchased sets the same single flag.
                billingProcessor.subscribe(OtherFeatures.this, "no.ads.one.month");
            }
        });
        threeMonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.subscribe(OtherFeatures.this, "no.ads.three.months");
            }
        });
        sixMonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.subscribe(OtherFeatures.this, "no.ads.six.months");
            }
        });
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before loading finishes only logs a line and shows nothing, so the user
                // has to tap again later.
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                } else {
                    Log.d("RewardedVideo", "Not loaded yet");
                }
            }
        });
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.d("NoAds", "Bought " + productId);
        // The product id is only logged. All three subscriptions set the same "noAds" flag, and
        // the length bought is not stored.
        defaultPrefs.edit().putBoolean("noAds", true).commit();
    }

    @Override
    public void onPurchaseHistoryRestored() {}

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.d("BillingError", "Code " + errorCode);
    }

    @Override
    public void onBillingInitialized() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a purchase flow, so only
        // other results reach the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the activity goes away. The null check covers an
        // activity destroyed before onCreate created the processor.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }
}
