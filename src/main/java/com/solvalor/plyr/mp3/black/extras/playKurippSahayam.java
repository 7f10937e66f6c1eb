/*
 * Reads playlist names from the media store and renames a playlist. renamePlaylist looks up the
 * current name, passes it to askPlaylistName to fill the dialog, and only a confirmed name that
 * isn't blank reaches the code that writes it back through the content resolver. After that write,
 * the optional listener is told so the caller can reload. Nothing is returned, because every step
 * runs from the dialog's button callbacks.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.solvalor.plyr.mp3.black.R;

/**
 * The media store's playlists: listing and renaming them.
 */
public class playKurippSahayam {

    /**
     * Called after the store has been changed, so that a screen showing playlists can query them
     * again.
     */
    public interface OnPlaylistEventListener {
        void onEvent();
    }

    /**
     * Receives the name already trimmed and never empty.
     */
    interface OnNameListener {
        void onName(String name);
    }

    /**
     * Column 0 the playlist id, column 1 its name; by name.
     */
    public static Cursor queryPlaylists(ContentResolver resolver) {
        return resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
    }

    /**
     * The playlist's name, or null when the store has no such playlist.
     */
    public static String getPlaylistName(Context context, long playlistId) {
        String name = null;
        // Appending the id to the playlists URI narrows the query to that single playlist row.
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId),
                new String[]{MediaStore.Audio.Playlists.NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) name = cursor.getString(0);
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return name;
    }

    public static void renamePlaylist(final Context context, final Long playlistId, final OnPlaylistEventListener listener) {
        askPlaylistName(context, R.string.rename, getPlaylistName(context, playlistId), name -> {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            // The id-appended URI with no selection makes the update touch only this playlist's
            // row.
            context.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId), values, null, null);
            // The listener may be null; the rename still happens.
            if (listener != null) listener.onEvent();
        });
    }

    /**
     * The diag_create_playlist dialog filled with name; OK with a name that isn't blank hands it on.
     */
    static void askPlaylistName(Context context, int title, String name, final OnNameListener listener) {
        final View view = LayoutInflater.from(context).inflate(R.layout.diag_create_playlist, null);
        final EditText edit = (EditText) view.findViewById(R.id.playlist_name);
        edit.setText(name);
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setTitle(title).setView(view).create();
        // Cancel closes the dialog without ever calling the listener.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // Trimming means a name made only of spaces counts as blank, so OK leaves the dialog
            // open and nothing is handed on.
            String newName = edit.getText().toString().trim();
            if (newName.length() > 0) {
                dialog.dismiss();
                listener.onName(newName);
            }
        });
        dialog.show();
    }
}
