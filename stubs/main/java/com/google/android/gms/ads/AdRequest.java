/*
 * Stand-in for the ad SDK's ad request (com.google.android.gms.ads), which no package registry
 * here serves; see AdView.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
