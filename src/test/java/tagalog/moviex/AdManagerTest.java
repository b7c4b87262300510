/*
 * Checks that, on a freshly created MainActivity with no ad available, requesting a rewarded video
 * and then showing an ad never runs the reward callback, even after all pending main-thread work
 * has run.
 */
package tagalog.moviex;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void rewardedVideoGrantsNothingWithoutAnAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        AtomicBoolean rewarded = new AtomicBoolean();
        AdManager.showRewardVideo(activity, () -> rewarded.set(true));
        AdManager.showAd(activity);
        // Drains the main looper, so a reward that was posted asynchronously would already be
        // recorded by the time of the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rewarded.get());
    }
}
