// Stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob.AdMobAdapter), used only as the
// key of an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
