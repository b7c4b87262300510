// Stand-in for the Start.io ad SDK, which no registry here serves. It has no ads: nothing is
// ever loaded or shown, so no ad appears and no reward is granted.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void init(Context context, String appId, boolean returnAds) {
        // Nothing to set up: the stand-in serves no ads.
    }

    public static void setTestAdsEnabled(boolean enabled) {
        // Test ads are never served either.
    }
}
