/*
 * Lists folders off the main thread. openFolder sets currentFolder and starts a FolderLoadTask.
 * When the task finishes, onPostExecute stores the rows in rowFiles and builds a fresh
 * Adapter_dir, keeping the scroll position unless a new folder was opened. Click handlers index
 * rowFiles by position. A file row is turned into a media-store id by its path before playback; a
 * folder row is turned into ids with a LIKE query on its path. A long press starts selection mode,
 * in which selectedPositions, shared with the adapter, collects rows for the toolbar actions. The
 * adapter calls back into this class for the pin, home and per-row menu controls.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.Adapter_dir;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.RecyclerViewFastScroller;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.animatedPopUp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Folder page of the library. Row 0 is "..." (up, with the pin and home controls), then the
 * folders and then the audio files of the current folder, each group by name. The pinned folder,
 * kept in the preferences, is the page's start folder; without one it is the storage root.
 */
public class F_lib_fod_list extends Fragment implements Adapter_dir.stickyListener, Sangethasahayam.Defs {

    /**
     * Preferences key holding the absolute path of the pinned folder; there is at most one pin.
     */
    static final String KEY_STICKY = "key_sticky_folder";
    /**
     * These are compared with the lowercased name, so they must stay lowercase.
     */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus",
            ".wav", ".flac", ".amr", ".mid", ".midi", ".wma"};

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FolderLoadTask loadTask;
    private File currentFolder;
    /**
     * The files of the rows shown; row 0 holds the parent folder (null when it can't be opened).
     */
    private File[] rowFiles = new File[0];
    /**
     * Selected row positions in the order they were picked. The same list object is passed to
     * every adapter, which uses it to mark selected rows.
     */
    private ArrayList<Integer> selectedPositions;
    private boolean actionMode = false;
    /**
     * Set by openFolder so that the next listing starts at the top instead of restoring the old
     * scroll position.
     */
    private boolean scrollToTop = false;

    /**
     * Audio file names, by their extension.
     */
    public static boolean checkFileExtension(String name) {
        if (name == null) return false;
        // Locale.US keeps lowercasing independent of the device language. For example, "Song.MP3"
        // becomes "song.mp3", which matches ".mp3".
        String lower = name.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }

    /**
     * The rows of a folder: its parent (null when it can't be listed), then the folders, then the
     * audio files, each sorted by name. Hidden names are left out.
     */
    static File[] listFolder(File folder) {
        ArrayList<File> folders = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        // listFiles gives null for an unreadable folder; the result then holds only the parent
        // row.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Names starting with a dot, both folders and files, are skipped.
                if (child.getName().startsWith(".")) continue;
                if (child.isDirectory()) folders.add(child);
                else if (checkFileExtension(child.getName())) files.add(child);
            }
        }
        // The comparison ignores case, so "alpha" sorts before "Beta".
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        ArrayList<File> rows = new ArrayList<>();
        // Row 0 is always present, even when it is null, so the folder and file rows always start
        // at position 1.
        rows.add(getParentFolder(folder));
        rows.addAll(folders);
        rows.addAll(files);
        return rows.toArray(new File[rows.size()]);
    }

    static File getParentFolder(File folder) {
        File parent = folder.getParentFile();
        // A parent that can't be listed counts as none, so going up stops below the first
        // unreadable folder.
        return (parent != null && parent.listFiles() != null) ? parent : null;
    }

    /**
     * The media-store ids of the files, in their order; a file the store doesn't hold gets -1.
     */
    static long[] getIdsByPath(Context context, List<File> files) {
        long[] ids = new long[files.size()];
        // -1 marks every file until the query finds it.
        Arrays.fill(ids, -1);
        // An empty list returns early, so no query is built with an empty IN clause.
        if (files.isEmpty()) return ids;
        String[] paths = new String[files.size()];
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getAbsolutePath();
            // One placeholder per path; three files give "IN (?,?,?)", and the paths are bound as
            // arguments.
            in.append(i == 0 ? "?" : ",?");
        }
        HashMap<String, Long> byPath = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.DATA + " IN (" + in + ")", paths, null);
        if (cursor != null) {
            while (cursor.moveToNext()) byPath.put(cursor.getString(1), cursor.getLong(0));
            cursor.close();
        }
        for (int i = 0; i < paths.length; i++) {
            Long id = byPath.get(paths[i]);
            if (id != null) ids[i] = id;
        }
        return ids;
    }

    /**
     * The songs of a folder and its subfolders, by path; null when there are none.
     */
    static long[] getFolderSongIds(Context context, File folder) {
        // The backslash is escaped first; otherwise the backslashes added for % and _ would be
        // doubled. Example: "/sdcard/my_music" becomes "/sdcard/my\_music", and with "/%" appended
        // it matches files inside that folder but not "/sdcard/myXmusic" or "/sdcard/my_music2".
        String path = folder.getAbsolutePath().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\'",
                new String[]{path + "/%"}, MediaStore.Audio.Media.DATA);
        long[] ids = Sangethasahayam.getSongsIdsFromCursor(context, cursor);
        if (cursor != null) cursor.close();
        return ids;
    }

    /**
     * A folder row gives its songs, a file row its own song; null when none is in the media store.
     */
    private long[] getRowSongIds(int position) {
        // Row 0 (the up row) and positions out of range give null.
        if (position <= 0 || position >= rowFiles.length) return null;
        File file = rowFiles[position];
        if (file.isDirectory()) return getFolderSongIds(getActivity(), file);
        long id = getIdsByPath(getActivity(), Collections.singletonList(file))[0];
        return id == -1 ? null : new long[]{id};
    }

    private File getStartFolder() {
        String sticky = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_STICKY, null);
        // A pinned path that is no longer a folder falls back to the storage root.
        if (sticky != null && new File(sticky).isDirectory()) return new File(sticky);
        return Environment.getExternalStorageDirectory();
    }

    private boolean isPinned() {
        // With nothing pinned, equals(null) is false, so the folder shows as unpinned.
        return currentFolder.getAbsolutePath().equals(
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_STICKY, null));
    }

    private void openFolder(File folder) {
        // Leaving a folder ends selection mode, because the selected positions refer to the old
        // rows.
        if (actionMode) exitActionMode();
        currentFolder = folder;
        scrollToTop = true;
        refreshAsynchTask();
    }

    /**
     * Goes up one folder. False when there is none to go to.
     */
    public boolean onBack() {
        File parent = getParentFolder(currentFolder);
        if (parent == null) return false;
        openFolder(parent);
        return true;
    }

    /**
     * Plays the audio files of the current folder, from the one at position.
     */
    private void playFolderFrom(int position) {
        ArrayList<File> files = new ArrayList<>();
        int start = 0;
        for (int i = 1; i < rowFiles.length; i++) {
            if (rowFiles[i].isFile()) {
                // start is the index within the list of files, not the row position. For rows
                // [..., dirA, x.mp3, y.mp3], tapping position 3 gives start 1.
                if (i == position) start = files.size();
                files.add(rowFiles[i]);
            }
        }
        long[] ids = getIdsByPath(getActivity(), files);
        // If the tapped file isn't in the media store, nothing plays.
        if (ids[start] == -1) return;
        ArrayList<Long> found = new ArrayList<>();
        int startInFound = 0;
        for (int i = 0; i < ids.length; i++) {
            // Files the store doesn't hold are dropped, so start is worked out again within the
            // kept ids. For ids [-1, 7, 9] with start 1, found is [7, 9] and startInFound is 0.
            if (i == start) startInFound = found.size();
            if (ids[i] != -1) found.add(ids[i]);
        }
        long[] list = new long[found.size()];
        for (int i = 0; i < list.length; i++) list[i] = found.get(i);
        Sangethasahayam.playAll(getActivity(), list, startInFound);
    }

    private void exitActionMode() {
        actionMode = false;
        // selectedPositions is still null before onCreateView runs.
        if (selectedPositions != null) {
            selectedPositions.clear();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            // Undoes the collapsing effect that was turned on at the first selection.
            abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), false);
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    private void inflateActionModeMenu() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            // Replaces the toolbar's menu with the selection actions.
            toolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    private void cancelLoadTask() {
        // A finished task is left in place; only a pending or running task is cancelled and
        // dropped.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // The Integer cast makes this remove(Object), which removes by value; remove(int)
            // would remove by index.
            selectedPositions.remove((Integer) position);
            // Deselecting the last row ends selection mode.
            if (selectedPositions.size() <= 0) {
                exitActionMode();
            }
        } else selectedPositions.add(position);
        ((Adapter_dir) recyclerView.getAdapter()).refreshPos(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only the folder is chosen here; the first listing starts in onActivityCreated, once the
        // view exists.
        currentFolder = getStartFolder();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAsynchTask();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While selecting, any rebuild of the options menu brings back the selection actions.
        if (actionMode) {
            inflateActionModeMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fra_album, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.rv);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) root.findViewById(R.id.fastscroller);
        // On older APIs the fast scroller is hidden but still wired up.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        selectedPositions = new ArrayList<>();

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            // Ignores positions that the current rowFiles doesn't cover.
            if (position < 0 || position >= rowFiles.length) return;
            if (actionMode) {
                // Row 0 can't be selected, so taps on it do nothing in selection mode.
                if (position > 0) toggleSelection(position);
            } else if (position == 0) {
                onBack();
            } else if (rowFiles[position].isDirectory()) {
                openFolder(rowFiles[position]);
            } else {
                // Posted so playback starts after the click callback returns.
                new Handler().post(() -> playFolderFrom(position));
            }
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            // The "..." row can't be selected.
            if (position <= 0 || position >= rowFiles.length) return true;
            if (!actionMode) {
                actionMode = true;
                inflateActionModeMenu();
            }
            toggleSelection(position);
            // The first selection turns on the toolbar's collapsing effect.
            if (selectedPositions.size() == 1)
                abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), true);
            return true;
        });
        return root;
    }

    @Override
    public void onDestroy() {
        // Cancelling in both teardown steps keeps a listing from finishing into a view that is
        // gone.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoadTask();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                // The songs of each selected row, in the order of selection.
                ArrayList<Long> songs = new ArrayList<>();
                // A folder row adds all its songs in path order, a file row adds its own id, and
                // rows with no stored songs add nothing.
                for (int position : selectedPositions) {
                    long[] ids = getRowSongIds(position);
                    if (ids != null) for (long id : ids) songs.add(id);
                }
                long[] list = new long[songs.size()];
                for (int i = 0; i < list.length; i++) list[i] = songs.get(i);
                Sangethasahayam.actionmodePressed(getActivity(), list, item.getItemId(), this::exitActionMode);
                break;
            case R.id.action_modecancel:
                exitActionMode();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void stickyClicked(View v) {
        // The toggle applies to the current folder. Pinning another folder replaces the old pin,
        // since both use the same key.
        if (isPinned())
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(KEY_STICKY).apply();
        else
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(KEY_STICKY, currentFolder.getAbsolutePath()).apply();
        Adapter_dir adapter = (Adapter_dir) recyclerView.getAdapter();
        if (adapter != null) {
            // The icon is worked out again from the preferences just written.
            adapter.setStickyIcon(isPinned() ? R.drawable.icon_pinned : R.drawable.icon_unpinned);
            adapter.refreshPos(0);
        }
    }

    @Override
    public void homeClicked(View v) {
        // Home goes to the pinned folder if it still exists, otherwise to the storage root.
        openFolder(getStartFolder());
    }

    /**
     * The popup entries follow the cases: play, play next, add to queue, add to playlist, delete.
     * No popup is shown when the row has no songs in the media store.
     */
    @Override
    public void rightMenuClicked(View v, int position) {
        final long[] songIds = getRowSongIds(position);
        if (songIds == null) return;
        String[] menulist = new String[]{getString(R.string.play), getString(R.string.playnext),
                getString(R.string.addtoqueue), getString(R.string.addtoplaylist), getString(R.string.delete)};
        animatedPopUp popUp = new animatedPopUp(getActivity(), v, menulist);
        popUp.setOnPopupClickListener((view, which) -> {
            switch (which) {
                case 0:
                    // Posted, like row taps, so the work runs after the popup callback returns.
                    new Handler().post(() -> Sangethasahayam.playAll(getActivity(), songIds, 0));
                    break;
                case 1:
                    new Handler().post(() -> Sangethasahayam.addToCurrentPlaylist(getActivity(), songIds, MediaPlaybackService.NEXT));
                    break;
                case 2:
                    new Handler().post(() -> Sangethasahayam.addToCurrentPlaylist(getActivity(), songIds, 3));
                    break;
                case 3:
                    new Handler().post(() -> Sangethasahayam.addToPlaylist(getActivity(), songIds));
                    break;
                case 4:
                    // Deletion runs at once instead of being posted.
                    Sangethasahayam.deleteSongsByIds(getActivity(), songIds);
                    break;
            }
        });
        popUp.showPopUp();
    }

    /**
     * Lists the current folder again; an unfinished earlier listing is cancelled.
     */
    public void refreshAsynchTask() {
        // AsyncTask skips onPostExecute for a cancelled task, so only the new listing below fills
        // the list.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new FolderLoadTask(currentFolder);
        loadTask.execute();
    }

    private final class FolderLoadTask extends AsyncTask<Void, Void, File[]> {
        private final File folder;

        private FolderLoadTask(File folder) {
            this.folder = folder;
        }

        @Override
        protected File[] doInBackground(Void... params) {
            // Runs off the main thread and touches only the file system.
            return listFolder(folder);
        }

        @Override
        protected void onPostExecute(File[] rows) {
            // Skips the result if the task was cancelled or the view was never created.
            if (isCancelled() || rows == null || recyclerView == null) return;
            int index = -1;
            int top = 0;
            if (!scrollToTop) {
                // Before the adapter is replaced, the first visible row and its pixel offset are
                // saved, so relisting the same folder keeps the scroll position.
                index = layoutManager.findFirstVisibleItemPosition();
                View first = recyclerView.getChildAt(0);
                if (first != null) top = first.getTop() - recyclerView.getPaddingTop();
            }
            scrollToTop = false;
            rowFiles = rows;
            String[] names = new String[rows.length];
            // Row 0 always shows "...", even when its parent entry is null.
            names[0] = "...";
            for (int i = 1; i < rows.length; i++) names[i] = rows[i].getName();
            // A new adapter is built for each listing, sharing the same selectedPositions list.
            Adapter_dir adapter = new Adapter_dir(names, selectedPositions);
            adapter.setListener(F_lib_fod_list.this);
            adapter.setFolderColor(MyApplication.getSecColor());
            adapter.setStickyIcon(isPinned() ? R.drawable.icon_pinned : R.drawable.icon_unpinned);
            recyclerView.setAdapter(adapter);
            if (index != -1) {
                // The offset puts a partly scrolled row back exactly where it was.
                layoutManager.scrollToPositionWithOffset(index, top);
            }
        }
    }
}
