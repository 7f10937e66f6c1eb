package com.solvalor.plyr.mp3.black.extras;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvalor.plyr.mp3.black.R;

/**

 Helper class to make Ads
 */
public class parasyamSahayam {


    /**
     * Evaluated once when the class loads; devices at API level 10 or lower never get a banner.
     */
    private final static boolean sdkSupported = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1);


    /**
     * The context must be an Activity, because the container is looked up through it. Any failure
     * is only logged. Returns the new banner for the caller to keep in place of the given one,
     * or null when none was added.
     */
    public static AdView loadad(final Context context, final AdView adView) {
        try {
            if (sdkSupported) {

                final AdView newAdView = new AdView(context);
                newAdView.setAdSize(AdSize.SMART_BANNER);
                final Activity activity = ((Activity) context);
                String ad_id = "ca-app-pub-0000000000000000/0000000000";
                switch (ad_id.hashCode()) {
                    case -1935790318:
                        newAdView.setAdUnitId(ad_id);
                        LinearLayout adcontainer = (LinearLayout) activity.findViewById(R.id.linearlayout_ad);
                        // Layouts without the ad container get no banner, silently.
                        if (adcontainer == null) {
                            return null;
                        }
                        // Clearing the container first keeps repeated calls from stacking banners;
                        // the banner it replaces is destroyed.
                        if (adView != null) {
                            adView.destroy();
                        }
                        adcontainer.removeAllViews();
                        adcontainer.addView(newAdView);
                        AdRequest adRequest = new AdRequest.Builder().addTestDevice("").build();
                        newAdView.loadAd(adRequest);
                        // The banner stays hidden until onAdLoaded, so an empty banner takes no
                        // space.
                        newAdView.setVisibility(View.GONE);
                        newAdView.setAdListener(new AdListener() {

                            @Override
                            public void onAdLoaded() {

                                if (newAdView != null) {
                                    newAdView.setVisibility(View.VISIBLE);


                                }


                            }
                        });
                        return newAdView;

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



}
