/*
 * Scales the red, green and blue channels of a packed color by a fraction and repacks them with
 * the original alpha.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.graphics.Color;

/**
 * Helpers to darken or lighten a color by a fraction of each channel
 */

public class colorUtils {

    private static int darkenChannel(int color, double percent) {

        // Subtracts the fraction and floors at 0, truncating: 200 at 0.25 becomes 150, and any
        // percent of 1 or more gives 0.
        return (int) Math.max((color - (color * percent)), 0);
    }

    private static int lightenChannel(int color, double percent) {
        // Adds the fraction and caps at 255: 200 at 0.5 would be 300 and becomes 255. A channel of
        // 0 stays 0 at any percent, so pure black cannot be lightened.
        return (int) Math.min(color + (color * percent), 255);
    }

    public static int darken(int color, double percent) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = darkenChannel(red, percent);
        green = darkenChannel(green, percent);
        blue = darkenChannel(blue, percent);

        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    public static int lighten(int color, double percent) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = lightenChannel(red, percent);
        green = lightenChannel(green, percent);
        blue = lightenChannel(blue, percent);

        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }


}
