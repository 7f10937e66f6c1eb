/*
 * Drives the library screens the way a user does, using Robolectric against a media store and
 * storage filled by Host.prepare. Each UI test calls start(), which sets up MainActivity and
 * drains the main looper. setUp must run first: it makes AsyncTasks run inline, so idle() is
 * enough to deliver their list results. The helpers tab, layout, texts and click select a pager
 * page, force a fixed layout so rows exist as children, then read or tap rows by their text. Queue
 * checks read Sangethasahayam.sService, and the rule tests call the Sangethasahayam helpers
 * directly with the application context.
 */
package com.solvalor.plyr.mp3.black;

import android.Manifest;
import android.app.Application;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.adapter.CursorRecyclerViewAdapter;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.thudakam.A_sammatham;
import com.solvalor.plyr.mp3.black.thudakam.F_library;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;
import com.solvalor.plyr.mp3.black.thudakam.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Host;
import host.MediaScan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library: the permission screen, the tabs, details, menus and selection mode,
 * sorts, the folder tab, search, share/settings and the back key, started as a user starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Audio files from Host.prepare; tab counts, the folder listing and queue ids are checked
     * against their number and names.
     */
    private List<File> music;
    /**
     * Kept so a test can pause, stop and destroy the activity, then call start() again to act as a
     * restart.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Called before each test, so every test starts from the files this returns.
        music = Host.prepare();
        // The lists load in AsyncTasks: run them in place, their results come with idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, and the following
        // idle() applies the work those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task now due on the paused main looper; without it, posted fragment
        // transactions and AsyncTask results would never land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows library tab i; its list, laid out. */
    private RecyclerView tab(int i) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i, false);
        idle();
        // The library lives in container_body, and getCurrentPagerFragment gives the page that
        // setCurrentItem just selected.
        F_library library = (F_library) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        return layout((RecyclerView) library.getCurrentPagerFragment().getView().findViewById(R.id.rv));
    }

    private static RecyclerView layout(RecyclerView list) {
        idle();
        // An exact 1080 by 6000 size makes RecyclerView bind rows as children; while all rows fit
        // in that height, child i is adapter position i, which idAt and click depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    /**
     * Lays the list out again first, so rows added by a reload or a folder change are present,
     * then reads the given TextView of each child in child order.
     */
    private static List<String> texts(RecyclerView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static void click(RecyclerView list, int id, String text) {
        // If no row shows the text, indexOf gives -1, getChildAt returns null and the test fails
        // here.
        layout(list).getChildAt(texts(list, id).indexOf(text)).performClick();
        idle();
    }

    private void back() {
        // Calls MainActivity.onKeyDown directly with a key-down event, so only the activity's own
        // back handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private void menu(int id) {
        // Runs the toolbar item as if it were chosen from the menu.
        toolbar().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static PopupWindow popup() {
        // The popup most recently shown anywhere in the application, or null when none has been
        // shown; noSongsNoMenu depends on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void popUpItem(int index) {
        ((ViewGroup) popup().getContentView().findViewById(R.id.menu_container)).getChildAt(index).performClick();
        idle();
    }

    private static long idAt(RecyclerView list, int position) {
        // Reads the adapter's own cursor and leaves it moved to position, so the id matches what
        // the row at that position shows.
        Cursor cursor = ((CursorRecyclerViewAdapter) list.getAdapter()).getCursor();
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
    }

    private static List<Long> queue() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Boxes the service's long[] queue into a List so that assertEquals can compare it with
        // lists of ids.
        for (long id : Sangethasahayam.sService.getQueue()) ids.add(id);
        return ids;
    }

    private static Cursor songs(String selection, String[] args, String order) {
        // The projection fixes the column indexes that column() takes: 0 is _id, 1 is title, 2 is
        // _data.
        return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "_data"}, selection, args, order);
    }

    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(index));
        // The cursor is fully consumed and closed, so callers pass it a fresh query each time.
        cursor.close();
        return values;
    }

    private static int count(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        // Sorted case-insensitively, the same order the folder tab is expected to list files in.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Without the storage permission A_sammatham asks for it; granted, the library opens. */
    @Test
    public void withoutPermissionTheAppAsksThenOpensTheLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only create() runs: with the permission denied, MainActivity starts A_sammatham and
        // finishes itself before the library is built.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(A_sammatham.class.getName(), ask.getComponent().getClassName());
        assertEquals(2424, ask.getIntExtra("what_permission", 0));
        assertTrue(main.isFinishing());

        // Setting up the screen is what makes it request the permission; a denied result shows
        // permission_refused and leaves the screen open.
        A_sammatham screen = Robolectric.buildActivity(A_sammatham.class, ask).setup().get();
        View why = screen.findViewById(R.id.permission_refused);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNotEquals(View.VISIBLE, why.getVisibility());
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, why.getVisibility());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btn_permission).performClick();
        // The permission is granted in the shadow before the result arrives, so any check the
        // screen makes at that point also succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The intent the screen starts on a grant is the one used to open the library, as the
        // launcher path would.
        Intent library = shadowOf(screen).getNextStartedActivity();
        assertTrue(screen.isFinishing());
        activity = Robolectric.buildActivity(MainActivity.class, library).setup().get();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof F_library);
    }

    /** Every tab lists what the media store holds. */
    @Test
    public void theTabsListTheMediaStore() {
        start();
        // Tabs 0, 2 and 5 are compared with row counts of the albums, artists and genres tables,
        // and tab 1 with all song titles in title_key order.
        assertEquals(count(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null), tab(0).getAdapter().getItemCount());
        assertEquals(column(songs(null, null, "title_key"), 1), texts(tab(1), R.id.txt_title));
        assertEquals(count(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null), tab(2).getAdapter().getItemCount());
        assertEquals(music.size(), tab(3).getAdapter().getItemCount());
        List<String> folder = texts(tab(4), R.id.txt_title);
        // The folder tab's first row is the "..." entry, and the external storage root contains
        // the Music folder.
        assertEquals("...", folder.get(0));
        assertTrue(folder.contains(Environment.DIRECTORY_MUSIC));
        assertEquals(count(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null), tab(5).getAdapter().getItemCount());
        int mini = 0;
        // The test is meaningful only if some files are under 60 s and some are not. For example,
        // with 5 files of which 2 are under 60 s, mini is 2 and tab 6 must show 2 rows.
        for (File file : music) if (MediaScan.lengthMs(file) < 60000) mini++;
        assertTrue(mini > 0 && mini < music.size());
        assertEquals(mini, tab(6).getAdapter().getItemCount());
    }

    /** An album, an artist and a genre fill the details panel; txt_back and back close it. */
    @Test
    public void albumArtistAndGenreOpenTheirSongs() {
        start();
        View details = activity.findViewById(R.id.details_body);
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.recyclerview_details);
        // The three arrays line up by index: tab, name view and media column. For example, i = 1
        // opens the first artist on tab 2 and counts songs where artist = that name.
        int[] tabs = {0, 2, 5};
        int[] names = {R.id.txt_album, R.id.txt_artist, R.id.txt_genre};
        String[] columns = {"album", "artist", "genre"};
        for (int i = 0; i < tabs.length; i++) {
            RecyclerView list = tab(tabs[i]);
            String name = texts(list, names[i]).get(0);
            click(list, names[i], name);
            assertEquals(View.VISIBLE, details.getVisibility());
            assertEquals(count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns[i] + " = ?", name),
                    layout(songs).getAdapter().getItemCount());
            // The album panel is closed with txt_back and the others with the back key, so both
            // ways of closing are covered.
            if (i == 0) activity.findViewById(R.id.txt_back).performClick();
            else back();
            assertNotEquals(View.VISIBLE, details.getVisibility());
        }
    }

    /** A row menu entry and a selection-mode action reach the queue. */
    @Test
    public void rowMenuAndSelectionModeAddToTheQueue() throws Exception {
        start();
        RecyclerView list = tab(1);
        list.getChildAt(0).findViewById(R.id.img_menu).performClick();
        // Popup index 2 adds the row's song to the queue, which starts out empty, so the queue
        // holds just row 0.
        popUpItem(2); // add to queue
        assertEquals(Collections.singletonList(idAt(list, 0)), queue());

        // A long click on row 2 enters selection mode and selects it; the plain click on row 1
        // then adds to the selection instead of playing.
        assertTrue(list.getChildAt(2).performLongClick());
        idle();
        list.getChildAt(1).performClick();
        menu(R.id.action_addtoqueue);
        // Selected songs are appended in the order they were picked, after the earlier row 0: row
        // 0, row 2, row 1.
        assertEquals(Arrays.asList(idAt(list, 0), idAt(list, 2), idAt(list, 1)), queue());
        // The cancel action has left the toolbar, showing that adding to the queue ends selection
        // mode.
        assertNull(toolbar().getMenu().findItem(R.id.action_modecancel));
    }

    /** The song order picked is kept across a restart. */
    @Test
    public void theSongSortIsKeptAcrossARestart() {
        start();
        tab(1);
        menu(R.id.action_duration);
        // The activity is destroyed and rebuilt, so the order must come from stored state rather
        // than from the old fragment.
        controller.pause().stop().destroy();
        start();
        List<String> byDuration = column(songs(null, null, "duration"), 1);
        // The duration order must differ from the default title order; otherwise the restart check
        // would pass without the setting taking effect.
        assertNotEquals(column(songs(null, null, "title_key"), 1), byDuration);
        assertEquals(byDuration, texts(tab(1), R.id.txt_title));
    }

    /** A reload closes the cursor of the list it replaces, and the end of the view its last one. */
    @Test
    public void reloadsAndTheEndOfTheViewCloseTheListsCursors() {
        start();
        F_library library = (F_library) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        List<Cursor> shown = new ArrayList<>();
        // Tab 4, the folder tab, is left out and only the cursor-backed tabs are reloaded.
        for (int i : new int[]{0, 1, 2, 3, 5, 6}) {
            Cursor old = ((CursorRecyclerViewAdapter) tab(i).getAdapter()).getCursor();
            // Calls the page's private reload through reflection; the cursor it replaces must be
            // closed once the new result arrives on idle().
            ReflectionHelpers.callInstanceMethod(library.getCurrentPagerFragment(), "refreshAsynchTask");
            idle();
            assertTrue("tab " + i, old.isClosed());
            shown.add(((CursorRecyclerViewAdapter) tab(i).getAdapter()).getCursor());
        }
        controller.pause().stop().destroy();
        // After destroy, the last cursor each tab showed must be closed too.
        for (Cursor cursor : shown) assertTrue(cursor.isClosed());
    }

    /** The folder tab opens folders, goes up, pins and returns home, plays a file, goes back. */
    @Test
    public void theFolderTabBrowsesPinsAndPlays() throws Exception {
        start();
        RecyclerView list = tab(4);
        click(list, R.id.txt_title, Environment.DIRECTORY_MUSIC);
        List<String> files = names(music);
        // Rows after "..." must be exactly the folder's files, sorted by name as names() sorts
        // them.
        assertEquals(files, texts(list, R.id.txt_title).subList(1, files.size() + 1));
        // a row spans the list, so the menu buttons line up
        assertTrue(list.getWidth() > 0);
        assertEquals(list.getWidth(), list.getChildAt(1).getWidth());

        // Row 0's pin marks the Music folder; after "..." goes up, img_home must bring the listing
        // back to it.
        list.getChildAt(0).findViewById(R.id.img_sticky).performClick(); // pin
        click(list, R.id.txt_title, "...");
        assertTrue(texts(list, R.id.txt_title).contains(Environment.DIRECTORY_MUSIC));
        layout(list).getChildAt(0).findViewById(R.id.img_home).performClick();
        idle();
        assertEquals(files, texts(list, R.id.txt_title).subList(1, files.size() + 1));

        click(list, R.id.txt_title, files.get(2));
        List<Long> ids = new ArrayList<>();
        // Each listed name is turned back into a media _id through its _data path, giving the
        // queue the folder's files in listing order.
        for (String name : files)
            ids.add(Long.valueOf(column(songs("_data = ?", new String[]{new File(music.get(0).getParentFile(), name).getPath()}, null), 0).get(0)));
        assertEquals(ids, queue());
        // Tapping the third file queues the whole folder and starts at its index, 2.
        assertEquals(2, Sangethasahayam.sService.getQueuePosition());

        // Back inside the folder tab goes up one folder instead of leaving the activity.
        back();
        assertTrue(texts(list, R.id.txt_title).contains(Environment.DIRECTORY_MUSIC));
        controller.pause().stop().destroy();
        start();
        // After a restart the folder tab opens in the pinned folder again.
        assertEquals(files, texts(tab(4), R.id.txt_title).subList(1, files.size() + 1));
    }

    /** A search suggestion opens the song's action dialog, whose entries act on the song. */
    @Test
    public void aSearchSuggestionOpensTheSongDialog() throws Exception {
        // The suggestions adapter queries only for a shown window; Robolectric marks windows shown on request.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        try {
            start();
        } finally {
            // Cleared in finally so that the setting does not carry over into later tests run in
            // the same JVM.
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar().getMenu().findItem(R.id.action_search));
        // SearchManager.getSearchableInfo is null under Robolectric: the info comes from searchable.xml.
        SearchableInfo info = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(XmlPullParser.class, activity.getResources().getXml(R.xml.searchable)),
                ClassParameter.from(ComponentName.class, activity.getComponentName()));
        search.setSearchableInfo(info);
        search.setIconified(false);
        idle();
        // Runs the suggestion query synchronously on this thread, and changeCursor hands the
        // result to the adapter so position 0 refers to its single row.
        Cursor suggestions = search.getSuggestionsAdapter().runQueryOnBackgroundThread("silver");
        search.getSuggestionsAdapter().changeCursor(suggestions);
        assertEquals(1, suggestions.getCount());
        AdapterView.OnItemClickListener pick = ((SearchView.SearchAutoComplete) search.findViewById(R.id.search_src_text)).getOnItemClickListener();
        // Calls the listener directly, as if the first suggestion had been tapped.
        pick.onItemClick(null, null, 0, 0);
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Silver Rain", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(9, dialog.getListView().getCount());
        // List item 2 of the song dialog adds the song to the queue.
        dialog.getListView().performItemClick(null, 2, 0); // add to queue
        idle();
        // column() yields strings, so the queued id is converted to a string for the comparison.
        assertEquals(column(songs("title = ?", new String[]{"Silver Rain"}, null), 0), Collections.singletonList(String.valueOf(queue().get(0))));
    }

    /** Share and settings from the toolbar; back returns to the library, a double press exits. */
    @Test
    public void shareSettingsAndTheBackKey() {
        start();
        menu(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text carries the application's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));

        menu(R.id.action_settings);
        // Settings is a framework fragment placed in the same container, and the support fragment
        // is removed from it.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container_body) instanceof PreferencesActivity.PrefsFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_body));
        back();
        // Framework fragment transactions commit asynchronously, so they are run here before the
        // container is checked.
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.container_body));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof F_library);

        // The first back on the library leaves the activity open and the second one finishes it,
        // which is the double-press exit.
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    /** The sort column is kept in abyutils.sortdetails and read by the queries. */
    @Test
    public void sortOrdersAreKeptAndUsed() {
        Context context = RuntimeEnvironment.getApplication();
        // Each setter writes its column into the sortdetails preferences; the assertion checks the
        // album entry under abyutils.albumsort.
        Sangethasahayam.setAlbumSortOrder(context, "numsongs");
        Sangethasahayam.setArtistSortOrder(context, MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
        Sangethasahayam.setSongSortOrder(context, MediaStore.Audio.Media.DURATION);
        assertEquals("numsongs", context.getSharedPreferences(abyutils.sortdetails, Context.MODE_PRIVATE).getString(abyutils.albumsort, null));
        // Each code is paired with the column its cursor must be sorted by: 101 with numsongs and
        // 100 with number_of_tracks.
        String[][] sorted = {{"101", "numsongs"}, {"100", "number_of_tracks"}};
        for (String[] list : sorted) {
            Cursor cursor = Sangethasahayam.getCursorArtiAlbuGend(context, Integer.parseInt(list[0]));
            assertAscending(cursor, list[1]);
        }
        assertAscending(Sangethasahayam.getAllSongCursor(context), "duration");
    }

    private static void assertAscending(Cursor cursor, String column) {
        // Starting from Long.MIN_VALUE lets the first row pass, and ties are allowed because the
        // check uses >=.
        long last = Long.MIN_VALUE;
        // More than one row is required so that the ascending check cannot pass on an empty or
        // single-row cursor.
        assertTrue(cursor.getCount() > 1);
        while (cursor.moveToNext()) {
            long value = cursor.getLong(cursor.getColumnIndexOrThrow(column));
            assertTrue(column, value >= last);
            last = value;
        }
        cursor.close();
    }

    /** Ids at the selected positions follow the selection order; other rows and non-music are left out. */
    @Test
    public void idsAtSelectedPositions() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues ringtone = new ContentValues();
        // A row flagged IS_MUSIC = 0 is inserted; getAllSongs still returns exactly music.size()
        // ids, so the row must be left out.
        ringtone.put(MediaStore.Audio.Media.DATA, "/ring.mp3");
        ringtone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        ringtone.put(MediaStore.Audio.Media.DURATION, 1000);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);

        long[] all = Sangethasahayam.getAllSongs(context);
        assertEquals(music.size(), all.length);
        Cursor cursor = Sangethasahayam.getAllSongCursor(context);
        // Positions 3, 0 and 42 give all[3] then all[0]: results follow the order of the list, and
        // 42, past the end, is dropped. This also relies on the cursor and getAllSongs listing
        // songs in the same order.
        assertArrayEquals(new long[]{all[3], all[0]}, Sangethasahayam.getSongsIdsFromCursorAtPostions(context, cursor, Arrays.asList(3, 0, 42)));
        // An empty position list yields null rather than an empty array.
        assertNull(Sangethasahayam.getSongsIdsFromCursorAtPostions(context, cursor, new ArrayList<Integer>()));
        cursor.close();
        Cursor mini = Sangethasahayam.getAllminiSongCursor(context);
        assertTrue(mini.getCount() < music.size());
        while (mini.moveToNext()) assertTrue(mini.getLong(mini.getColumnIndex("duration")) < 60000);
        mini.close();
    }

    /** Names without songs give null ids, and the row then shows no menu. */
    @Test
    public void noSongsNoMenu() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(Sangethasahayam.getSongsIdsFromAlbum_name(context, "No Such Album"));
        assertNull(Sangethasahayam.getSongsIdsFromArtist_name(context, "No Such Artist"));
        assertNull(Sangethasahayam.getSongsIdsFromGenreId(context, 9999));
        assertNull(Sangethasahayam.getSongsIdsFromAlbumArtistNames(context, new String[]{"No Such Album"}, 101));

        // Created before start() so that the folder tab lists an empty folder next to Music.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs());
        start();
        RecyclerView list = tab(4);
        list.getChildAt(texts(list, R.id.txt_title).indexOf("Empty")).findViewById(R.id.img_menu).performClick();
        // The empty folder's menu button shows no popup, so popup() is still null because no popup
        // has been shown in this test yet.
        assertNull(popup());
        list.getChildAt(texts(list, R.id.txt_title).indexOf(Environment.DIRECTORY_MUSIC)).findViewById(R.id.img_menu).performClick();
        assertTrue(popup().isShowing());
    }

    /** The folder tab lists "..." then folders then audio files, each by name, hidden names left out; "..." goes up. */
    @Test
    public void folderListingAndGoingUp() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Mixed-case names, a hidden folder and a non-audio file test the sort order and the
        // filtering.
        for (String folder : new String[]{"b", "A", ".hidden"}) assertTrue(new File(root, folder).mkdirs());
        for (String file : new String[]{"x.MP3", "notes.txt", "c.ogg"}) assertTrue(new File(root, file).createNewFile());
        start();
        RecyclerView list = tab(4);
        List<String> rows = texts(list, R.id.txt_title);
        List<String> expected = Arrays.asList("A", "b", Environment.DIRECTORY_MUSIC, "c.ogg", "x.MP3");
        assertEquals("...", rows.get(0));
        assertFalse(rows.contains(".hidden") || rows.contains("notes.txt"));
        // retainAll keeps the listing order but drops other entries, such as the files
        // Host.prepare created, so only the relative order of these names is compared.
        rows.retainAll(expected);
        // Folders come first, then audio files, each group in case-insensitive name order: A, b,
        // Music, then c.ogg, x.MP3.
        assertEquals(expected, rows);
        click(list, R.id.txt_title, "...");
        // Going up from the storage root shows a listing that contains the root folder itself.
        assertTrue(texts(list, R.id.txt_title).contains(root.getName()));
    }
}
