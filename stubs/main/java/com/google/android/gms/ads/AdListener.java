/*
 * Stand-in for the ad SDK's listener (com.google.android.gms.ads), which no package registry
 * here serves; see AdView.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
