/*
 * Tests the playlists drawer page and ActivityTrack against a media store seeded with two
 * playlists written straight through the content resolver. The first test drives one playlist
 * row's action dialog through edit, play, send, rename and delete, checking the started intents,
 * the playback service's queue and the rows shown after each change. The second opens
 * ActivityTrack for a playlist id, the now-playing queue and the recently added list, and checks
 * playing from a tapped row and removing rows by long press. Lists are laid out at a fixed size
 * before reading so their row views exist.
 */
package com.solvalor.plyr.mp3.black;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.thudakam.ActivityTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The playlists page and ActivityTrack. */
@RunWith(RobolectricTestRunner.class)
public class ActionsPlaylistsTest extends ActionsBaseTest {
    /**
     * Store id of "Road trip", used as the intent extra and to read its members back.
     */
    private long roadTrip;

    /** The store holds "Road trip" (Morning Light, Desert Road) and "Evening" (Harbour Song). */
    @Before
    public void start() {
        startAtSongs();
        // Indices into music follow the sample files in name order; this order puts Morning Light
        // at play order 0 and Desert Road at 1.
        roadTrip = playlist("Road trip", music.get(2), music.get(0));
        playlist("Evening", music.get(1));
    }

    /**
     * Inserts a playlist row, takes its new id from the last segment of the returned uri, then
     * adds one member row per song with play orders 0, 1 and so on.
     */
    private long playlist(String name, File... songs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < songs.length; i++) {
            values = new ContentValues();
            // Members refer to songs by media-store id, so each file must already have a row in
            // the store.
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id(songs[i]));
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            activity.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
        return id;
    }

    private ArrayList<String> names(RecyclerView list) {
        // A RecyclerView creates its row views only on layout; without it getChildCount would be
        // 0.
        layout(list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        return names;
    }

    /** Taps the page's row and picks the entry of its dialog. */
    private void entry(RecyclerView list, int row, int entry) {
        layout(list);
        // Tapping a playlist row opens an AlertDialog list of actions, and entry is the index into
        // that list.
        list.getChildAt(row).performClick();
        idle();
        pick(dialog(), entry);
    }

    @Test
    public void playlistsPageEditsPlaysSendsRenamesAndDeletes() throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        ((RecyclerView) activity.findViewById(R.id.drawer_list)).getChildAt(3).performClick();
        idle();
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.container_body).getView().findViewById(R.id.rv);
        // "Recently added" comes first, then the stored playlists by name.
        assertEquals("[Recently added, Evening, Road trip]", names(list).toString());

        entry(list, 2, 0); // edit
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTrack.class.getName(), edit.getComponent().getClassName());
        // The playlist id is passed to ActivityTrack as a string extra.
        assertEquals(String.valueOf(roadTrip), edit.getStringExtra("playlist"));
        entry(list, 2, 1); // play
        // Play replaces the queue with the playlist's songs in play order.
        assertArrayEquals(new long[]{id(music.get(2)), id(music.get(0))}, Sangethasahayam.sService.getQueue());
        entry(list, 2, 4); // send
        // Send starts a chooser; the ACTION_SEND_MULTIPLE intent is read from its EXTRA_INTENT,
        // with one stream per song.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        entry(list, 2, 5); // rename
        AlertDialog rename = dialog();
        EditText name = rename.findViewById(R.id.playlist_name);
        assertEquals("Road trip", name.getText().toString());
        name.setText("Long drive");
        // The OK button sits in the dialog's custom view, not among its standard buttons.
        rename.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals("[Recently added, Evening, Long drive]", names(list).toString());
        // After the rename, names sort as Evening then Long drive, so row 1 is Evening.
        entry(list, 1, 6); // delete
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Recently added, Long drive]", names(list).toString());
        // Only Long drive is left in the store.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * The activity's title is kept in the list's tag so callers can check it holding only the
     * list.
     */
    private ListView track(String playlist) {
        ActivityTrack track = Robolectric.buildActivity(ActivityTrack.class, new Intent(activity, ActivityTrack.class)
                .setAction(Intent.ACTION_EDIT).putExtra("playlist", playlist)).setup().get();
        ListView rows = track.findViewById(R.id.list_track);
        rows.setTag(track.getTitle());
        return rows;
    }

    private static String title(ListView rows, int row) {
        // getView builds the row directly, so no layout is needed to read its title.
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(android.R.id.text1)).getText().toString();
    }

    private static void longPress(ListView rows, int row) {
        // Calls the listener directly; it needs no row view.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, rows.getItemIdAtPosition(row));
    }

    @Test
    public void trackListPlaysFromTheTappedRowAndRemovesSongs() throws Exception {
        ListView rows = track(String.valueOf(roadTrip));
        assertEquals("Road trip", rows.getTag().toString());
        assertEquals("Morning Light", title(rows, 0));
        assertEquals("Desert Road", title(rows, 1));
        // Tapping Desert Road queues the whole playlist in play order and starts at that song,
        // position 1.
        rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
        assertArrayEquals(new long[]{id(music.get(2)), id(music.get(0))}, Sangethasahayam.sService.getQueue());
        assertEquals(1, Sangethasahayam.sService.getQueuePosition());
        // The long press removes Morning Light from the list and from the playlist in the store.
        longPress(rows, 0);
        assertEquals(1, rows.getCount());
        assertArrayEquals(new long[]{id(music.get(0))}, Sangethasahayam.getSongListForPlaylist(activity, roadTrip));

        // "now_play_bottom" lists the queue, which still holds both songs, since the removal
        // changed only the playlist.
        ListView queue = track("now_play_bottom");
        assertEquals(activity.getString(R.string.nav_now_playing), queue.getTag().toString());
        assertEquals("Desert Road", title(queue, 1));
        queue.performItemClick(null, 0, 0);
        assertEquals(0, Sangethasahayam.sService.getQueuePosition());
        // Long press here removes the song from the queue, leaving only Morning Light.
        longPress(queue, 1);
        assertArrayEquals(new long[]{id(music.get(2))}, Sangethasahayam.sService.getQueue());

        ListView recent = track("rcntly_aded");
        assertEquals(activity.getString(R.string.recently_added), recent.getTag().toString());
        // The recently added list shows all six songs of the store.
        assertEquals(6, recent.getCount());
        // Long press returns false here and removes nothing.
        assertFalse(recent.getOnItemLongClickListener().onItemLongClick(recent, null, 0, 0));
    }
}
