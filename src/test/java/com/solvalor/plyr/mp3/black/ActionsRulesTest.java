/*
 * Tests rules behind the song actions, starting each test on the Songs tab: how the delete screen
 * A_kalayal handles rows whose file is gone or cannot be removed, where songs added to a playlist
 * land in its play order, which cut spans are refused and which bytes a valid cut writes, and
 * which year and track values a tag update keeps. Where a test needs a file the sample set lacks,
 * a media-store row is inserted straight through the content resolver. Outcomes are read from the
 * store, toasts, started intents, shared preferences and the written files.
 */
package com.solvalor.plyr.mp3.black;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.cyrimex.fileaccesstone.FragmentSDcardPermission;
import com.solvalor.plyr.mp3.black.extras.MusicMetaData;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.thudakam.A_kalayal;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules under the song actions: delete codes and the SD card branch, playlist order, cut spans and frames, tag rules. */
@RunWith(RobolectricTestRunner.class)
public class ActionsRulesTest extends ActionsBaseTest {

    @Before
    public void start() {
        startAtSongs();
    }

    /**
     * Inserts a row holding only the file's path, whether or not the file exists, and returns the
     * new row id.
     */
    private long insert(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        return Long.parseLong(activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * A_kalayal gets the ids in "items"; the delete button is pressed and the looper idled so the
     * delete finishes before return.
     */
    private A_kalayal deleteConfirmed(long... ids) {
        A_kalayal kalayal = Robolectric.buildActivity(A_kalayal.class,
                new Intent(activity, A_kalayal.class).putExtra("description", "").putExtra("items", ids)).setup().get();
        kalayal.findViewById(R.id.delete).performClick();
        idle();
        return kalayal;
    }

    @Test
    public void deleteCodesAndTheSdCardBranch() {
        // the helper A_kalayal keeps between deletes outlives a test; a device starts with none
        ReflectionHelpers.setStaticField(A_kalayal.class, "fileUtil", null);
        // gone.mp3 is never created, so only its store row exists.
        File gone = new File(music.get(0).getParentFile(), "gone.mp3");
        long goneId = insert(gone);
        // no file left ("does not exist"): its row goes, the delete is done
        assertTrue(deleteConfirmed(goneId).isFinishing());
        assertEquals(-1, id(gone));

        // a file that can't be deleted directly (stands for one on an SD card): a folder that isn't empty
        File stuck = new File(music.get(0).getParentFile(), "stuck.mp3");
        // A folder at the song's path that holds an entry makes a plain file delete fail.
        assertTrue(new File(stuck, "inside").mkdirs());
        // Two ids, the stuck one first: the asserts below show that the second, deletable song and
        // its row also remain.
        A_kalayal kalayal = deleteConfirmed(insert(stuck), id(music.get(1)));
        FragmentSDcardPermission ask = (FragmentSDcardPermission) kalayal.getFragmentManager().findFragmentByTag("sdcard");
        assertNotNull(ask);
        assertFalse(kalayal.isFinishing());
        // The button stays enabled so the delete can be tried again once access is granted.
        assertTrue(kalayal.findViewById(R.id.delete).isEnabled());
        assertTrue(id(stuck) > 0 && music.get(1).exists() && id(music.get(1)) > 0);
        ask.getView().findViewById(R.id.txt_select).performClick();
        idle();
        // Tapping select in the fragment starts ACTION_OPEN_DOCUMENT_TREE for a result with the
        // fragment's request code.
        ShadowActivity.IntentForResult tree = shadowOf(kalayal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.getAction());
        assertEquals(FragmentSDcardPermission.FILE_ACCESS_REQUEST_CODE, tree.requestCode);
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // The picked tree uri is stored under "permission" in the "permission" preferences.
        shadowOf(kalayal).receiveResult(tree.intent, Activity.RESULT_OK, new Intent().setData(card));
        assertEquals(card.toString(), kalayal.getSharedPreferences("permission", Context.MODE_PRIVATE).getString("permission", null));

        // the process was killed while the picker was open: the recreated screen still keeps the pick
        ReflectionHelpers.setStaticField(A_kalayal.class, "fileUtil", null);
        // A new pick received by the recreated screen, with the helper cleared again, must replace
        // the earlier stored uri.
        Uri other = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-0001%3A");
        A_kalayal recreated = Robolectric.buildActivity(A_kalayal.class, kalayal.getIntent()).setup().get();
        shadowOf(recreated).receiveResult(tree.intent, Activity.RESULT_OK, new Intent().setData(other));
        assertEquals(other.toString(), kalayal.getSharedPreferences("permission", Context.MODE_PRIVATE).getString("permission", null));
    }

    @Test
    public void playlistSongsGoAfterTheLastPlayOrder() {
        // Media-store ids of the first six sample songs.
        long[] s = new long[6];
        for (int i = 0; i < 6; i++) s[i] = id(music.get(i));
        // Opens a dialog of playlists; entry 0 creates a new one and asks for its name.
        Sangethasahayam.addToPlaylist(activity, new long[]{s[3], s[1]});
        pick(dialog(), 0);
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Mix");
        name.findViewById(R.id.btn_ok).performClick();
        long mix;
        // The store holds no other playlist here, so the first row is Mix.
        try (Cursor c = playlists()) {
            assertTrue(c.moveToFirst());
            mix = c.getLong(0);
        }
        // Songs keep the order they were passed in: s3, then s1.
        assertArrayEquals(new long[]{s[3], s[1]}, Sangethasahayam.getSongListForPlaylist(activity, mix));
        // a removed song leaves a gap in the play order; songs added later still come last
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", mix);
        activity.getContentResolver().delete(members, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(s[3])});
        Sangethasahayam.addToPlaylist(activity, new long[]{s[5], s[0]});
        // Entry 1 is the existing Mix, right after the entry for a new playlist.
        pick(dialog(), 1);
        StringBuilder order = new StringBuilder();
        try (Cursor c = activity.getContentResolver().query(members, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (c.moveToNext()) order.append(c.getLong(0) == s[1] ? "s1@" : c.getLong(0) == s[5] ? "s5@" : "s0@").append(c.getInt(1)).append(' ');
        }
        // s3 had play order 0 and s1 has 1; new songs go after the highest order, 2 and 3, not
        // after the member count, which would have given 1 and 2.
        assertEquals("s1@1 s5@2 s0@3 ", order.toString());
    }

    private Cursor playlists() {
        return activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, null, null, null);
    }

    private void cut(String start, String end) {
        // Menu entry 7 of row 0 is cut; row 0 is Desert Road, whose file is compared below.
        menu(0, 7);
        AlertDialog cut = dialog();
        ((EditText) cut.findViewById(R.id.edt_cut_start)).setText(start);
        ((EditText) cut.findViewById(R.id.edt_cut_end)).setText(end);
        press(cut, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void cutChecksTheSpanAndWritesWholeFrames() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Mp3Cutter");
        // Refused spans: end before start, zero length, end past the song's end, and an empty
        // start.
        String[][] bad = {{"0:20", "0:10"}, {"0:10", "0:10"}, {"1:00", "1:30"}, {"", "0:10"}}; // the song lasts 1:10
        for (int i = 0; i < bad.length; i++) {
            cut(bad[i][0], bad[i][1]);
            // Each refused span adds exactly one "failed" toast.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
            // The output folder may not exist yet; either way it must hold no file.
            assertFalse(folder.exists() && folder.list().length > 0);
        }
        cut("0:10", "0:20");
        // desert_road.mp3: a 436-byte ID3 tag, then MPEG 2.5 layer III frames of 72 bytes and 72 ms
        // (8 kHz, 8 kbit/s). The frames starting within [10 s, 20 s) are the 139 from 10.008 s on.
        byte[] song = Files.readAllBytes(music.get(0).toPath());
        // Skips the tag and the 139 frames starting before 10 s (frame 139 starts at 139 * 72 ms =
        // 10.008 s), so from = 436 + 10008 = 10444; frames 139 to 277 start before 20 s, 139
        // frames in all.
        int from = 436 + 139 * 72;
        assertArrayEquals(Arrays.copyOfRange(song, from, from + 139 * 72),
                Files.readAllBytes(new File(folder, "desert_road_10-20.mp3").toPath()));

        // only MP3s are cut
        long ogg = insert(new File(music.get(0).getParentFile(), "voice.ogg"));
        // The row's path ends in .ogg, so the cut is refused.
        Sangethasahayam.cutSong(activity, ogg);
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        // Four refused spans and this refusal make five, so the valid cut showed no toast.
        assertEquals(5, ShadowToast.shownToastCount());
    }

    private static String[] tags(File song) throws Exception {
        Tag tag = AudioFileIO.read(song).getTag();
        // Title, year and track are read back as text from the file's tag.
        return new String[]{tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK)};
    }

    @Test
    public void tagsTakeFourDigitYearsAndPositiveTracksOnly() throws Exception {
        File song = music.get(0); // 2009, track 1
        // Track 0 and year 999 are both ignored, so the file keeps 2009 and its track as written,
        // "01".
        assertTrue(abyutils.updateMusicMetadata(activity, new MusicMetaData("A", "B", "One", null, song.getPath(), -1, 0, 999)));
        assertArrayEquals(new String[]{"One", "2009", "01"}, tags(song));
        // A five-digit year is ignored while track 7 is written.
        assertTrue(abyutils.updateMusicMetadata(activity, new MusicMetaData("A", "B", "Two", null, song.getPath(), -1, 7, 10000)));
        assertArrayEquals(new String[]{"Two", "2009", "7"}, tags(song));
        // A negative track keeps 7, and a four-digit year 1000 is written.
        assertTrue(abyutils.updateMusicMetadata(activity, new MusicMetaData("A", "B", "Three", null, song.getPath(), -1, -1, 1000)));
        assertArrayEquals(new String[]{"Three", "1000", "7"}, tags(song));
        // An empty path makes the update report failure.
        assertFalse(abyutils.updateMusicMetadata(activity, new MusicMetaData("A", "B", "Four", null, "", -1, 1, 2000)));
    }
}
