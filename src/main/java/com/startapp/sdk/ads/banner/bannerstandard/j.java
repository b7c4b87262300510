/*
 * Runnable that, when run, passes the CloseableLayout it was built with to
 * CloseableLayout.access$6300.
 */
package com.startapp.sdk.ads.banner.bannerstandard;

public final class j implements Runnable {
    public final CloseableLayout layout;

    public j(CloseableLayout closeableLayout) {
        this.layout = closeableLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CloseableLayout.access$6300(this.layout);
    }
}
