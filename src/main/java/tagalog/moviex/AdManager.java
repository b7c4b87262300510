package tagalog.moviex;

import android.app.Activity;
import android.content.Context;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

public class AdManager {

    /**
     * A null context is ignored silently, so the SDK stays uninitialised.
     */
    public static void init(Context context) {
        if (context != null) {
            StartAppSDK.init(context, "YOUR_STARTAPP_APP_ID", false);
            StartAppSDK.setTestAdsEnabled(false);
        }
    }

    public static void showAd(Context context) {
        if (context != null) {
            StartAppAd startAppAd = new StartAppAd(context);
            startAppAd.showAd();
        }
    }

    public interface OnRewardGrantedListener {
        void onRewardGranted();
    }

    /**
     * Loads and shows a Start.io rewarded video ad.
     * The listener fires ONLY when the user has watched the full video.
     * No ad is displayed unless a real ad is available (AdMode.REWARDED_VIDEO).
     */
    public static void showRewardVideo(Activity activity, OnRewardGrantedListener listener) {
        // A finishing or null activity gets no load at all, so no ad can appear over a closing
        // screen.
        if (activity == null || activity.isFinishing()) return;

        StartAppAd rewardAd = new StartAppAd(activity);
        rewardAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {

            @Override
            public void onReceiveAd(Ad adInfo) {
                // Ad is ready — attach video completion listener, then show
                rewardAd.setVideoListener(new VideoListener() {
                    @Override
                    public void onVideoCompleted() {
                        // User watched the full video — grant the reward
                        if (listener != null) {
                            // The completion callback may arrive off the main thread, so the
                            // reward is posted to the UI thread.
                            activity.runOnUiThread(listener::onRewardGranted);
                        }
                    }
                });
                rewardAd.showAd();
            }

            @Override
            public void onFailedToReceiveAd(Ad adInfo) {
                // No ad available — do NOT grant reward
                // User is NOT shown any ad popup
            }
        });
    }
}
