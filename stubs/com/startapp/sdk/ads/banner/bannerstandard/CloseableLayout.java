// Stand-in for the Start.io ad SDK, which no registry here serves. It has no ads: nothing is
// ever loaded or shown, so no ad appears and no reward is granted.
package com.startapp.sdk.ads.banner.bannerstandard;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A banner's frame; the runnable j closes it through access$6300. */
public class CloseableLayout extends FrameLayout {

    public CloseableLayout(Context context) {
        super(context);
    }

    public static void access$6300(CloseableLayout layout) {
        layout.setVisibility(View.GONE);
    }
}
