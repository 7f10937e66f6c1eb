/*
 * Static helpers shared across the player: string keys, unit and layout calculations, a
 * RenderScript blur, read-storage permission checks that hand off to A_sammatham when access is
 * missing, directory and media-path lookups, tag editing through jaudiotagger, and app bar
 * control. The methods keep no state between calls. Those that touch views, files or RenderScript
 * catch exceptions, print them and fall back to null, false or no action. updateMusicMetadata is
 * the one multi-step path: it reads the file's tag, edits it and commits it, then calls
 * ArtworkUtils.deleteArtwork when the artwork changed and passes the file to
 * Sangethasahayam.scanMedia.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.thudakam.A_sammatham;
import com.solvalor.plyr.mp3.black.thudakam.MediaPlaybackService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.Artwork;

public class abyutils {

    public final static String TAG = "ABY";

    /**
     * Fixed strings shared by callers as keys; changing a value breaks any match against data
     * stored or sent under the old string.
     */
    public final static String openLib = "openLib";
    public final static String openPlaylist = "openPlaylist";
    public final static String openkey = "openkey";
    public final static String openSettings = "openSettings";
    public final static String COLORPICK = "key_primarycolor";
    public final static String albumsort = "key_albumsort";
    public final static String artistsort = "key_artistsort";
    public final static String songsort = "key_songsort";
    public final static String key_systemeq = "key_systemeq";
    public final static String timeout_enabled = "timeout_enabled";
    /**
     * Not final, unlike its neighbours, so any code can reassign it at runtime.
     */
    static public String sortdetails = "sortstorage";
    public final static String time_out = "time_out";
    public final static String shake = "key_shake";
    public final static String SHAKE_TOGGLE = "key_shake_toggle";
    public final static String SHAKE_THRESHOLD = "shake_force";
    public final static String Scroble = "key_scrobble";
    public final static String Broadcast = "key_broadcast";
    public final static String keyhab = "8005403251";


    // for universalimageloader
    public final static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(false).cacheOnDisk(false).considerExifParams(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
            .handler(new Handler()).build();
    public final static boolean pauseOnScroll = true;
    public final static boolean pauseOnFling = true;


    /**
     * Uses the system display metrics rather than a context's, and truncates: at density 2.75, 10
     * dp gives 27.5 and returns 27. dptopx below keeps the fraction and uses the context's
     * metrics.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads a boolean resource, so the answer comes from the resource qualifiers chosen for the
     * current configuration, not from a measured screen size.
     */
    public static boolean islandscape(Context context) {
        return context.getResources().getBoolean(R.bool.islandscape);
    }

    public static int randInt(int max) {
        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        if (max <= 0)
            return 0;
        Random rand = new Random();

        // Bounds of zero or less already returned 0 above, since nextInt rejects a non-positive
        // bound; here the result lies in [0, max), so max 3 yields 0, 1 or 2.
        int randomNum = rand.nextInt(max);

        return randomNum;
    }

    public static float dptopx(Context context, int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return px;
    }

    /**
     * Case-insensitive suffix test using the default locale: "Song.MP3" and "a.mp3" match,
     * "a.mp3.bak" does not; a null name throws.
     */
    public static Boolean isMp3(String name) {
        return name.toLowerCase(Locale.getDefault()).endsWith(".mp3");
    }

    public static int getColumnCount(Context context) {
        // Landscape tablets get 6 columns, other landscape screens 4, and every portrait screen 2
        // whatever the tablet flag says.
        int columncount = (islandscape(context)) ? (context.getResources().getBoolean(R.bool.isTablet)? 6 : 4) : 2;
        return columncount;
    }

    public static void setCollapsingToolbarEffect(Toolbar toolbar, boolean enable) {

        if (toolbar != null) {
            try {
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                // Passing true clears all scroll flags so the toolbar stays pinned; false makes it
                // scroll off with the content and come back on any downward scroll. Layout params
                // that are not AppBarLayout params make the cast throw, which is only printed.
                if (enable)
                    layoutParams.setScrollFlags(0);
                else

                    layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

                toolbar.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap and leaves the source bitmap unmodified. If that bitmap
     * cannot be created, null is returned. If a later RenderScript step fails, the new bitmap is
     * still returned, possibly without the blur, and the RenderScript context is still freed.
     */
    public static Bitmap blurRenderScript(Context context,Bitmap smallBitmap, int radius) {

        // Copies the pixels into a fresh ARGB_8888 bitmap so its allocation has the same four
        // 8-bit channel layout as the U8_4 blur below; if this copy fails, the original bitmap is
        // used as is.
        try {
            int[] pixels = new int[smallBitmap.getWidth() * smallBitmap.getHeight()];
            smallBitmap.getPixels(pixels, 0, smallBitmap.getWidth(), 0, 0, smallBitmap.getWidth(), smallBitmap.getHeight());
            Bitmap copy = Bitmap.createBitmap(smallBitmap.getWidth(), smallBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            copy.setPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
            smallBitmap = copy;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap bitmap = null;
        RenderScript renderScript = null;
        try {
            bitmap = Bitmap.createBitmap(
                    smallBitmap.getWidth(), smallBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            renderScript = RenderScript.create(context);

            Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap);
            Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

            // The intrinsic reads blurInput and writes blurOutput; copyTo then syncs that result
            // back into bitmap, which is what gets returned.
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blur.setInput(blurInput);
            blur.setRadius(radius); // radius must be 0 < r <= 25
            blur.forEach(blurOutput);

            blurOutput.copyTo(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        } finally {
            // Frees the RenderScript context on every path.
            if (renderScript != null) renderScript.destroy();
        }

        return bitmap;
    }


    /**
     * Reports only, without prompting: true when MediaPlaybackService.ismarshmallowLater is false,
     * otherwise whether READ_EXTERNAL_STORAGE is granted.
     */
    public static boolean isReadPermissionAvailMarshmallow(Context context) {
        int permissionCheck;
        if (MediaPlaybackService.ismarshmallowLater) {
            permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        } else return true;

    }

    /**
     * Unlike the check above, a missing grant starts A_sammatham with what_permission set to 2424
     * and finishes the calling activity, so callers should stop their own setup when this returns
     * false.
     */
    public static boolean checkPermissionMarshmallow(Activity context) {
        if (MediaPlaybackService.ismarshmallowLater) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, A_sammatham.class);

                Bundle bundle = new Bundle();
                bundle.putInt("what_permission", 2424);
                intent.putExtras(bundle);
                context.startActivity(intent);
                context.finish();
                return false;
            } else return true;
        } else return true;

    }

    /**
     * Context variant: adds FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity
     * context requires, and cannot finish the caller, so only the false result signals the
     * hand-off.
     */
    public static boolean checkPermissionMarshmallow(Context context) {
        if (MediaPlaybackService.ismarshmallowLater) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, A_sammatham.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("what_permission", 2424);
                intent.putExtras(bundle);
                context.startActivity(intent);

                return false;
            } else return true;
        } else return true;

    }

    /**
     * Returns the first existing path, trying the entries of the named environment variable (which
     * may be a colon-separated list) before the fallback paths, in order. With the variable set to
     * "/a:/b" where only /b exists, "/b" is returned; with nothing existing, or on an exception,
     * the result is null.
     */
    public static String getDirectory(String env, String... paths) {
        String item = null;
        try {
            item = System.getenv(env);
            if (!TextUtils.isEmpty(item)) {

                if (item.contains(":")) {
                    String[] sp_ = item.split(":");
                    for (String sp : sp_) {
                        File folder = new File(sp);
                        if (folder.exists()) {
                            return sp;
                        }
                    }
                } else {
                    File folder = new File(item);
                    if (folder.exists()) {
                        return item;
                    }
                }
            }
            if (paths != null && paths.length > 0) {
                for (String path : paths) {
                    File folder = new File(path);
                    if (folder.exists()) {
                        return path;
                    }

                }
            }
            // Reached only when no candidate exists; clears the variable's value so it is not
            // returned.
            item = null;
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the URI and returns the first
     * row's value; no cursor, no rows, a missing column or any error gives null. The finally block
     * closes the cursor on every path, including the early return.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(column_index);

                    return path;
                }
            }
            return null;
        } catch (Exception e) {
            System.out.println("getRealPathFromURI error");
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static boolean updateMusicMetadata(Activity context, MusicMetaData ds) {
        try {
            // A null record or an empty path returns false before the file is touched.
            if (ds == null || ds.SongPath == null || "".equals(ds.SongPath)) {
                return false;
            }

            AudioFile f = null;

            File mFile = new File(ds.SongPath);
            try {

                f = AudioFileIO.read(mFile);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Tag tag = null;
            if (f != null) {


                // Creates and attaches a default tag when the file has none, so the getTag call
                // that follows has one to return.
                f.getTagOrCreateAndSetDefault();
                 tag = f.getTag();

                TagOptionSingleton.getInstance().setAndroid(true);

            }


            // Two exclusive modes: with an artwork file only the picture is replaced and the text
            // fields are left alone; otherwise title, artist and album are written. If the file
            // could not be read, tag is null here and the resulting exception reaches the outer
            // catch, returning false.
            if (ds.Album_Art != null) {
                Artwork artwork = new AndroidArtwork();
                artwork.setFromFile(ds.Album_Art);

                try {
                    // Existing artwork fields are removed first so the new picture replaces them
                    // rather than joining them; a failure here is printed and setField still runs.
                    if (tag.getArtworkList() != null) {
                        tag.deleteArtworkField();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tag.setField(artwork);
            } else {
                //setting the modified values to the file
                tag.setField(FieldKey.TITLE, ds.New_Title);
                tag.setField(FieldKey.ARTIST, ds.New_Artist_Name);
                tag.setField(FieldKey.ALBUM, ds.New_Album_Name);

                // Only four-digit years are written: 2015 is stored, while 99 or 0 is skipped and
                // the old year kept. Track numbers of zero or less are likewise skipped.
                if (ds.year > 999 && ds.year < 10000)
                    tag.setField(FieldKey.YEAR, String.valueOf(ds.year));
                if (ds.track > 0)
                    tag.setField(FieldKey.TRACK, String.valueOf(ds.track));
            }

            // Writes the edited tag back to the file; the cleanup and scan below run only if this
            // succeeds, since a failure jumps to the catch.
            f.commit();


            // A negative SongID skips this call; a new picture with a valid id passes that id to
            // ArtworkUtils.deleteArtwork.
            if (ds.Album_Art != null && ds.SongID > -1) {
                ArtworkUtils.deleteArtwork(context, ds.SongID);
            }


            // Runs after the commit, so the scan sees the file with its new tag.
            Sangethasahayam.scanMedia(context,ds.SongPath);


            return true;


        } catch (Exception e) {
            e.printStackTrace();

        }


        return false;
    }

    /**
     * Does nothing unless both views exist and the app bar has an AppBarLayout.Behavior. Setting
     * the offset to 0 puts the bar at its fully expanded position; a one-pixel pre-scroll with a
     * null target and a throwaway consumed array is then fed to the behavior.
     */
    public static void expandAppbar(Activity context, int appbarid, int parentCoordinatid) {
        try {
            CoordinatorLayout mCoordinator = ((CoordinatorLayout) context.findViewById(parentCoordinatid));

            if (mCoordinator != null) {

                AppBarLayout appbar = ((AppBarLayout) context.findViewById(appbarid));
                if (appbar != null) {
                    CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();

                    AppBarLayout.Behavior behavior1 = (AppBarLayout.Behavior) params1.getBehavior();
                    if (behavior1 != null) {
                        behavior1.setTopAndBottomOffset(0);
                        behavior1.onNestedPreScroll(mCoordinator, appbar, null, 0, 1, new int[2]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
