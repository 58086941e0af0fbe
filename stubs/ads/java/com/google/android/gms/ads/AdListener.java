// Stand-in for the ad SDK, which is not served here and is not rebuilt: only the members the app
// calls, under the names it calls them. It shows no ads; it only tracks what was loaded and shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad was loaded. */
    public void onAdLoaded() {
    }

    /** A full-screen ad was closed. */
    public void onAdClosed() {
    }
}
