// Stand-in for the Start.io ad SDK, which no registry here serves. It has no ads: nothing is
// ever loaded or shown, so no ad appears and no reward is granted.
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class StartAppAd extends Ad {

    public enum AdMode { AUTOMATIC, FULLPAGE, VIDEO, REWARDED_VIDEO }

    private VideoListener videoListener;

    public StartAppAd(Context context) {
    }

    /** Every load fails: there is no ad to receive. */
    public void loadAd(AdMode mode, AdEventListener listener) {
        if (listener != null) listener.onFailedToReceiveAd(this);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /** Nothing was loaded, so nothing is shown. */
    public boolean showAd() {
        return false;
    }
}
