package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Album art as the media store keeps it (content://media/external/audio/albumart/<album id>).
 */
public class ArtworkUtils {

    private static final String ALBUMART = "content://media/external/audio/albumart/";

    /**
     * Drops the image loader's cached copies of the album's art, so its new art is loaded.
     */
    public static void deleteArtwork(Context context, long albumId) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            MemoryCacheUtils.removeFromCache(ALBUMART + albumId, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(ALBUMART + albumId, imageLoader.getDiskCache());
        }
    }

    /**
     * Whether the media store has art for the album.
     */
    public static boolean isArtAvail(Context context, long albumId) {
        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.parse(ALBUMART + albumId), "r");
            if (fd == null) return false;
            fd.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
