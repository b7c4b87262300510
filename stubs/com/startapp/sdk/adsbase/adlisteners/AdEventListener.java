// Stand-in for the Start.io ad SDK, which no registry here serves. It has no ads: nothing is
// ever loaded or shown, so no ad appears and no reward is granted.
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
