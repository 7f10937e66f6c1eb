/*
 * Shows the device's song list from a cursor that SongCursorLoader fetches off the main thread. It
 * also offers a popup of actions for one song and a multi-select mode that starts with a long
 * press. refreshAsynchTask starts a load, and onPostExecute swaps in a new adapter while keeping
 * the scroll position. A cancelled load closes its cursor. The selectionMode flag and the
 * selectedItems list of adapter positions are shared by the click handlers, the toolbar menu code
 * and every adapter the loader builds. Loading starts in onActivityCreated, after onCreateView has
 * set recyclerView and layoutManager, which onPostExecute relies on.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.solvalor.plyr.mp3.black.adapter.adapter_details_recyclerview;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.RecyclerViewFastScroller;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.animatedPopUp;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements menuClick so that each adapter built by the loader can send row menu taps back to
 * menuClicked.
 */
public class F_lib_mi_song_list extends Fragment implements adapter_details_recyclerview.menuClick, Sangethasahayam.Defs {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Holds adapter positions, not song ids, and is created in onCreateView, so it is null before
     * then. The same list object is handed to each new adapter.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * The most recent loader. refreshAsynchTask replaces it, and cancelLoadTask sets it to null
     * after cancelling.
     */
    private SongCursorLoader loadTask;

    /**
     * True from the first long press until exitSelectionMode runs.
     */
    private boolean selectionMode = false;

    /**
     * Replaces the activity toolbar's menu with the action-mode menu, and does nothing when no
     * toolbar is found. onCreateOptionsMenu calls it too, so a menu rebuild during selection keeps
     * the action-mode items.
     */
    private void inflateActionModeMenu() {

        Toolbar tool = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (tool != null) {
            tool.getMenu().clear();
            tool.inflateMenu(R.menu.action_mode_menu_for_fragments);

        }
    }

    /**
     * The flag is cleared before supportInvalidateOptionsMenu, so the rebuilt menu no longer
     * inflates the action-mode items. Every row is redrawn because any number of them may have
     * been highlighted.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        if (selectedItems != null) {
            selectedItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), false);
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }


    /**
     * Only a pending or running task is cancelled. cancel(true) may interrupt doInBackground, and
     * a cursor produced anyway is closed in onCancelled.
     */
    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns the live list, so callers see later changes to the selection.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }


    @Override
    public void menuClicked(final View v, final int position) {


        // The order of these labels fixes the popup indices used by the switch below: 0 play, 1
        // play next, 2 queue one, 3 queue all, 4 playlist, 5 send, 6 delete, 7 cut, 8 search, 9
        // ringtone, 10 details. Reordering one means changing the other.
        final String items[] = {getResources().getString(R.string.play), getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send),
                getResources().getString(R.string.delete), getResources().getString(R.string.cut),
                getResources().getString(R.string.search_hint),
                getResources().getString(R.string.setasringtone), getResources().getString(R.string.details)
        };

        Cursor c = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
        // With no cursor or an empty one, no popup is shown.
        if (c == null || c.getCount() <= 0)
            return;
        try {
            c.moveToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Title and id are read now, while the cursor sits on the tapped row. The click listener
        // uses these captured values, not the cursor's later position.
        final String name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
        final long id = (c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)));
        // The whole cursor is captured so that "play" and "queue all" can collect every song id.
        final Cursor cursor = c;

        final animatedPopUp popup = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);

        popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
            @Override
            public void onPopUpClicked(View v, int pos) {
                switch (pos) {

                    case 0:
                        // Posting defers the work until after the popup click returns. "Play"
                        // queues every id and starts at the tapped index, so tapping row 4 starts
                        // playback at the fifth song.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Sangethasahayam.playAll(getActivity(), Sangethasahayam.getSongsIdsFromCursor(getActivity(), cursor), position);
                            }
                        });
                        break;
                    case 1:
                        // Play next inserts the single id with MediaPlaybackService.NEXT. Cases 2
                        // and 3 both pass mode 3, one with this id and one with all ids.
                        Sangethasahayam.addToCurrentPlaylist(getActivity(), new long[]{id}, MediaPlaybackService.NEXT);
                        break;
                    case 2:
                        Sangethasahayam.addToCurrentPlaylist(getActivity(), new long[]{id}, 3);
                        break;
                    case 3:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Sangethasahayam.addToCurrentPlaylist(getActivity(), Sangethasahayam.getSongsIdsFromCursor(getActivity(), cursor), 3);
                            }
                        });
                        break;

                    case 4:
                        Sangethasahayam.addToPlaylist(getActivity(), new long[]{id});
                        break;
                    case 5:
                        Sangethasahayam.sendSongbyId(getActivity(), new long[]{id});
                        break;
                    case 6:
                        Sangethasahayam.deleteSongsByIds(getActivity(), new long[]{id});
                        break;
                    // The cases are not in numeric order, and 7 is handled last. Any index outside
                    // 0 to 10 does nothing.
                    case 8:
                        Sangethasahayam.songThirayukaIntentil(getActivity(), id);
                        break;

                    case 9:
                        Sangethasahayam.setRingtone(getActivity(), id, name);
                        break;

                    case 10:
                        Sangethasahayam.getSongDetailsFrmId(getActivity(), id);
                        break;
                    case 7:
                        Sangethasahayam.cutSong(getActivity(), id);
                        break;


                }
            }
        });
        popup.showPopUp();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starting here ensures that the views set up in onCreateView exist before the load can
        // finish.
        refreshAsynchTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (selectionMode) {
            inflateActionModeMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fra_album, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.rv);
        RecyclerViewFastScroller fastscroller = (RecyclerViewFastScroller) root.findViewById(R.id.fastscroller);

        // The fast scroller is hidden when isApi11 is false, but it is still attached to the list.
        if (!MainActivity.isApi11) {
            fastscroller.setVisibility(View.GONE);
        }
        fastscroller.setRecyclerView(recyclerView);
        fastscroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);


        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        // A fresh, empty selection is made for each view, and the loader passes it to the adapter
        // it builds.
        selectedItems = new ArrayList<>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                                                                        @Override
                                                                        public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                                                                            // In selection mode a tap toggles the row, and
                                                                            // removing the last selected row leaves selection
                                                                            // mode.
                                                                            if (selectionMode) {
                                                                                if (selectedItems.contains(position))
                                                                                {
                                                                                    // The Integer cast selects remove(Object). With the
                                                                                    // list [5] and position 5, remove(5) would be read
                                                                                    // as index 5 and throw.
                                                                                    selectedItems.remove((Integer) position);

                                                                                    if (selectedItems.size() <= 0)
                                                                                        exitSelectionMode();
                                                                                }
                                                                                else selectedItems.add(position);

                                                                                ((adapter_details_recyclerview) F_lib_mi_song_list.this.recyclerView.getAdapter()).refreshPos(position);
                                                                            } else {
                                                                                // Outside selection mode a tap plays the whole list
                                                                                // from the tapped position, posted like the popup's
                                                                                // play action.
                                                                                final Cursor cursor = ((adapter_details_recyclerview) F_lib_mi_song_list.this.recyclerView.getAdapter()).getCursor();
                                                                                if (cursor != null) {
                                                                                    new Handler().post(new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                            Sangethasahayam.playAll(getActivity(), Sangethasahayam.getSongsIdsFromCursor(getActivity(), cursor), position);
                                                                                        }

                                                                                    });

                                                                                }
                                                                            }
                                                                        }
                                                                    }
        );

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                // A long press enters selection mode if needed and then toggles the row, just as a
                // tap does during selection.
                if (!selectionMode) {
                    selectionMode = true;
                    inflateActionModeMenu();
                }
                if (selectedItems != null) {
                    if (selectedItems.contains(position)) {
                        selectedItems.remove((Integer) position);

                        if (selectedItems.size() <= 0)
                            exitSelectionMode();

                    } else {
                        selectedItems.add(position);

                    }
                    ((adapter_details_recyclerview) F_lib_mi_song_list.this.recyclerView.getAdapter()).refreshPos(position);
                    int size = selectedItems.size();

                    // The collapsing effect is turned on whenever the count is exactly one, either
                    // after the first pick or after dropping from two picks to one.
                    if (size == 1) {
                        abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), true);
                    }

                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;

            }
        });

        return root;
    }


    @Override
    public void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        // Stops a pending load from touching recyclerView and layoutManager after the view is
        // gone; onDestroy repeats this, and the status check makes the second call harmless.
        // The last list's cursor is closed with the view; a new view loads a new one.
        cancelLoadTask();
        // The cast assumes the loader's adapter type, and a view with no adapter yet is skipped.
        if (recyclerView.getAdapter() != null) ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled ids return true, and anything else returns false so that other menu handlers can
        // take it.
        boolean stopNow = true;
        switch (item.getItemId()) {

            case R.id.action_modecancel:
                exitSelectionMode();
                break;
            // These six actions share one path. actionmodePressed picks the behaviour from the
            // item id, and the callback leaves selection mode once it finishes. With no cursor,
            // the selection is kept.
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    // Converts the selected positions to song ids using the current cursor.
                    long songs[] = Sangethasahayam.getSongsIdsFromCursorAtPostions(getActivity(), cursor, getSelectedItems());
                    Sangethasahayam.actionmodePressed(getActivity(), songs, item.getItemId(), new Sangethasahayam.actionmodeCompleted() {
                        @Override
                        public void oncomplete() {
                            exitSelectionMode();
                        }
                    });
                }
                break;
            default:
                stopNow = false;
        }
        return stopNow;
    }


    /**
     * Cancels any unfinished load and starts a new one. The field is not set to null because it is
     * reassigned at once. It is public so a reload can be requested from outside.
     */
    public void refreshAsynchTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new SongCursorLoader();
        loadTask.execute();

    }


    /**
     * A raw AsyncTask, so the result travels as Object and is cast to Cursor when used.
     */
    private final class SongCursorLoader extends AsyncTask {


        private SongCursorLoader() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs on a background thread, and its result goes to onPostExecute or onCancelled.
            return Sangethasahayam.getAllminiSongCursor(getActivity());
        }

        @Override
        protected void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);
            // A null result leaves the current list and adapter untouched.
            if (isCancelled() || cursor == null)
                return;
            int index = -1;
            int top = -1;

            // remember the scroll position so it can be restored after the adapter is replaced
            try {
                // For example, if row 12 is first visible and sits 30 px above the padding edge,
                // index is 12 and top is -30. scrollToPositionWithOffset(12, -30) then puts it
                // back in place.
                index = layoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                // The offset is measured from the top padding. When no child view exists, it falls
                // back to 0.
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The replaced adapter's cursor is closed.
            if (recyclerView.getAdapter() != null) ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
            // The new adapter shares selectedItems, so the current selection carries over to it.
            adapter_details_recyclerview adptr = new adapter_details_recyclerview(getActivity(), (Cursor) cursor, selectedItems);
            adptr.setMmenuClick(F_lib_mi_song_list.this);
            adptr.setFolderColor(MyApplication.getSecColor());

            recyclerView.setAdapter(adptr);

            // index stays -1 when nothing was visible or the lookup threw, and then no scroll
            // restore is attempted.
            if (index != -1) {
                layoutManager.scrollToPositionWithOffset(index, top);
            }

        }

        @Override
        protected void onCancelled(Object cursor) {
            // A cancelled load's cursor is not shown, so it is closed here.
            if (cursor != null) ((Cursor) cursor).close();
        }
    }

}
