package com.solvalor.plyr.mp3.black.extras;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;

import com.cyrimex.fileaccesstone.FileSammathamUtil;
import com.solvalor.plyr.mp3.black.IMediaPlaybackService;

import java.io.File;
import java.util.List;

/**
 * Static helpers of the player: binding the playback service and driving it, media-store
 * queries, and the actions of the song and list menus.
 */
public class Sangethasahayam {

    public static final int DELETE_REQUEST = 0; // TODO(library)

    public interface Defs {
    }

    public interface actionmodeCompleted {
        void oncomplete();
    }

    // ---------------------------------------------------------------- playback

    public static IMediaPlaybackService sService = null;

    public static class ServiceToken {
    }

    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void unbindFromService(ServiceToken token) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void playAll(Context context, long[] list, int position) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void playAll(Context context, Cursor cursor, int position) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void addToCurrentPlaylist(Context context, long[] list, int mode) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void pause() {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void openCurrent() {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void updateNowPlaying(Activity activity) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    public static void setSpinnerState(Activity activity) {
        throw new UnsupportedOperationException("TODO(playback)");
    }

    // ---------------------------------------------------------------- queries

    public static Cursor getCursorArtiAlbuGend(Context context, int type) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static Cursor getSongCursorForArtiAlbu(Context context, String name, int type) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static Cursor getSongCursorForGenreId(Context context, long genreId) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getSongsIdsFromGenreId(Context context, long genreId) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getSongsIdsFromAlbum_name(Context context, String album) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getSongsIdsFromArtist_name(Context context, String artist) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getSongsIdsFromAlbumArtistNames(Context context, String[] names, int type) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getSongsIdsFromCursor(Context context, Cursor cursor) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getSongsIdsFromCursorAtPostions(Context context, Cursor cursor, List<Integer> positions) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static Cursor getAllSongCursor(Context context) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static long[] getAllSongs(Context context) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static Cursor getRecentSongCursor(Context context) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static Cursor getAllminiSongCursor(Context context) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static void setAlbumSortOrder(Context context, String column) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static void setArtistSortOrder(Context context, String column) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static void setSongSortOrder(Context context, String column) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static Cursor getSongDetailsCurFrmId(Context context, long id) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static String getExactPath(Context context, String path) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static void actionmodePressed(Context context, long[] ids, int menuItemId, actionmodeCompleted completed) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    public static void handleSearchClick(String query, Activity activity) {
        throw new UnsupportedOperationException("TODO(library)");
    }

    // ---------------------------------------------------------------- actions

    public static void deleteSongsByIds(Activity activity, long[] ids) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void deleteTracks(Context context, long[] ids) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static boolean kalayukaApi21(Context context, FileSammathamUtil fileUtil, long[] ids) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void addToPlaylist(Activity activity, long[] ids) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void sendSongbyId(Context context, long[] ids) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void setRingtone(Context context, long id, String title) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void songThirayukaIntentil(Context context, long id) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void getSongDetailsFrmId(Context context, long id) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void scanMedia(Context context, String path) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void scanMedia(Context context, File file) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void cutSong(Context context, long id) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static long[] getSongListForPlaylist(Context context, Long playlistId) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void playPlaylist(Context context, Long playlistId) {
        throw new UnsupportedOperationException("TODO(actions)");
    }

    public static void ayakkukaPlaylist(Context context, Long playlistId) {
        throw new UnsupportedOperationException("TODO(actions)");
    }
}
