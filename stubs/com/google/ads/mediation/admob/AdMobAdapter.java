// Stand-in for Google Mobile Ads' AdMob mediation adapter: the app names only its class, as the
// key of the network extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
