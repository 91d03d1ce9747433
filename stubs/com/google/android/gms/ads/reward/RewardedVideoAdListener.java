// Stand-in for the AdMob rewarded video listener (com.google.android.gms.ads.reward.RewardedVideoAdListener).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();
}
