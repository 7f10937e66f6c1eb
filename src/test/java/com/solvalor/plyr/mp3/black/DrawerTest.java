/*
 * Checks MainActivity's navigation drawer, its settings footer and the library's tab strip by
 * clicking real views under Robolectric. Each test prepares the host and builds a fully set-up
 * MainActivity. tapDrawer then opens the drawer without animation, clicks a row by child index and
 * runs frames so that the closing animation completes. Nothing draws here, so the drawer only
 * moves when the test advances the main looper's clock and calls computeScroll itself. Pages are
 * checked through whichever fragment sits in container_body.
 */
package com.solvalor.plyr.mp3.black;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.thudakam.ActivityTrack;
import com.solvalor.plyr.mp3.black.thudakam.F_lib_songs_list;
import com.solvalor.plyr.mp3.black.thudakam.F_library;
import com.solvalor.plyr.mp3.black.thudakam.F_playKurip;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;
import com.solvalor.plyr.mp3.black.thudakam.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The drawer and its settings footer, and the library's tab strip, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private MainActivity activity;
    private DrawerLayout drawerLayout;

    @Before
    public void start() {
        // Host preparation runs before the activity is built.
        host.Host.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A zero-length idle runs what setup queued without moving the clock.
        idle(Duration.ZERO);
        drawerLayout = activity.findViewById(R.id.drawer_layout);
    }

    private static void idle(Duration time) {
        // idleFor moves the clock and runs every task due by then; the idle after it runs what
        // those tasks queued for the new time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs about a second of animation frames (nothing draws here, so the test steps them). */
    private void frames() {
        // 40 steps of 25 ms make one second, and each computeScroll moves the drawer's scroller
        // one step, since no frame would call it.
        for (int i = 0; i < 40; i++) {
            idle(Duration.ofMillis(25));
            drawerLayout.computeScroll();
        }
    }

    /** Opens the drawer and taps its row at position, then lets the close animation run. */
    private void tapDrawer(int position) {
        drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and the zero idle runs its queued work before its
        // rows are read.
        idle(Duration.ZERO);
        RecyclerView list = activity.findViewById(R.id.drawer_list);
        // A child index equals the adapter position only while no row has been scrolled off, which
        // holds for these six rows.
        list.getChildAt(position).performClick();
        frames();
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void listsTheSixEntriesInTheOrderOfTheSwitch() {
        RecyclerView list = activity.findViewById(R.id.drawer_list);
        // Tests elsewhere use these positions: 0 library, 1 equalizer, 2 now playing, 3 playlists,
        // 5 exit.
        int[] titles = {R.string.library, R.string.nav_equalizer, R.string.nav_now_playing,
                R.string.playlist, R.string.nav_sleep_timer, R.string.nav_exit};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(activity.getString(titles[i]),
                    ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playlistsShowsThePlaylistsPageAndLibraryReturns() {
        assertTrue(page() instanceof F_library);
        tapDrawer(3);
        assertTrue(page() instanceof F_playKurip);
        // A row tap also closes the drawer, which is why tapDrawer runs the frames.
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(activity.getString(R.string.playlist), activity.getSupportActionBar().getTitle());
        tapDrawer(0);
        assertTrue(page() instanceof F_library);
    }

    @Test
    public void exitPausesAndFinishes() throws Exception {
        // Playback starts from index 0 over all songs, so exit has something to pause.
        Sangethasahayam.playAll(activity, Sangethasahayam.getAllSongs(activity), 0);
        idle(Duration.ZERO);
        assertTrue(activity.mService.isPlaying());
        tapDrawer(5);
        assertFalse(activity.mService.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nowPlayingQueueStartsTheTrackList() {
        tapDrawer(2);
        Intent queue = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTrack.class.getName(), queue.getComponent().getClassName());
        // The now-playing entry opens the track list with the playlist extra set to
        // now_play_bottom.
        assertEquals("now_play_bottom", queue.getStringExtra("playlist"));
    }

    @Test
    public void settingsFooterOpensSettings() {
        drawerLayout.openDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.txt_settings).performClick();
        frames();
        // Settings is a framework fragment, so it is found through getFragmentManager rather than
        // the support manager, in the same container.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container_body)
                instanceof PreferencesActivity.PrefsFragment);
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle());
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void aTabTapSelectsItsPage() {
        // The tab layout's first child holds one view per tab, 7 in all.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(7, strip.getChildCount());
        strip.getChildAt(1).performClick();
        // One second of idle lets the pager's scroll to the tapped page settle.
        idle(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((F_library) page()).getCurrentPagerFragment() instanceof F_lib_songs_list);
    }
}
