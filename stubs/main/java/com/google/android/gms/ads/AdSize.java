/*
 * Stand-in for the ad SDK's banner size (com.google.android.gms.ads), which no package registry
 * here serves; see AdView.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
