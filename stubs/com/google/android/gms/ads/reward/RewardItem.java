// Stand-in for the AdMob reward of a watched video (com.google.android.gms.ads.reward.RewardItem).
package com.google.android.gms.ads.reward;

public class RewardItem {
}
