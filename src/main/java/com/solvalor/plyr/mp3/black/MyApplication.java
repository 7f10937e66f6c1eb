/*
 * Keeps two process-wide theme colors in static fields that any screen can read or replace, and
 * sets up the shared image loader when the process starts. The colors live only in memory, so they
 * go back to the two parsed defaults whenever the process restarts.
 */
package com.solvalor.plyr.mp3.black;

import android.app.Application;
import android.graphics.Color;

import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {
	private static int primaryColor =Color.parseColor("#2e2e2e");
	private static int secColor=Color.parseColor("#979797");

	public static int getPrimaryColor() {
		return primaryColor;
	}

	public static int getSecColor() {
		return secColor;
	}

	public static void setPrimColor(int collor) {
		primaryColor=collor;
	}
	public static void setSecColor(int collor) {
		secColor=collor;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(abyutils.options)
				.threadPriority(Thread.NORM_PRIORITY - 1).build();
		// This has to run before any displayImage call, such as the cover loads in the album list.
		ImageLoader.getInstance().init(config);

	}

}
