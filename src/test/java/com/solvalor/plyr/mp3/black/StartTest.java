/*
 * Launches MainActivity over the host's copied sample music and checks the library's pages. The
 * albums and songs lists are taken from the pager's child fragments. Because the lists fill on
 * background threads, the test polls the main looper until the songs list reaches the file count,
 * for at most about 2 s. It then compares the counts.
 */
package com.solvalor.plyr.mp3.black;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.solvalor.plyr.mp3.black.thudakam.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: launched after the host's part, the library lists the scanned sample music. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void libraryListsTheScannedMusic() throws Exception {
        List<File> music = host.Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment library = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);

        RecyclerView albums = page(library, 0);
        RecyclerView songs = page(library, 1);
        // The loop makes at most 100 passes of 20 ms and stops early once every file is listed; a
        // slower load fails the assertion that follows.
        for (int i = 0; i < 100 && songs.getAdapter().getItemCount() < music.size(); i++) {
            Thread.sleep(20); // the pages load on AsyncTask threads
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(music.size(), songs.getAdapter().getItemCount());
        assertEquals(3, albums.getAdapter().getItemCount()); // the samples' albums
    }

    private static RecyclerView page(Fragment library, int index) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>", so the page
        // must already have been created for this lookup to find it.
        Fragment page = library.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        return (RecyclerView) page.getView().findViewById(R.id.rv);
    }
}
