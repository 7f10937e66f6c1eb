package com.solvalor.plyr.mp3.black;

/**
 * Holds permission name strings for this package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to control the playback of media being played in another application.
         */
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
