package com.solvalor.plyr.mp3.black;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvalor.plyr.mp3.black.thudakam.F_library;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** What the Actions tests share: the app started on the sample music, the Songs tab, its row menu and dialogs. */
abstract class ActionsBaseTest {
    MainActivity activity;
    List<File> music;

    /** Starts the app and opens the Songs tab (rows by title: the sample files in name order). */
    void startAtSongs() {
        music = host.Host.prepare();
        // background work of the AsyncTasks runs at once, its results when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    RecyclerView songs() {
        F_library library = (F_library) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        RecyclerView list = library.getCurrentPagerFragment().getView().findViewById(R.id.rv);
        layout(list);
        return list;
    }

    /** Opens the row's menu (animatedPopUp) and taps its entry. */
    void menu(int row, int entry) {
        songs().getChildAt(row).findViewById(R.id.img_menu).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.menu_container)).getChildAt(entry).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The media-store id of the file's row, -1 when there is none. */
    static long id(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
