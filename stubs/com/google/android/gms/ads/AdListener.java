// Stand-in for Google Mobile Ads (an ad service): the callbacks an ad would make.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
