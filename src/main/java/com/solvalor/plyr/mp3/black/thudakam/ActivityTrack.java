/*
 * Shows one list through a SimpleCursorAdapter. loadSongs builds the cursor from one of three
 * sources: the recent-songs query, the service's queue turned into a MatrixCursor, or the playlist
 * members table. It also fills audioIds in the same row order, so the click handlers can index
 * audioIds by list position. Each removal made by a long press reloads the whole list. The old
 * cursor is closed whenever a new one replaces it, and the last one is closed on destroy.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.playKurippSahayam;

/**
 * The songs of one list, by the extra "playlist": a playlist's id, "rcntly_aded" (the recently
 * added songs) or "now_play_bottom" (the play queue). A tap plays the list from that row (in the
 * queue it moves to that song); a long press takes the song out of the playlist or the queue.
 */
public class ActivityTrack extends AppCompatActivity {

    /**
     * The queue cursor needs an _id column, which CursorAdapter requires, even though only title
     * and artist are displayed.
     */
    private static final String[] QUEUE_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
    /**
     * These two columns go into text1 and text2 of the two-line row layout.
     */
    private static final String[] SHOWN_COLUMNS = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
    private String playlist;
    private long[] audioIds;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_track);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(MyApplication.getPrimaryColor());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        playlist = getIntent().getStringExtra("playlist");
        if ("rcntly_aded".equals(playlist)) setTitle(R.string.recently_added);
        else if ("now_play_bottom".equals(playlist)) setTitle(R.string.nav_now_playing);
        else {
            // Any other value is parsed as a playlist id; a missing or non-numeric extra makes
            // parseLong throw.
            String name = playKurippSahayam.getPlaylistName(this, Long.parseLong(playlist));
            // When the store has no such playlist, the default title is kept.
            if (name != null) setTitle(name);
        }

        ListView list = (ListView) findViewById(R.id.list_track);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, SHOWN_COLUMNS,
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // In the queue, list positions match queue indexes, because the rows are built in
            // getQueue order.
            if ("now_play_bottom".equals(playlist)) {
                try {
                    Sangethasahayam.sService.setQueuePosition(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else Sangethasahayam.playAll(this, audioIds, position);
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning false gives recently added rows no long-press action.
            if ("rcntly_aded".equals(playlist)) return false;
            if ("now_play_bottom".equals(playlist)) {
                try {
                    // In queue mode, audioIds[position] is the audio id of the tapped song.
                    Sangethasahayam.sService.removeTrack(audioIds[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For a playlist, the row id comes from the member table's _id (the cursor's first
                // column), not the audio id, and that is what this delete matches.
                getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlist)),
                        MediaStore.Audio.Playlists.Members._ID + " = ?", new String[]{String.valueOf(id)});
            }
            // Reloading keeps the rows and audioIds in step after the removal.
            loadSongs();
            return true;
        });
        loadSongs();
    }

    /**
     * Fills the list; audioIds follows its rows. A playlist's rows carry the member's _id.
     */
    private void loadSongs() {
        Cursor cursor;
        if ("rcntly_aded".equals(playlist)) {
            cursor = Sangethasahayam.getRecentSongCursor(this);
            // audioIds is taken from the same cursor the list shows, so its positions line up with
            // the rows.
            audioIds = Sangethasahayam.getSongsIdsFromCursor(this, cursor);
        } else if ("now_play_bottom".equals(playlist)) {
            try {
                audioIds = Sangethasahayam.sService.getQueue();
            } catch (Exception e) {
                e.printStackTrace();
                // If the queue can't be read, the list shows empty rather than keeping stale ids.
                audioIds = new long[0];
            }
            MatrixCursor queue = new MatrixCursor(QUEUE_COLUMNS);
            for (long audioId : audioIds) {
                Cursor song = Sangethasahayam.getSongDetailsCurFrmId(this, audioId);
                if (song != null && song.moveToFirst())
                    queue.addRow(new Object[]{audioId, song.getString(song.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                            song.getString(song.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))});
                else queue.addRow(new Object[]{audioId, "", ""});
                // Each per-song cursor is closed here; only the MatrixCursor goes to the adapter.
                if (song != null) song.close();
            }
            cursor = queue;
        } else {
            cursor = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlist)),
                    new String[]{MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                    null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
            // The array is sized to the row count and filled from column 1, the audio id, in play
            // order; a null cursor gives an empty array.
            audioIds = new long[cursor == null ? 0 : cursor.getCount()];
            for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) audioIds[i] = cursor.getLong(1);
        }
        // swapCursor hands back the previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(cursor);
        if (old != null) old.close();
    }

    @Override
    protected void onDestroy() {
        // Detaches the last cursor from the adapter and closes it.
        Cursor cursor = adapter.swapCursor(null);
        if (cursor != null) cursor.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
