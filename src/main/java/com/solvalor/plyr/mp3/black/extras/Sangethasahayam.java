/*
 * Holds the app's shared static binding to the playback service and the helpers that use it.
 * bindToService starts and binds MediaPlaybackService, and ServiceBinder stores the remote
 * interface in sService; each playback helper returns when it is null and otherwise calls it,
 * logging RemoteException. The query helpers read music rows from the media store, in sort orders
 * kept in preferences, and reduce cursors to arrays of audio ids, which the menu actions take as
 * input. The cutter reads an MP3 into memory, walks its frame headers from after the ID3 tag and
 * writes the frames of the chosen span to a new file.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrimex.fileaccesstone.FileSammathamUtil;
import com.cyrimex.fileaccesstone.FragmentSDcardPermission;
import com.solvalor.plyr.mp3.black.IMediaPlaybackService;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.cutter.Activity_trimmed;
import com.solvalor.plyr.mp3.black.thudakam.A_edit_chithram;
import com.solvalor.plyr.mp3.black.thudakam.A_edt_song_vivaram;
import com.solvalor.plyr.mp3.black.thudakam.A_kalayal;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;
import com.solvalor.plyr.mp3.black.thudakam.MediaPlaybackService;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the player: binding the playback service and driving it, media-store
 * queries, and the actions of the song and list menus.
 */
public class Sangethasahayam {

    /**
     * deleteSongsByIds starts A_kalayal for a result with this code, so the answer comes back to
     * the calling activity under it.
     */
    public static final int DELETE_REQUEST = 5353;

    public interface Defs {
    }

    public interface actionmodeCompleted {
        void oncomplete();
    }

    // ---------------------------------------------------------------- playback

    public static IMediaPlaybackService sService = null;

    /**
     * Keyed by the ContextWrapper objects made in bindToService. They compare by identity, so only
     * the wrapper held in a token finds its entry.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<>();

    /**
     * One caller's binding; unbindFromService takes it back.
     */
    public static class ServiceToken {
        /**
         * The wrapper that did the binding; unbindFromService unbinds through this same object and
         * uses it as the map key.
         */
        final ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Sets sService for the static calls, then passes the connection on to the caller.
     */
    private static class ServiceBinder implements ServiceConnection {
        final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before the caller's callback runs, so the callback can already use the static
            // helpers.
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) mCallback.onServiceConnected(className, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The caller's callback still sees the old sService; it is cleared afterwards.
            if (mCallback != null) mCallback.onServiceDisconnected(className);
            sService = null;
        }
    }

    /**
     * Starts the service, so that playback outlives the activities, and binds it. Null when it
     * can't be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        // Each call makes a new wrapper, so two binds from one context give two entries and two
        // tokens, each to be unbound.
        ContextWrapper cw = new ContextWrapper(context);
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        // A failed bind stores nothing and returns null, and unbindFromService accepts null.
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, Context.BIND_AUTO_CREATE)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) return;
        ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
        if (sb == null) return;
        token.mWrappedContext.unbindService(sb);
        // sService is cleared only when the last binding goes. With two bound activities,
        // unbinding the first keeps sService and unbinding the second clears it.
        if (sConnectionMap.isEmpty()) sService = null;
    }

    /**
     * Replaces the queue with the list and plays it from position (kept inside the list).
     */
    public static void playAll(Context context, long[] list, int position) {
        // Does nothing until onServiceConnected has set sService, and also for a null or empty
        // list.
        if (list == null || list.length == 0 || sService == null) return;
        try {
            // open replaces the queue and sets the position before play starts it.
            sService.open(list, position);
            sService.play();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void playAll(Context context, Cursor cursor, int position) {
        // The cursor is moved but left open for the caller. A cursor with no rows gives null ids,
        // which the other overload ignores.
        playAll(context, getSongsIdsFromCursor(context, cursor), position);
    }

    /**
     * mode MediaPlaybackService.NEXT puts the songs right after the current one, 3 at the end of
     * the queue.
     */
    public static void addToCurrentPlaylist(Context context, long[] list, int mode) {
        // A null list or a missing service is a no-op, while an empty array is still passed on to
        // the service.
        if (list == null || sService == null) return;
        try {
            sService.enqueue(list, mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        if (sService == null) return;
        try {
            sService.pause();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void openCurrent() {
        if (sService == null) return;
        try {
            sService.openCurrent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current song's title and artist in the activity's now-playing bar, and hides the
     * bar while nothing is loaded.
     */
    public static void updateNowPlaying(Activity activity) {
        View nowPlayingView = activity.findViewById(R.id.nowplaying);
        if (nowPlayingView == null) return;
        try {
            // A null path means nothing is loaded. That case, a missing service or a
            // RemoteException all fall through to hide the bar.
            if (sService != null && sService.getPath() != null) {
                ((TextView) nowPlayingView.findViewById(R.id.nowplaying_title)).setText(sService.getTrackName());
                ((TextView) nowPlayingView.findViewById(R.id.nowplaying_artist)).setText(sService.getArtistName());
                nowPlayingView.setVisibility(View.VISIBLE);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        nowPlayingView.setVisibility(View.GONE);
    }

    /**
     * Turns the window's progress indicator on while the media scanner runs. It shows only in a
     * window that requested FEATURE_INDETERMINATE_PROGRESS; elsewhere the call changes nothing.
     */
    public static void setSpinnerState(Activity activity) {
        boolean scanning = false;
        try {
            Cursor c = activity.getContentResolver().query(MediaStore.getMediaScannerUri(),
                    new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
            if (c != null) {
                // Only a count of exactly one counts as scanning. A null cursor or an exception
                // leaves scanning false, which hides the indicator.
                scanning = c.getCount() == 1;
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.setProgressBarIndeterminateVisibility(scanning);
    }

    // ---------------------------------------------------------------- queries

    /**
     * The library lists show music only, as the media store flags it.
     */
    private static final String MUSIC_ONLY = MediaStore.Audio.Media.IS_MUSIC + " != 0";
    /**
     * The columns of every song cursor here. adapter_details_recyclerview reads TITLE, ARTIST and
     * ALBUM_ID from it by name, and getSongsIdsFromCursor reads _id.
     */
    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};

    /**
     * The column kept under key in the abyutils.sortdetails preferences, or def when none is kept.
     */
    private static String getSortOrder(Context context, String key, String def) {
        // The stored string is passed unchanged as the query's sortOrder, so it must be a valid
        // ORDER BY for that table.
        return context.getSharedPreferences(abyutils.sortdetails, Context.MODE_PRIVATE).getString(key, def);
    }

    private static void setSortOrder(Context context, String key, String column) {
        // apply() writes to disk in the background, but the next getSortOrder in this process
        // already sees the new value.
        context.getSharedPreferences(abyutils.sortdetails, Context.MODE_PRIVATE).edit().putString(key, column).apply();
    }

    private static String getSongSortOrder(Context context) {
        return getSortOrder(context, abyutils.songsort, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    private static Cursor querySongs(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // An extra selection is ANDed onto MUSIC_ONLY, so ARTIST = ? becomes IS_MUSIC != 0 AND
        // ARTIST = ?, and rows not flagged as music never appear.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS,
                selection == null ? MUSIC_ONLY : MUSIC_ONLY + " AND " + selection, selectionArgs, sortOrder);
    }

    /**
     * The _id of every row; the cursor is closed. Null when there is none.
     */
    private static long[] idsAndClose(Cursor cursor) {
        // getSongsIdsFromCursor ignores its context, so null is passed.
        long[] ids = getSongsIdsFromCursor(null, cursor);
        if (cursor != null) cursor.close();
        return ids;
    }

    private static long[] toArray(List<Long> list) {
        // An empty list gives null rather than an empty array, the same as getSongsIdsFromCursor,
        // so callers test for null.
        if (list.isEmpty()) return null;
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i);
        return ids;
    }

    /**
     * 100 artists, 101 albums, 102 genres; artists and albums in the kept sort order.
     */
    public static Cursor getCursorArtiAlbuGend(Context context, int type) {
        // Genres always use the store's default order, since no kept sort applies to them. Any
        // type but 100, 101 or 102 gives null.
        switch (type) {
            case 100:
                return context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                        null, null, getSortOrder(context, abyutils.artistsort, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER));
            case 101:
                return context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                        null, null, getSortOrder(context, abyutils.albumsort, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER));
            case 102:
                return context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                        null, null, MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
        }
        return null;
    }

    /**
     * 100 the songs of an artist, 101 of an album.
     */
    public static Cursor getSongCursorForArtiAlbu(Context context, String name, int type) {
        // Any type other than 100 is treated as an album.
        String column = type == 100 ? MediaStore.Audio.Media.ARTIST : MediaStore.Audio.Media.ALBUM;
        return querySongs(context, column + " = ?", new String[]{name}, getSongSortOrder(context));
    }

    /**
     * The genre's members give the audio ids; the songs themselves come from the media table so
     * that _id is the audio id as in every other song cursor.
     */
    public static Cursor getSongCursorForGenreId(Context context, long genreId) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        Cursor members = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
        if (members != null) {
            while (members.moveToNext()) {
                // One placeholder per member: three members give "?,?,?" with three arguments, so
                // ids are bound as arguments rather than spliced into the SQL.
                in.append(args.isEmpty() ? "?" : ",?");
                args.add(members.getString(0));
            }
            members.close();
        }
        // MUSIC_ONLY still applies here, so members not flagged as music are left out.
        return querySongs(context, MediaStore.Audio.Media._ID + " IN (" + in + ")", args.toArray(new String[args.size()]), getSongSortOrder(context));
    }

    public static long[] getSongsIdsFromGenreId(Context context, long genreId) {
        return idsAndClose(getSongCursorForGenreId(context, genreId));
    }

    public static long[] getSongsIdsFromAlbum_name(Context context, String album) {
        return idsAndClose(getSongCursorForArtiAlbu(context, album, 101));
    }

    public static long[] getSongsIdsFromArtist_name(Context context, String artist) {
        return idsAndClose(getSongCursorForArtiAlbu(context, artist, 100));
    }

    /**
     * The songs of each name in turn (type 100 artists, 101 albums).
     */
    public static long[] getSongsIdsFromAlbumArtistNames(Context context, String[] names, int type) {
        // Ids are collected name by name in array order. A song matched by two names appears
        // twice, and a null or empty names array gives null.
        ArrayList<Long> list = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                long[] ids = idsAndClose(getSongCursorForArtiAlbu(context, name, type));
                if (ids != null) for (long id : ids) list.add(id);
            }
        }
        return toArray(list);
    }

    public static long[] getSongsIdsFromCursor(Context context, Cursor cursor) {
        // moveToFirst both positions the cursor and tests for rows, so an empty cursor gives null.
        // The cursor is left past its last row and stays open.
        if (cursor == null || !cursor.moveToFirst()) return null;
        int column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        // Sized from getCount before the loop, and each row fills one slot.
        long[] ids = new long[cursor.getCount()];
        int i = 0;
        do {
            ids[i++] = cursor.getLong(column);
        } while (cursor.moveToNext());
        return ids;
    }

    /**
     * The ids at the given positions, in the order of the list; positions outside the cursor are
     * skipped.
     */
    public static long[] getSongsIdsFromCursorAtPostions(Context context, Cursor cursor, List<Integer> positions) {
        if (cursor == null || positions == null) return null;
        int column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        ArrayList<Long> list = new ArrayList<>();
        for (int position : positions) {
            // moveToPosition fails for negative or past-the-end positions, so those are skipped.
            // Positions [2, 9] on a 5-row cursor give one id.
            if (cursor.moveToPosition(position)) list.add(cursor.getLong(column));
        }
        return toArray(list);
    }

    public static Cursor getAllSongCursor(Context context) {
        return querySongs(context, null, null, getSongSortOrder(context));
    }

    public static long[] getAllSongs(Context context) {
        return idsAndClose(getAllSongCursor(context));
    }

    public static Cursor getRecentSongCursor(Context context) {
        // Newest first by DATE_ADDED, ignoring the kept song sort.
        return querySongs(context, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    /**
     * Songs shorter than a minute.
     */
    public static Cursor getAllminiSongCursor(Context context) {
        // DURATION is in milliseconds, so 60000 is one minute; it is bound as a string argument.
        return querySongs(context, MediaStore.Audio.Media.DURATION + " < ?", new String[]{"60000"}, getSongSortOrder(context));
    }

    public static void setAlbumSortOrder(Context context, String column) {
        setSortOrder(context, abyutils.albumsort, column);
    }

    public static void setArtistSortOrder(Context context, String column) {
        setSortOrder(context, abyutils.artistsort, column);
    }

    public static void setSongSortOrder(Context context, String column) {
        setSortOrder(context, abyutils.songsort, column);
    }

    public static Cursor getSongDetailsCurFrmId(Context context, long id) {
        // Adds TRACK and YEAR to the usual song columns for the details dialog. Matching on _id
        // yields at most one row.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR},
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * A path that exists is returned as it is. A path kept under another name of the primary
     * storage ("/sdcard/...") is moved onto the storage root this device gives, when the file is
     * there.
     */
    public static String getExactPath(Context context, String path) {
        // A null path is returned as null.
        if (path == null || new File(path).exists()) return path;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With root /storage/emulated/0 and path /sdcard/Music/a.mp3, the /sdcard alias matches
        // and /storage/emulated/0/Music/a.mp3 is returned if it exists. The trailing slash keeps
        // /sdcard2/... from matching /sdcard.
        for (String alias : new String[]{"/storage/emulated/0", "/sdcard", "/mnt/sdcard", "/storage/sdcard0"}) {
            if (path.startsWith(alias + "/") && new File(root + path.substring(alias.length())).exists())
                return root + path.substring(alias.length());
        }
        return path;
    }

    /**
     * The action-mode menus of the fragments (action_*) and of MainActivity (acti_action_*).
     */
    public static void actionmodePressed(Context context, long[] ids, int menuItemId, actionmodeCompleted completed) {
        // Null or empty ids skip the action, but completed is still called, so the caller can
        // always finish its action mode.
        if (ids != null && ids.length > 0) {
            switch (menuItemId) {
                case R.id.action_playselecd:
                case R.id.acti_action_playselecd:
                    playAll(context, ids, 0);
                    break;
                case R.id.action_playnextc:
                case R.id.acti_action_playnextc:
                    addToCurrentPlaylist(context, ids, MediaPlaybackService.NEXT);
                    break;
                case R.id.action_delete:
                case R.id.acti_action_delete:
                    // Delete and add-to-playlist cast the context to Activity, so these two menu
                    // items need an Activity context.
                    deleteSongsByIds((Activity) context, ids);
                    break;
                case R.id.action_shareslctd:
                case R.id.acti_action_shareslctd:
                    sendSongbyId(context, ids);
                    break;
                case R.id.action_addtoqueue:
                case R.id.acti_action_addtoqueue:
                    addToCurrentPlaylist(context, ids, 3);
                    break;
                case R.id.action_addtoplaylist:
                case R.id.acti_action_addtoplaylist:
                    addToPlaylist((Activity) context, ids);
                    break;
            }
        }
        if (completed != null) completed.oncomplete();
    }

    /**
     * query is the suggestion's intent data: the song's id (or a uri ending in it). Shows the
     * song's action dialog; its items follow the cases of SongActionListener.
     */
    public static void handleSearchClick(String query, Activity activity) {
        long songId;
        try {
            // Accepts a bare number or any URI ending in one, so ".../audio/media/42" gives 42. A
            // null query or a non-numeric end is caught here and just returns.
            songId = Long.parseLong(Uri.parse(query.trim()).getLastPathSegment());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String title = getSongDetail(activity, songId, MediaStore.Audio.Media.TITLE);
        // A song that is no longer in the media store shows no dialog.
        if (title == null) return;
        // This order is the index order SongActionListener.onClick switches on: play is 0, through
        // details at 8.
        String[] items = {activity.getString(R.string.play), activity.getString(R.string.playnext),
                activity.getString(R.string.addtoqueue), activity.getString(R.string.addtoplaylist),
                activity.getString(R.string.send), activity.getString(R.string.delete),
                activity.getString(R.string.cut), activity.getString(R.string.setasringtone),
                activity.getString(R.string.details)};
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setItems(items, new SongActionListener(activity, songId, title))
                .setNegativeButton(android.R.string.cancel, new DismissListener())
                .show();
    }

    /**
     * Runs the action picked from one song's item menu. Each action gets a one-element array holding
     * songId.
     */
    private static final class SongActionListener implements DialogInterface.OnClickListener {
        final Context context;
        final long songId;
        final String name;

        SongActionListener(Context context, long songId, String name) {
            this.context = context;
            this.songId = songId;
            this.name = name;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The indexes must match the order of the menu items. Cases 3 to 6 and unknown indexes
            // return without dismissing the dialog here.
            switch (which) {
                case 0:
                    // Posting makes playback run after this click returns. new Handler() needs a
                    // Looper on the calling thread.
                    new Handler().post(new Runnable() {
                        @Override
                        public final void run() {
                            // Uses the listener's own fields, so it still works after the dialog
                            // has gone.
                            playAll(context, new long[]{songId}, 0);
                        }
                    });
                    break;
                case 1:
                    addToCurrentPlaylist(this.context, new long[]{songId}, MediaPlaybackService.NEXT);
                    break;
                case 2:
                    addToCurrentPlaylist(this.context, new long[]{songId}, 3);
                    break;
                case 3:
                    // Cases 3 and 5 require the context to be an Activity.
                    addToPlaylist((Activity) this.context, new long[]{songId});
                    return;
                case 4:
                    sendSongbyId(this.context, new long[]{songId});
                    return;
                case 5:
                    deleteSongsByIds((Activity) this.context, new long[]{songId});
                    return;
                case 6:
                    cutSong(this.context, songId);
                    return;
                case 7:
                    // name is the title that handleSearchClick looked up, used in the confirmation
                    // toast.
                    setRingtone(this.context, songId, name);
                    break;
                case 8:
                    getSongDetailsFrmId(this.context, songId);
                    break;
                default:
                    return;
            }
            dialog.dismiss();
        }
    }

    /**
     * Closes the dialog whichever button was pressed.
     */
    private static final class DismissListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    // ---------------------------------------------------------------- actions

    private static final String FILE_PROVIDER = "com.solvalor.plyr.mp3.black.provider";
    /**
     * Indexed by the header's 4-bit bitrate field, in kbit/s, for MPEG 1; mp3Frame rejects indexes
     * 0 and 15 before looking one up.
     */
    private static final int[] MP3_BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * The same lookup for MPEG 2 and 2.5.
     */
    private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG 1 rates by the 2-bit field; mp3Frame halves them for MPEG 2 and quarters them for MPEG
     * 2.5.
     */
    private static final int[] MP3_SAMPLE_RATES = {44100, 48000, 32000};

    /**
     * The column of the song's media-store row, or null when the store has no such song.
     */
    private static String getSongDetail(Context context, long id, String column) {
        String value = null;
        Cursor cursor = getSongDetailsCurFrmId(context, id);
        if (cursor != null) {
            // Only the first row is read, and getString also returns numeric columns as text.
            if (cursor.moveToFirst()) value = cursor.getString(cursor.getColumnIndexOrThrow(column));
            cursor.close();
        }
        return value;
    }

    private static String makeTime(long millis) {
        // 125000 ms gives "2:05". Minutes don't roll over into hours, so 3725000 gives "62:05".
        return String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
    }

    /**
     * "m:ss" or seconds in milliseconds; -1 when the text is no time.
     */
    private static long parseTime(String text) {
        // Each colon part multiplies the total so far by 60: "1:30" gives 90000, "45" gives 45000
        // and "1:2:3" gives 3723000. Empty text fails to parse and gives -1, and "-5" parses to
        // -5000, which cutSong rejects.
        long seconds = 0;
        try {
            for (String part : text.trim().split(":"))
                seconds = seconds * 60 + Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        return seconds * 1000;
    }

    public static void deleteSongsByIds(Activity activity, long[] ids) {
        if (ids == null || ids.length == 0) return;
        // A single song is described by its title, which is null if the song has gone; more than
        // one song is described by count, such as 3.
        String desc = ids.length == 1
                ? String.format(activity.getString(R.string.delete_song_desc), getSongDetail(activity, ids[0], MediaStore.Audio.Media.TITLE))
                : String.format(activity.getString(R.string.delete_songs_desc), ids.length);
        Intent intent = new Intent(activity, A_kalayal.class);
        intent.putExtra("description", desc);
        intent.putExtra("items", ids);
        // Nothing is deleted here: A_kalayal gets the ids under "items", and its result comes back
        // to the activity under DELETE_REQUEST.
        activity.startActivityForResult(intent, DELETE_REQUEST);
    }

    /**
     * Takes the song out of the play queue and the media store.
     */
    private static void removeSong(Context context, long id) {
        try {
            // The service drops the track from the queue before the row is deleted. A
            // RemoteException is only logged, and the row is still removed.
            if (sService != null) sService.removeTrack(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        context.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
    }

    public static void deleteTracks(Context context, long[] ids) {
        for (long id : ids) {
            // The path has to be read before removeSong deletes the row that holds it.
            String path = getSongDetail(context, id, MediaStore.Audio.Media.DATA);
            removeSong(context, id);
            if (path != null) new File(path).delete();
        }
    }

    /**
     * A file that can't be deleted directly goes through fileUtil. When fileUtil has no SD card
     * tree for it, the tree is asked for (FragmentSDcardPermission; A_kalayal keeps the choice) and
     * false returned: the rest waits for the next try. True when every song went.
     */
    public static boolean kalayukaApi21(Context context, FileSammathamUtil fileUtil, long[] ids) {
        boolean allGone = true;
        for (long id : ids) {
            String path = getSongDetail(context, id, MediaStore.Audio.Media.DATA);
            // The direct delete is tried first, and fileUtil only when it fails. A song with no
            // path in the store goes straight to removeSong.
            if (path != null && !new File(path).delete()) {
                int code;
                try {
                    code = fileUtil.fileKalayuka(path);
                } catch (FileNotFoundException e) {
                    // A missing file is handled like code 3, the case below that marks this song
                    // as not gone and moves on.
                    code = 3;
                }
                if (code == FileSammathamUtil.CODE_DELETE_FILE_PERMISSON_NULL_OBJECT) {
                    final Activity activity = (Activity) context;
                    // runOnUiThread lets this method be called from a background thread while the
                    // dialog fragment is shown on the main thread.
                    activity.runOnUiThread(() -> new FragmentSDcardPermission().show(activity.getFragmentManager(), "sdcard"));
                    // Returns at once, so this song's row stays and later songs are not tried
                    // until the next call.
                    return false;
                }
                if (code == 3) {
                    allGone = false;
                    continue;
                }
            }
            // Reached when the direct delete worked, when fileUtil returned a code other than the
            // two handled above, or when the path was null.
            removeSong(context, id);
        }
        return allGone;
    }

    public static void addToPlaylist(final Activity activity, final long[] ids) {
        if (ids == null || ids.length == 0) return;
        // Offset by one from names, because names[0] is the new-playlist entry; which - 1 maps a
        // pick back to its id.
        final ArrayList<Long> playlistIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        names.add(activity.getString(R.string.new_playlist));
        Cursor cursor = playKurippSahayam.queryPlaylists(activity.getContentResolver());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 of queryPlaylists' cursor is read as the playlist id and column 1 as
                // its name.
                playlistIds.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle(R.string.addtoplaylist)
                .setItems(names.toArray(new String[names.size()]), (dialog, which) -> {
                    if (which > 0) addToPlaylist(activity, ids, playlistIds.get(which - 1));
                    else playKurippSahayam.askPlaylistName(activity, R.string.new_playlist, null, name -> {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, name);
                        Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) addToPlaylist(activity, ids, ContentUris.parseId(uri));
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The songs go to the end of the playlist, in their order.
     */
    private static void addToPlaylist(Context context, long[] ids, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        // Highest PLAY_ORDER first, so the first row holds the last place: orders 0 to 4 give base
        // 5. An empty playlist starts at 0.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) base = cursor.getInt(0) + 1;
            cursor.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // One bulk insert: 3 ids with base 5 get play orders 5, 6 and 7.
        context.getContentResolver().bulkInsert(uri, values);
        Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
    }

    public static void sendSongbyId(Context context, long[] ids) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                String path = getSongDetail(context, id, MediaStore.Audio.Media.DATA);
                // Songs whose file or row is gone are left out instead of failing the whole share.
                if (path != null && new File(path).exists())
                    uris.add(FileProvider.getUriForFile(context, FILE_PROVIDER, new File(path)));
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(context, R.string.filenotfound, Toast.LENGTH_SHORT).show();
            return;
        }
        // One file is sent with ACTION_SEND and a single stream, several with ACTION_SEND_MULTIPLE
        // and the list. The grant flag added next lets the receiving app read the FileProvider
        // uris.
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send)));
    }

    /**
     * Without the right to change system settings (API 23+) the user is sent to grant it first.
     */
    public static void setRingtone(Context context, long id, String title) {
        // The version check guards canWrite, which exists only from API 23. The method returns
        // without setting anything, so the user has to choose the action again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName())));
            return;
        }
        // The ringtone is set to the content uri of the song's media-store row, not to its file
        // path.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        Toast.makeText(context, String.format(context.getString(R.string.ringtone_set), title), Toast.LENGTH_SHORT).show();
    }

    public static void songThirayukaIntentil(Context context, long id) {
        Cursor cursor = getSongDetailsCurFrmId(context, id);
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            // Title and artist are joined with a space; a null column becomes the text "null" in
            // the query.
            intent.putExtra(SearchManager.QUERY, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
                    + " " + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
            }
        }
        cursor.close();
    }

    /**
     * The song's tags, length, size and path, with the ways to the tag and the album art editors.
     */
    public static void getSongDetailsFrmId(final Context context, final long id) {
        Cursor cursor = getSongDetailsCurFrmId(context, id);
        if (cursor == null) return;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // The argument order must match the song_details format: title, artist, album, year,
        // track, time, size and path.
        String message = String.format(context.getString(R.string.song_details),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)),
                makeTime(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))),
                Formatter.formatFileSize(context, new File(path).length()), path);
        cursor.close();
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(R.string.details)
                .setMessage(message)
                .setPositiveButton(R.string.editag, (dialog, which) ->
                        context.startActivity(new Intent(context, A_edt_song_vivaram.class).putExtra("items", new long[]{id})))
                .setNeutralButton(R.string.albumart, (dialog, which) -> {
                    Intent intent = new Intent(context, A_edit_chithram.class).putExtra("items", new long[]{id});
                    // Only an activity can receive the result under MainActivity.ALBUMART_CHANGE;
                    // any other context just starts the editor.
                    if (context instanceof Activity)
                        ((Activity) context).startActivityForResult(intent, MainActivity.ALBUMART_CHANGE);
                    else context.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void scanMedia(Context context, String path) {
        // Asks the scanner to add or refresh this one path, with no MIME type and no completion
        // callback.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void scanMedia(Context context, File file) {
        scanMedia(context, file.getAbsolutePath());
    }

    /**
     * Asks for a start and an end time and cuts that span of the MP3 into the Mp3Cutter folder,
     * which Activity_trimmed then lists. A span that ends before it starts or after the song ends
     * makes no file.
     */
    public static void cutSong(final Context context, long id) {
        Cursor cursor = getSongDetailsCurFrmId(context, id);
        if (cursor == null) return;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        final long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        cursor.close();
        // The cut only goes ahead for files that abyutils.isMp3 accepts, because cutMp3 only
        // understands MPEG layer III frames.
        if (path == null || !abyutils.isMp3(path)) {
            Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.diag_cut, null);
        final EditText startEdit = (EditText) view.findViewById(R.id.edt_cut_start);
        final EditText endEdit = (EditText) view.findViewById(R.id.edt_cut_end);
        // The defaults cover the whole song, such as 0:00 to 3:25 for 205000 ms.
        startEdit.setText(makeTime(0));
        endEdit.setText(makeTime(duration));
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.cut, (dialog, which) -> {
                    long start = parseTime(startEdit.getText().toString());
                    long end = parseTime(endEdit.getText().toString());
                    // Bad spans are rejected before the file is read. With a duration of 205000,
                    // "1:00" to "0:30" fails end <= start and an end of "3:30" exceeds the
                    // duration, while an end equal to the duration is allowed.
                    File cut = start < 0 || end <= start || end > duration ? null : cutMp3(path, start, end);
                    if (cut == null) {
                        Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The media-store row as Activity_trimmed makes it for a renamed file.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, cut.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, FilenameUtils.getBaseName(cut.getName()));
                    values.put(MediaStore.MediaColumns.SIZE, cut.length());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                    values.put(MediaStore.Audio.Media.ARTIST, "RingtoneMaker");
                    context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(cut.getAbsolutePath()), values);
                    context.startActivity(new Intent(context, Activity_trimmed.class));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * {length in bytes, samples, sample rate} of the MPEG audio layer III frame whose header is at
     * pos, or null when none starts there.
     */
    private static int[] mp3Frame(byte[] data, int pos) {
        // Needs four header bytes within the array and the 11-bit frame sync: all of byte 0 and
        // the top three bits of byte 1 set.
        if (pos + 4 > data.length || (data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0) return null;
        int version = (data[pos + 1] >> 3) & 3; // 3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5
        int layer = (data[pos + 1] >> 1) & 3; // 1 layer III
        int bitrate = (data[pos + 2] >> 4) & 15;
        int rate = (data[pos + 2] >> 2) & 3;
        // Rejects the reserved version, any layer but III, the free and bad bitrate indexes 0 and
        // 15, and the reserved sample-rate index.
        if (version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rate == 3) return null;
        // Index 0 gives 44100 for MPEG 1, 22050 for MPEG 2 and 11025 for MPEG 2.5.
        int sampleRate = MP3_SAMPLE_RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int samples = version == 3 ? 1152 : 576;
        // Bytes are samples/8 × kbit/s × 1000 / sample rate, plus one when the padding bit is set.
        // MPEG 1 at 128 kbit/s and 44100 Hz gives 144 × 128 × 1000 / 44100 = 417, or 418 when
        // padded.
        int length = samples / 8 * (version == 3 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrate] * 1000 / sampleRate
                + ((data[pos + 2] >> 1) & 1);
        return new int[]{length, samples, sampleRate};
    }

    /**
     * Writes the whole frames of the MP3 at path that start within [start, end) ms into a new file
     * in <external storage>/Mp3Cutter. The ID3 tag and a first frame that only holds a
     * Xing/Info/VBRI header (it describes the whole song) are left out. Null when no frame starts
     * in the span or on an error.
     */
    private static File cutMp3(String path, long start, long end) {
        try {
            RandomAccessFile in = new RandomAccessFile(path, "r");
            // The whole file is read into one array, so memory use is the file size.
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            in.close();
            int pos = 0, from = -1, to = -1;
            if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
                pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            double time = 0;
            boolean first = true;
            // The walk stops once the running time reaches end, so the rest of the file is never
            // scanned.
            while (pos < data.length && time < end) {
                int[] frame = mp3Frame(data, pos);
                // A position with no valid header, or a frame running past the end of the file, is
                // skipped one byte at a time until a sync is found again.
                if (frame == null || pos + frame[0] > data.length) {
                    pos++;
                    continue;
                }
                // Only the first valid frame is tested, looking for the tag name in up to 40 bytes
                // after its header. ISO-8859-1 maps each byte to one char, so the match is byte
                // for byte.
                boolean vbrHeader = first && new String(data, pos + 4, Math.min(frame[0] - 4, 40), Charset.forName("ISO-8859-1"))
                        .matches("(?s).*(Xing|Info|VBRI).*");
                if (!vbrHeader) {
                    // The start test uses the time before this frame is added. With 26.12 ms
                    // frames and a start of 1000, the first frame kept starts at about 1018.8 ms.
                    if (time >= start) {
                        if (from < 0) from = pos;
                        to = pos + frame[0];
                    }
                    // Each frame lasts samples / sample rate, so 1152 / 44100 is about 26.12 ms.
                    time += frame[1] * 1000.0 / frame[2];
                }
                // first is cleared after the first valid frame whether or not it held a VBR
                // header, so no later frame is tested.
                first = false;
                pos += frame[0];
            }
            if (from < 0) return null;
            File dir = new File(Environment.getExternalStorageDirectory(), "Mp3Cutter");
            dir.mkdirs();
            // The name is the source's base name plus the span in whole seconds, so song.mp3 cut
            // from 30000 to 90000 ms gives song_30-90.mp3. A later cut of the same span overwrites
            // that file.
            File cut = new File(dir, FilenameUtils.getBaseName(path) + "_" + start / 1000 + "-" + end / 1000 + ".mp3");
            FileOutputStream out = new FileOutputStream(cut);
            out.write(data, from, to - from);
            out.close();
            return cut;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The audio ids of the playlist's members in play order.
     */
    public static long[] getSongListForPlaylist(Context context, Long playlistId) {
        // Returns an empty array, never null, when the query gives no cursor.
        long[] list = new long[0];
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor != null) {
            list = new long[cursor.getCount()];
            // Rows come sorted by PLAY_ORDER, so the array follows the playlist's order.
            for (int i = 0; cursor.moveToNext(); i++) list[i] = cursor.getLong(0);
            cursor.close();
        }
        return list;
    }

    public static void playPlaylist(Context context, Long playlistId) {
        long[] list = getSongListForPlaylist(context, playlistId);
        if (list.length > 0) playAll(context, list, 0);
    }

    public static void ayakkukaPlaylist(Context context, Long playlistId) {
        // Shares each member whose file still exists; an empty playlist gets the file-not-found
        // toast.
        sendSongbyId(context, getSongListForPlaylist(context, playlistId));
    }
}
