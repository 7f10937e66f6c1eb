package com.solvalor.plyr.mp3.black.widgets;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Holds the screen size, so that views built in code can be sized for this screen.
 */
public class roundsingletons {
    private static roundsingletons instance = null;
    // sizes are given for a reference screen 480 px wide
    private static final float REFERENCE_WIDTH = 480f;
    private int screenWidth = (int) REFERENCE_WIDTH;

    public static roundsingletons getInstance() {
        if (instance == null) {
            instance = new roundsingletons();
        }
        return instance;
    }

    public void InitGUIFrame(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // the shorter side, so that a size fits in portrait and landscape alike
        screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
    }

    public int Scale(int v) {
        return (int) (v * screenWidth / REFERENCE_WIDTH);
    }
}
