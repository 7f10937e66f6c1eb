/*
 * Drives each entry of a song row's menu on the Songs tab under Robolectric and checks what the
 * entry leaves on disk, in the media store and on screen. Each test opens a row's menu with the
 * inherited menu(row, entry) helper. It then reads the next started activity, builds that activity
 * itself from the captured intent, or answers the dialog the entry shows. Nothing relays results
 * between activities here, so when the app starts one for a result, the test runs it and hands its
 * result back with receiveResult. After clicks the test calls idle() so that queued main-looper
 * work has run before it asserts.
 */
package com.solvalor.plyr.mp3.black;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.cutter.Activity_trimmed;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.thudakam.A_edit_chithram;
import com.solvalor.plyr.mp3.black.thudakam.A_edt_song_vivaram;
import com.solvalor.plyr.mp3.black.thudakam.A_kalayal;
import com.solvalor.plyr.mp3.black.thudakam.A_openwith;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;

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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The song row menu of the Songs tab, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ActionsSongMenuTest extends ActionsBaseTest {

    /**
     * Every test starts on the Songs tab, where row 0 is the file music.get(0), titled Desert
     * Road, and row 2 is music.get(2).
     */
    @Before
    public void start() {
        startAtSongs();
    }

    /**
     * Takes the oldest intent the main activity started that has not been read yet, so each call
     * uses one up; it gives null when nothing is waiting.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deleteRemovesFileAndRowAndTheTabRefreshes() {
        File song = music.get(0);
        // Entry 6 deletes nothing on its own: it starts the confirm activity A_kalayal for a
        // result.
        menu(0, 6);
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Sangethasahayam.DELETE_REQUEST, confirm.requestCode);
        // The test builds the confirm screen from the captured intent, because nothing else would
        // run it.
        A_kalayal kalayal = Robolectric.buildActivity(A_kalayal.class, confirm.intent).setup().get();
        assertEquals(kalayal.getString(R.string.delete_song_desc, "Desert Road"),
                ((TextView) kalayal.findViewById(R.id.prompt)).getText().toString());
        // Only the confirm button deletes; idle lets its work finish before the file and store
        // checks.
        kalayal.findViewById(R.id.delete).performClick();
        idle();
        assertTrue(kalayal.isFinishing());
        assertFalse(song.exists());
        // An id of -1 is what the test expects once the song's media-store row is gone.
        assertEquals(-1, id(song));
        // The confirm activity's result code and intent go back to the main activity, and the
        // refresh is checked only after they arrive.
        shadowOf(activity).receiveResult(confirm.intent, shadowOf(kalayal).getResultCode(), shadowOf(kalayal).getResultIntent());
        idle();
        // Six rows less the deleted one leave 5.
        assertEquals(5, songs().getAdapter().getItemCount());
    }

    @Test
    public void addToANewAndThenToThatPlaylist() {
        // Entry 4 opens the playlist chooser, whose item 0 creates a new playlist.
        menu(0, 4);
        pick(dialog(), 0); // new playlist
        // Picking item 0 replaces the chooser with the naming dialog, which is now the latest
        // dialog.
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Road trip");
        name.findViewById(R.id.btn_ok).performClick();
        idle();
        // Row 2 gets the same chooser, where the new playlist now sits at item 1, right after the
        // create entry.
        menu(2, 4);
        assertEquals("Road trip", dialog().getListView().getAdapter().getItem(1));
        pick(dialog(), 1);
        // The playlist is looked up by name. assertArrayEquals checks order too, so its members
        // must be rows 0 and 2 in the order they were added.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{"Road trip"}, null)) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(new long[]{id(music.get(0)), id(music.get(2))},
                    Sangethasahayam.getSongListForPlaylist(activity, c.getLong(0)));
        }
    }

    @Test
    public void sendSharesTheFileThroughTheFileProvider() throws Exception {
        // Entry 5 shares the song.
        menu(0, 5);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent comes wrapped in a chooser, so it is read out of EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream uses the app's FileProvider authority rather than a file path; reading it
        // back through the resolver must give the file's exact bytes.
        assertEquals("com.solvalor.plyr.mp3.black.provider", stream.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(music.get(0).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void ringtoneWebSearchAndDetails() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied for this uid and package, entry 9 sets no ringtone and sends
        // the user to the write-settings screen instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(0, 9);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the same entry sets the song's media-store URI as the default
        // ringtone and toasts its title.
        menu(0, 9);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(music.get(0))),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(activity.getString(R.string.ringtone_set, "Desert Road"), ShadowToast.getTextOfLatestToast());

        // Entry 8 searches the web for the title and the artist, joined by a single space.
        menu(0, 8);
        Intent search = next();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Desert Road The Dune Riders", search.getStringExtra(SearchManager.QUERY));

        // Entry 10 shows a details dialog.
        menu(0, 10);
        String details = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // Each expected line is checked with contains, so their order and any other lines don't
        // matter; a failing check prints the whole message.
        for (String line : new String[]{"Album: Long Way Home", "Year: 2009", "Track: 1", "Length: 1:10", music.get(0).getPath()})
            assertTrue(details, details.contains(line));
    }

    @Test
    public void detailsOpenTheEditorsWhoseSavesChangeFileAndStore() throws Exception {
        File song = music.get(0);
        long id = id(song);
        menu(0, 10);
        // The details dialog's positive button starts the tag editor as a plain activity, not for
        // a result.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        A_edt_song_vivaram tags = Robolectric.buildActivity(A_edt_song_vivaram.class, next()).setup().get();
        ((EditText) tags.findViewById(R.id.edt_title)).setText("Dust Road");
        ((EditText) tags.findViewById(R.id.edt_year)).setText("2011");
        // Saving through the menu item must change both the file's tags and the song's store row;
        // the test reads back both.
        shadowOf(tags).clickMenuItem(R.id.action_save);
        idle();
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Dust Road", tag.getFirst(FieldKey.TITLE));
        assertEquals("2011", tag.getFirst(FieldKey.YEAR));
        long albumId;
        try (Cursor c = activity.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.ALBUM_ID}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Dust Road", c.getString(0));
            assertEquals(2011, c.getInt(1));
            // The album id is kept for the album-art lookup at the end of the test.
            albumId = c.getLong(2);
        }

        menu(0, 10);
        // The neutral button starts the art editor for a result with ALBUMART_CHANGE.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult art = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.ALBUMART_CHANGE, art.requestCode);
        A_edit_chithram artEditor = Robolectric.buildActivity(A_edit_chithram.class, art.intent).setup().get();
        artEditor.findViewById(R.id.btn_editart).performClick();
        // The editor's button starts a gallery pick; the test keeps its intent so it can answer it
        // with a chosen image.
        ShadowActivity.IntentForResult gallery = shadowOf(artEditor).getNextStartedActivityForResult();
        // the gallery hands back an image of the media store: a 1x1 PNG
        File png = new File(Environment.getExternalStorageDirectory(), "cover.png");
        Files.write(png.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, png.getPath());
        // Inserting the image into the store gives a content URI the store knows, which is handed
        // back as the picked data.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(artEditor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The new artwork must land both in the file's tag and in the store's album art for the
        // song's album id.
        assertNotNull(AudioFileIO.read(song).getTag().getFirstArtwork());
        assertNotNull(activity.getContentResolver().openFileDescriptor(Uri.parse("content://media/external/audio/albumart/" + albumId), "r"));
    }

    @Test
    public void cutMakesAFileThatTheTrimmedListPlaysSendsSetsRenamesAndDeletes() {
        // Entry 7 opens the cut dialog, where start and end are given as minutes:seconds.
        menu(0, 7);
        AlertDialog cut = dialog();
        ((EditText) cut.findViewById(R.id.edt_cut_start)).setText("0:10");
        ((EditText) cut.findViewById(R.id.edt_cut_end)).setText("0:20");
        press(cut, DialogInterface.BUTTON_POSITIVE);
        // Cutting Desert Road from 0:10 to 0:20 is expected to produce desert_road_10-20.mp3 under
        // Mp3Cutter, named from the lowered title and the start and end seconds.
        File made = new File(Environment.getExternalStorageDirectory(), "Mp3Cutter/desert_road_10-20.mp3");
        assertTrue(made.isFile());
        // The new file must already have a media-store row.
        assertTrue(id(made) > 0);
        // The cut then starts the trimmed list, which the test builds from that intent; idle lets
        // the list load.
        Activity_trimmed trimmed = Robolectric.buildActivity(Activity_trimmed.class, next()).setup().get();
        idle();
        ListView list = trimmed.findViewById(R.id.Listview_artist);
        // Row 0 shows the cut file by its file name.
        assertEquals(made.getName(), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        row(list, 0); // play
        Intent play = shadowOf(trimmed).getNextStartedActivity();
        assertEquals(A_openwith.class.getName(), play.getComponent().getClassName());
        assertEquals("com.solvalor.plyr.mp3.black.provider", play.getData().getAuthority());
        row(list, 1); // send
        // The send intent is again unwrapped from a chooser before its stream is checked.
        Uri stream = ((Intent) shadowOf(trimmed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solvalor.plyr.mp3.black.provider", stream.getAuthority());
        row(list, 2); // ringtone
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The ringtone URI must end with the cut file's store id.
        assertEquals(String.valueOf(id(made)), RingtoneManager.getActualDefaultRingtoneUri(trimmed, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
        assertEquals(trimmed.getString(R.string.ringtone_set, made.getName()), ShadowToast.getTextOfLatestToast());
        // The cut file's store row carries the app's name as its artist.
        try (Cursor c = Sangethasahayam.getSongDetailsCurFrmId(trimmed, id(made))) {
            assertTrue(c.moveToFirst());
            assertEquals(trimmed.getString(R.string.app_name), c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
        }
        row(list, 3); // rename
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("intro");
        rename.findViewById(R.id.btn_ok).performClick();
        idle();
        // The rename keeps the folder and adds .mp3 to the typed name.
        File renamed = new File(made.getParentFile(), "intro.mp3");
        assertTrue(renamed.isFile() && !made.exists());
        // the store holds the new path and not the old one
        assertTrue(id(renamed) > 0);
        assertEquals(-1, id(made));
        // The list now shows the new name at row 0.
        assertEquals(renamed.getName(), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // a name that is taken is refused, and the toast says so
        row(list, 3);
        rename = dialog();
        ((EditText) rename.findViewById(R.id.playlist_name)).setText("intro");
        rename.findViewById(R.id.btn_ok).performClick();
        idle();
        // The refused rename leaves the existing file in place.
        assertEquals(trimmed.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertTrue(renamed.isFile());
        row(list, 4); // delete
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting removes the file and empties the list.
        assertFalse(renamed.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Taps the trimmed list's row and picks the entry of its dialog. */
    private static void row(ListView list, int entry) {
        // Row 0 is always tapped because the cut file is the only row; the position and id passed
        // are both 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // idle lets the row's dialog show before it is picked from.
        idle();
        pick(dialog(), entry);
    }
}
