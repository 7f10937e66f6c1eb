/*
 * Shows the device's albums in a scrolling grid, loading them off the main thread, and lets the
 * user open an album, act on a single album from its popup, or long-press into a multi-select mode
 * whose toolbar actions apply to the songs of every selected album. refreshAsynchTask starts an
 * AlbumLoadTask, which fetches a cursor in the background. On the main thread the task wraps that
 * cursor in a fresh adapter and restores the previous scroll position. The selectedAlbums list is
 * created in onCreateView and shared by the click handlers, every adapter built by the task, and
 * getSelectedAlbums. selectionMode decides both what a tap does and which menu the toolbar shows.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.adapter_album_recyclerview;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.RecyclerViewFastScroller;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.animatedPopUp;

import java.util.ArrayList;

public class F_lib_abm_grid extends Fragment implements adapter_album_recyclerview.menuClick, Sangethasahayam.Defs {

    /**
     * The most recent load. It is replaced by refreshAsynchTask and cleared by cancelAsyncTask
     * only when it was still running.
     */
    private AlbumLoadTask loadTask;
    private RecyclerView recyclerView;
    /**
     * True from the first long press until exitSelectionMode. While set, taps toggle selection
     * instead of opening an album, and the toolbar shows the action-mode menu.
     */
    private boolean selectionMode = false;
    /**
     * Title of the last row touched; each tap, long press and popup click overwrites it.
     */
    private String selectedAlbum;
    private GridLayoutManager layoutManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the view exists, because onPostExecute uses recyclerView and
        // layoutManager.
        refreshAsynchTask();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(abyutils.getColumnCount(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, neither onCreateOptionsMenu nor onOptionsItemSelected would be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (selectionMode) {
            // In selection mode, the action items go straight into the toolbar's own menu rather
            // than into the menu passed in.
            inflateActionModeMenu();
        } else inflater.inflate(R.menu.menu_album, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_album, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);

        final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        // The scroller is hidden when MainActivity.isApi11 is false, but it is still wired to the
        // list below.
        if (!MainActivity.isApi11) fastScroller.setVisibility(View.GONE);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        layoutManager = new GridLayoutManager(getActivity(), abyutils.getColumnCount(getActivity()));
        recyclerView.setLayoutManager(layoutManager);

        // One list serves the life of the view, and every adapter receives this same reference.
        // Toggling an entry here, then calling refreshPos, changes what that row draws.
        selectedAlbums = new ArrayList<>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            // Rows are keyed by the title text shown in txt_album, not by position or id.
            selectedAlbum = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
            if (selectionMode) {
                if (selectedAlbums != null) {
                    if (selectedAlbums.contains(selectedAlbum)) {
                        selectedAlbums.remove(selectedAlbum);
                        // Removing the last selected title ends selection mode.
                        if (selectedAlbums.size() <= 0) {
                            exitSelectionMode();
                        }
                    } else selectedAlbums.add(selectedAlbum);

                    ((adapter_album_recyclerview) F_lib_abm_grid.this.recyclerView.getAdapter()).refreshPos(position);
                }
            } else {
                // Outside selection mode, a tap opens the album's songs in the host's detail view,
                // but only when the host is MainActivity.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).fillDetaildata(Sangethasahayam.getSongCursorForArtiAlbu(getActivity(), selectedAlbum, 101), selectedAlbum);
            }
        });


        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
            selectedAlbum = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
            // The first long press enters selection mode and swaps the toolbar menu before the row
            // is toggled. A later long press on a selected row deselects it, which may end the
            // mode.
            if (!selectionMode) {
                selectionMode = true;
                inflateActionModeMenu();
            }
            if (selectedAlbums != null) {
                if (selectedAlbums.contains(selectedAlbum)) {
                    selectedAlbums.remove(selectedAlbum);
                    if (selectedAlbums.size() <= 0) {
                        exitSelectionMode();
                    }
                } else selectedAlbums.add(selectedAlbum);
                ((adapter_album_recyclerview) F_lib_abm_grid.this.recyclerView.getAdapter()).refreshPos(position);

                // This runs whenever a long press leaves exactly one title selected, for example
                // on the first selection or when going from two to one. exitSelectionMode turns
                // the effect off again.
                if (selectedAlbums.size() == 1)
                    abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), true);
            }
            return true;
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        cancelAsyncTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling first means a late load's cursor goes to onCancelled and is closed there, not
        // attached to a view being torn down.
        cancelAsyncTask();
        // The last list's cursor is closed with the view; a new view loads a new one.
        if (recyclerView.getAdapter() != null) ((adapter_album_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every listed id; only unknown items return false, so other handlers can
        // take them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist: {
                // All six actions share one path: song ids are gathered from the selected titles,
                // and the action receives a callback that leaves selection mode when it is done.
                final long[] songsIds = Sangethasahayam.getSongsIdsFromAlbumArtistNames(getActivity(),
                        getSelectedAlbums(), 101);
                Sangethasahayam.actionmodePressed(getActivity(), songsIds, item.getItemId(), () -> exitSelectionMode());
                break;
            }
            case R.id.action_modecancel:
                exitSelectionMode();
                break;
            case R.id.action_defaulto:
                // Each sort item stores a sort key and reloads. The selection survives because the
                // new adapter gets the same list.
                Sangethasahayam.setAlbumSortOrder(getActivity(), "album_key");
                refreshAsynchTask();
                break;
            case R.id.action_album:
                Sangethasahayam.setAlbumSortOrder(getActivity(), "album");
                refreshAsynchTask();
                break;
            case R.id.action_artist:
                Sangethasahayam.setAlbumSortOrder(getActivity(), "artist");
                refreshAsynchTask();
                break;
            case R.id.action_songsn:
                Sangethasahayam.setAlbumSortOrder(getActivity(), "numsongs");
                refreshAsynchTask();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void exitSelectionMode() {
        selectionMode = false;
        // The list is null only before onCreateView has run.
        if (selectedAlbums != null) {
            selectedAlbums.clear();
            // A full rebind clears the highlight on every row, not just the visible one that
            // changed.
            recyclerView.getAdapter().notifyDataSetChanged();
            abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), false);
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    private void inflateActionModeMenu() {
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Clearing first makes the action items replace the current toolbar items instead of
            // being appended to them.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    private void cancelAsyncTask() {
        // A finished task is left referenced; only a running one is cancelled and dropped.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public String[] getSelectedAlbums() {
        // Returns a new array, so callers cannot change the live selection through it.
        return selectedAlbums.toArray(new String[selectedAlbums.size()]);
    }

    private ArrayList<String> selectedAlbums = null;

    @Override
    public void menuClicked(View v, final int pos) {
        selectedAlbum = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
        // The popup works on this one album's songs, independent of any multi-selection.
        final long[] songIds = Sangethasahayam.getSongsIdsFromAlbum_name(getActivity(), selectedAlbum);

        // No popup is shown when the song-id lookup returns null.
        if (selectedAlbum != null && songIds != null) {
            String[] menulist = new String[]{getActivity().getResources().getString(R.string.play)
                    , getActivity().getResources().getString(R.string.playnext)
                    , getActivity().getResources().getString(R.string.addtoqueue)
                    , getActivity().getResources().getString(R.string.addtoplaylist)
                    , getActivity().getResources().getString(R.string.delete)};

            animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), menulist);
            popUp.setOnPopupClickListener((view, which) -> {
                switch (which) {
                    case 0:
                        // The play and queue actions are posted to run after the popup's click
                        // callback returns; delete at index 4 runs at once.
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
                        Sangethasahayam.deleteSongsByIds(getActivity(), songIds);
                        break;
                }
            });
            popUp.showPopUp();
        }
    }

    public void refreshAsynchTask() {
        // A running load is cancelled, so its cursor reaches onCancelled rather than
        // onPostExecute; the new task then takes its place.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new AlbumLoadTask();
        loadTask.execute();
    }

    /**
     * A raw AsyncTask whose Object result is the album cursor, cast back in onPostExecute and
     * onCancelled.
     */
    private final class AlbumLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return Sangethasahayam.getCursorArtiAlbuGend(getActivity(), 101);
        }

        @Override
        protected void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);
            // A null cursor leaves the current adapter and scroll position untouched.
            if (isCancelled() || cursor == null) {
                return;
            }
            // Records the first visible row and its offset from the top padding. For example, row
            // 12 with child top 40 and padding 16 gives an offset of 24, so
            // scrollToPositionWithOffset(12, 24) puts that row back in the same place on the new
            // adapter.
            int mFirstVisibleItem = -1;
            int mFirstVisibleItemTop = 0;
            try {
                mFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                View firstChildView = recyclerView.getChildAt(0);
                if (firstChildView != null)
                    mFirstVisibleItemTop = firstChildView.getTop() - recyclerView.getPaddingTop();
            } catch (Exception ex) {
                // On failure the offset becomes -1, but any position already read is kept and
                // still used below.
                mFirstVisibleItemTop = -1;
                ex.printStackTrace();
            }
            // Every load builds a new adapter around the same selectedAlbums list, so selections
            // survive a reload or a sort change. The replaced adapter's cursor is closed.
            if (recyclerView.getAdapter() != null) ((adapter_album_recyclerview) recyclerView.getAdapter()).changeCursor(null);
            adapter_album_recyclerview adapter = new adapter_album_recyclerview(getActivity(), ((Cursor) cursor), selectedAlbums);
            adapter.setMmenuClick(F_lib_abm_grid.this);
            recyclerView.setAdapter(adapter);

            // -1 means no visible row, such as an empty grid, so no scroll is restored.
            if (mFirstVisibleItem != -1) {
                layoutManager.scrollToPositionWithOffset(mFirstVisibleItem, mFirstVisibleItemTop);
            }
        }

        @Override
        protected void onCancelled(Object cursor) {
            // A cancelled load's cursor is not shown, so it is closed here.
            if (cursor != null) ((Cursor) cursor).close();
        }
    }
}
