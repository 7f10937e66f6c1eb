/*
 * Exercises playback end to end with Robolectric: tapping songs, popup queue actions, the
 * service's queue rules, the now-playing screen and opening a file from another app. Before each
 * test, Host.prepare fills the media store, AsyncTasks are made to run inline, and MainActivity is
 * set up with the looper advanced one second. Tests then act through the UI or through
 * Sangethasahayam and check state on Sangethasahayam.sService. idle(Duration) moves the paused
 * main looper's clock forward, which is how timed behaviour such as reaching the end of a song or
 * a held button is made to happen.
 */
package com.solvalor.plyr.mp3.black;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.adapter.CursorRecyclerViewAdapter;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.thudakam.A_openwith;
import com.solvalor.plyr.mp3.black.thudakam.F_library;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;
import com.solvalor.plyr.mp3.black.thudakam.MediaPlaybackActivity;
import com.solvalor.plyr.mp3.black.thudakam.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: playing from the library, the queue, the service, the now-playing screen and
 * open-with, started as a user starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private List<File> music;
    private MainActivity main;

    @Before
    public void start() {
        // Each test gets the media from Host.prepare; openWithPlaysAFileOrAContentUri reads
        // music.get(3), so at least four files are expected.
        music = host.Host.prepare();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing a full second, not just draining, lets delayed startup work run before any
        // test begins.
        idle(Duration.ofSeconds(1));
    }

    private static void idle(Duration time) {
        // idleFor runs tasks as the clock moves forward by time, and idle then runs whatever
        // became due at the new time; Duration.ZERO only drains the looper.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The songs tab's list, laid out. */
    private RecyclerView songsTab() {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle(Duration.ZERO);
        F_library library = (F_library) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // The songs page shown by setCurrentItem; the exact 1080 by 6000 layout below makes its
        // rows children that index by position.
        RecyclerView list = library.getCurrentPagerFragment().getView().findViewById(R.id.rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    private static long[] ids(RecyclerView list) {
        Cursor cursor = ((CursorRecyclerViewAdapter) list.getAdapter()).getCursor();
        long[] ids = new long[cursor.getCount()];
        // Reads every id in the adapter cursor, not just the rows on screen; the loop ends when
        // moveToPosition returns false past the last row.
        for (int i = 0; cursor.moveToPosition(i); i++)
            ids[i] = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        return ids;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static long[] queue() throws Exception {
        return Sangethasahayam.sService.getQueue();
    }

    /** The actions of the broadcasts sent since from. */
    private static List<String> broadcasts(int from) {
        List<String> actions = new ArrayList<>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only intents sent after index from are returned, so a caller records sentCount() before
        // acting to see just the broadcasts that action caused.
        for (Intent intent : sent.subList(from, sent.size())) actions.add(intent.getAction());
        return actions;
    }

    private static int sentCount() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
    }

    private static long[] allSongs() {
        // This id order is the queue that playAll builds, so positions in the service index
        // straight into it.
        return Sangethasahayam.getAllSongs(RuntimeEnvironment.getApplication());
    }

    /** A tap on a song plays the list from that row, the bar shows it and opens the screen; shuffle all. */
    @Test
    public void aTapOnASongPlaysFromThatRowAndTheBarShowsIt() throws Exception {
        View bar = main.findViewById(R.id.nowplaying);
        assertEquals(View.GONE, bar.getVisibility());

        RecyclerView list = songsTab();
        // A tap on row 2 plays the whole list with position 2 current, and the now-playing bar
        // appears with that row's title and artist.
        list.getChildAt(2).performClick();
        idle(Duration.ZERO);
        assertTrue(Sangethasahayam.sService.isPlaying());
        assertArrayEquals(ids(list), queue());
        assertEquals(2, Sangethasahayam.sService.getQueuePosition());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(text(list.getChildAt(2), R.id.txt_title), text(bar, R.id.nowplaying_title));
        assertEquals(text(list.getChildAt(2), R.id.txt_artist), text(bar, R.id.nowplaying_artist));

        bar.performClick();
        assertEquals(MediaPlaybackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_shuffle);
        idle(Duration.ZERO);
        long[] all = allSongs();
        // After shuffle the queue still lists all songs in their plain order; only the current
        // position is chosen, and the current id must match the entry at that position.
        assertArrayEquals(all, queue());
        assertEquals(all[Sangethasahayam.sService.getQueuePosition()], Sangethasahayam.sService.getAudioId());
        assertTrue(Sangethasahayam.sService.isPlaying());
        assertEquals(Sangethasahayam.sService.getTrackName(), text(bar, R.id.nowplaying_title));
    }

    /** A row menu's "play next" goes right after the current song, "add to queue" at the end. */
    @Test
    public void playNextAndAddToQueueFromTheRowMenu() throws Exception {
        RecyclerView list = songsTab();
        long[] s = ids(list);
        // Playing row 0 makes the queue the six listed songs with position 0 current.
        list.getChildAt(0).performClick();
        idle(Duration.ZERO);

        list.getChildAt(4).findViewById(R.id.img_menu).performClick();
        // Popup item 1 inserts row 4 right after the current song and item 2 appends row 1.
        // Starting from s0..s5 this gives s0, s4, s1, s2, s3, s4, s5, s1, and the position stays
        // at 0.
        popUpItem(1);
        list.getChildAt(1).findViewById(R.id.img_menu).performClick();
        popUpItem(2);
        assertArrayEquals(new long[]{s[0], s[4], s[1], s[2], s[3], s[4], s[5], s[1]}, queue());
        assertEquals(0, Sangethasahayam.sService.getQueuePosition());

        // The inserted song is the next one played.
        Sangethasahayam.sService.next();
        assertEquals(s[4], Sangethasahayam.sService.getAudioId());
    }

    private static void popUpItem(int index) {
        // Opens the most recently shown popup and taps its row at index; the index follows the
        // popup's layout order.
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.menu_container);
        items.getChildAt(index).performClick();
        idle(Duration.ZERO);
    }

    /** Next, previous, pause, play, seek, the three broadcasts, and the next song on completion. */
    @Test
    public void theServicePlaysTheQueueAndAnnouncesChanges() throws Exception {
        long[] all = allSongs();
        int from = sentCount();
        Sangethasahayam.playAll(main, all, 0);
        // Starting a queue sends exactly three broadcasts in this order: queue, then metadata,
        // then play state.
        assertEquals(Arrays.asList(MediaPlaybackService.QUEUE_CHANGED, MediaPlaybackService.META_CHANGED,
                MediaPlaybackService.PLAYSTATE_CHANGED), broadcasts(from));

        Sangethasahayam.sService.next();
        assertEquals(all[1], Sangethasahayam.sService.getAudioId());
        // From position 1, two prev() calls reach 0 and then wrap to the last position; next()
        // from the last wraps to 0.
        Sangethasahayam.sService.prev();
        Sangethasahayam.sService.prev();
        assertEquals(all.length - 1, Sangethasahayam.sService.getQueuePosition());
        Sangethasahayam.sService.next();
        assertEquals(all[0], Sangethasahayam.sService.getAudioId());
        assertTrue(Sangethasahayam.sService.isPlaying());

        from = sentCount();
        Sangethasahayam.pause();
        assertFalse(Sangethasahayam.sService.isPlaying());
        // Pausing sends only the play-state broadcast.
        assertEquals(Arrays.asList(MediaPlaybackService.PLAYSTATE_CHANGED), broadcasts(from));
        Sangethasahayam.sService.play();

        long duration = Sangethasahayam.sService.duration();
        assertTrue(duration > 0);
        // Seeking 1000 ms before the end and then advancing 1500 ms runs past the end, so
        // completion moves on to all[1] and keeps playing.
        Sangethasahayam.sService.seek(duration - 1000);
        idle(Duration.ZERO);
        assertEquals(duration - 1000, Sangethasahayam.sService.position());
        idle(Duration.ofMillis(1500));
        assertEquals(all[1], Sangethasahayam.sService.getAudioId());
        assertTrue(Sangethasahayam.sService.isPlaying());
        // MainActivity follows the broadcasts
        assertEquals(Sangethasahayam.sService.getTrackName(), text(main.findViewById(R.id.nowplaying), R.id.nowplaying_title));
    }

    /** The now-playing screen shows the song; play/pause, previous/next, a held next and the seek bar work. */
    @Test
    public void theNowPlayingScreenShowsTheSongAndItsControlsWork() throws Exception {
        long[] all = allSongs();
        Sangethasahayam.playAll(main, all, 0);
        idle(Duration.ZERO);
        main.findViewById(R.id.nowplaying).performClick();
        MediaPlaybackActivity screen = Robolectric.buildActivity(MediaPlaybackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(Duration.ZERO);
        View root = screen.getWindow().getDecorView();
        assertEquals(Sangethasahayam.sService.getTrackName(), text(root, R.id.np_title));
        assertEquals(Sangethasahayam.sService.getArtistName(), text(root, R.id.np_artist));
        assertEquals(Sangethasahayam.sService.getAlbumName(), text(root, R.id.np_album));
        long secs = Sangethasahayam.sService.duration() / 1000;
        // Total time is shown as minutes and zero-padded seconds; for example, 185 s shows as
        // 3:05.
        assertEquals(String.format("%d:%02d", secs / 60, secs % 60), text(root, R.id.np_total));

        screen.findViewById(R.id.np_playpause).performClick();
        assertFalse(Sangethasahayam.sService.isPlaying());
        screen.findViewById(R.id.np_playpause).performClick();
        assertTrue(Sangethasahayam.sService.isPlaying());
        screen.findViewById(R.id.np_next).performClick();
        idle(Duration.ZERO);
        assertEquals(all[1], Sangethasahayam.sService.getAudioId());
        assertEquals(Sangethasahayam.sService.getTrackName(), text(root, R.id.np_title));
        screen.findViewById(R.id.np_prev).performClick();
        assertEquals(all[0], Sangethasahayam.sService.getAudioId());

        // held for about a second, next seeks forward at ten times speed, staying on the song
        View next = screen.findViewById(R.id.np_next);
        next.setPressed(true);
        next.performLongClick();
        // Held for 1.1 s, next must have moved the position beyond 8000 ms without changing the
        // song.
        idle(Duration.ofMillis(1100));
        next.setPressed(false);
        long position = Sangethasahayam.sService.position();
        assertTrue(position > 8000);
        assertEquals(all[0], Sangethasahayam.sService.getAudioId());

        SeekBar seek = screen.findViewById(R.id.np_seek);
        // A user change of progress to 500 seeks to half the duration; for example, a 240000 ms
        // song ends up at 120000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        idle(Duration.ZERO);
        assertEquals(Sangethasahayam.sService.duration() / 2, Sangethasahayam.sService.position());

        Menu menu = ((Toolbar) screen.findViewById(R.id.np_toolbar)).getMenu();
        // Toolbar item 2 is settings, and it opens MainActivity carrying openkey = openSettings.
        assertEquals(screen.getString(R.string.settings), menu.getItem(2).getTitle());
        menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(abyutils.openSettings, open.getStringExtra(abyutils.openkey));
    }

    /** Another app's view intent with a file, and the trimmed list's FileProvider URI, play. */
    @Test
    public void openWithPlaysAFileOrAContentUri() throws Exception {
        File file = music.get(3);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/*");
        A_openwith open = Robolectric.buildActivity(A_openwith.class, view).setup().get();
        idle(Duration.ZERO);
        assertTrue(Sangethasahayam.sService.isPlaying());
        // A view intent with a file URI plays that file, the queue holds just its id, and
        // A_openwith opens the now-playing screen and finishes.
        assertEquals(file.getPath(), Sangethasahayam.sService.getPath());
        assertArrayEquals(new long[]{Sangethasahayam.sService.getAudioId()}, queue());
        assertEquals(MediaPlaybackActivity.class.getName(),
                shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open.isFinishing());

        // A copy of the first music file placed under Mp3Cutter, then shared through the app's
        // FileProvider authority as a content URI.
        File cut = new File(Environment.getExternalStorageDirectory(), "Mp3Cutter/cut.mp3");
        cut.getParentFile().mkdirs();
        Files.copy(music.get(0).toPath(), cut.toPath());
        Uri uri = FileProvider.getUriForFile(main, "com.solvalor.plyr.mp3.black.provider", cut);
        Robolectric.buildActivity(A_openwith.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*")).setup();
        idle(Duration.ZERO);
        assertTrue(Sangethasahayam.sService.isPlaying());
        // The content URI plays with the file name as the track name and leaves the queue empty.
        assertEquals("cut.mp3", Sangethasahayam.sService.getTrackName());
        assertEquals(0, queue().length);
    }

    // ------------------------------------------------------------------ queue rules

    /** The end of the last song stops playback there; next from the last song wraps to the first. */
    @Test
    public void theEndOfTheQueueStopsAndNextWraps() throws Exception {
        long[] all = allSongs();
        Sangethasahayam.playAll(main, all, all.length - 1);
        // Starting at the last song and advancing past its duration by 500 ms makes it complete.
        idle(Duration.ofMillis(Sangethasahayam.sService.duration() + 500));
        assertFalse(Sangethasahayam.sService.isPlaying());
        assertEquals(all.length - 1, Sangethasahayam.sService.getQueuePosition());
        Sangethasahayam.sService.next();
        assertEquals(0, Sangethasahayam.sService.getQueuePosition());
        assertTrue(Sangethasahayam.sService.isPlaying());
    }

    /** Adding to an empty queue starts playing; play next with the last song current goes to the end. */
    @Test
    public void enqueueIntoAnEmptyQueuePlaysIt() throws Exception {
        long[] all = allSongs();
        // Adding to an empty queue starts playback with the first added song current.
        Sangethasahayam.addToCurrentPlaylist(main, new long[]{all[2], all[3]}, 3);
        assertTrue(Sangethasahayam.sService.isPlaying());
        assertEquals(all[2], Sangethasahayam.sService.getAudioId());
        Sangethasahayam.sService.next();
        // After next() the last of the two songs is current, so the song added with 2 lands at the
        // end: all[2], all[3], all[0].
        Sangethasahayam.addToCurrentPlaylist(main, new long[]{all[0]}, 2);
        assertArrayEquals(new long[]{all[2], all[3], all[0]}, queue());
    }

    /**
     * Removing songs before the current one keeps the song; removing the current one plays the song
     * after it (the first, past the end); an empty queue plays nothing and hides the bar.
     */
    @Test
    public void removingSongsFromTheQueue() throws Exception {
        long[] all = allSongs();
        Sangethasahayam.playAll(main, new long[]{all[0], all[1], all[2], all[0]}, 2);
        // removeTrack drops every copy of the id and returns how many it removed: both all[0]
        // entries go, giving 2. The current all[2] moves from position 2 to position 1.
        assertEquals(2, Sangethasahayam.sService.removeTrack(all[0]));
        assertArrayEquals(new long[]{all[1], all[2]}, queue());
        assertEquals(1, Sangethasahayam.sService.getQueuePosition());
        assertEquals(all[2], Sangethasahayam.sService.getAudioId());

        // Removing the current song, which is also the last one, wraps to position 0 and keeps
        // playing all[1].
        assertEquals(1, Sangethasahayam.sService.removeTrack(all[2]));
        assertEquals(0, Sangethasahayam.sService.getQueuePosition());
        assertEquals(all[1], Sangethasahayam.sService.getAudioId());
        assertTrue(Sangethasahayam.sService.isPlaying());

        Sangethasahayam.sService.removeTrack(all[1]);
        // Emptying the queue stops playback, sets the position to -1 and clears the path; after
        // the looper drains, the bar is hidden.
        idle(Duration.ZERO);
        assertFalse(Sangethasahayam.sService.isPlaying());
        assertEquals(-1, Sangethasahayam.sService.getQueuePosition());
        assertNull(Sangethasahayam.sService.getPath());
        assertEquals(View.GONE, main.findViewById(R.id.nowplaying).getVisibility());
    }
}
