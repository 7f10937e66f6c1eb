/*
 * Lists recently added songs from a cursor and lets the user play, queue, share or edit them,
 * either one at a time from a row popup or in bulk through a selection mode. RecentSongsLoadTask
 * fetches the cursor off the main thread. Its onPostExecute swaps the cursor into a new adapter
 * while keeping the scroll position. Taps and long presses share the inActionMode flag and the
 * selectedPositions list: a long press enters selection mode and switches the toolbar to the
 * action menu, and taps then toggle rows. onOptionsItemSelected turns the selected positions into
 * song ids for Sangethasahayam, and clearSelection is the only code that ends selection mode.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

public class F_recent_songs extends Fragment implements adapter_details_recyclerview.menuClick, Sangethasahayam.Defs {
    private LinearLayoutManager layoutManager;
    private RecentSongsLoadTask loadTask;
    /**
     * True while rows are being selected; it is set by the first long press and reset only by
     * clearSelection.
     */
    private boolean inActionMode = false;
    private RecyclerView recyclerView;
    /**
     * Adapter positions of the selected rows, in the order they were picked. The same list object
     * is passed to each new adapter and returned by getSelectedItems.
     */
    private ArrayList<Integer> selectedPositions;

    /**
     * Leaves selection mode: it empties the list, redraws all rows and turns the toolbar's
     * collapsing effect back off. It then asks for the options menu to be rebuilt, and because the
     * flag is now false the rebuild skips showActionMenu.
     */
    private void clearSelection() {
        this.inActionMode = false;
        if (this.selectedPositions != null) {
            this.selectedPositions.clear();
            this.recyclerView.getAdapter().notifyDataSetChanged();
            abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), false);
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Replaces the toolbar's items with the action mode menu, and does nothing if the activity has
     * no toolbar.
     */
    private void showActionMenu() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    private void cancelLoad() {
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    /**
     * Returns the field itself, not a copy, so callers see later toggles.
     */
    public List<Integer> getSelectedItems() {
        return this.selectedPositions;
    }

    /**
     * The label order fixes the meaning of which below: 0 play, 1 play next, 2 add to queue, 3 add
     * all to queue, 4 add to playlist, 5 send, 6 delete, 7 cut, 8 the search_hint label, 9
     * ringtone, 10 details.
     */
    public void menuClicked(View view, final int position) {
        String[] items = new String[]{getResources().getString(R.string.play), getResources().getString(R.string.playnext), getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall), getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send), getResources().getString(R.string.delete), getResources().getString(R.string.cut), getResources().getString(R.string.search_hint), getResources().getString(R.string.setasringtone), getResources().getString(R.string.details)};
        final Cursor cursor = ((adapter_details_recyclerview) this.recyclerView.getAdapter()).getCursor();
        // A missing or empty cursor shows no popup.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // The cursor is moved to the tapped row before the reads below, so title and
                // songId are captured now and the popup actions use them even if the cursor moves
                // later.
                cursor.moveToPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            final String title = cursor.getString(cursor.getColumnIndex("title"));
            final long songId = cursor.getLong(cursor.getColumnIndex("_id"));
            animatedPopUp popUp = new animatedPopUp(getActivity(), view.findViewById(R.id.img_menu), items);
            popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                public final void onPopUpClicked(View view, int which) {
                    switch (which) {
                        case 0:
                            new Handler().post(new Runnable() {
                                public final void run() {
                                    // Plays every song in the cursor, starting at the tapped row;
                                    // the cursor is read inside the posted runnable, after the
                                    // popup click has returned.
                                    Sangethasahayam.playAll(getActivity(), Sangethasahayam.getSongsIdsFromCursor(getActivity(), cursor), position);
                                }
                            });
                            break;
                        case 1:
                            // NEXT means play next and mode 3 add to queue, the same codes the
                            // playlist fragment uses.
                            Sangethasahayam.addToCurrentPlaylist(getActivity(), new long[]{songId}, MediaPlaybackService.NEXT);
                            break;
                        case 2:
                            Sangethasahayam.addToCurrentPlaylist(getActivity(), new long[]{songId}, 3);
                            break;
                        case 3:
                            new Handler().post(new Runnable() {
                                public final void run() {
                                    // Queues every song in the list, not just the tapped one,
                                    // using the same add-to-queue mode as case 2.
                                    Sangethasahayam.addToCurrentPlaylist(getActivity(), Sangethasahayam.getSongsIdsFromCursor(getActivity(), cursor), 3);
                                }
                            });
                            break;
                        case 4:
                            // Cases 4 to 10 act on the single captured songId, and setRingtone
                            // also takes the captured title.
                            Sangethasahayam.addToPlaylist(getActivity(), new long[]{songId});
                            break;
                        case 5:
                            Sangethasahayam.sendSongbyId(getActivity(), new long[]{songId});
                            break;
                        case 6:
                            Sangethasahayam.deleteSongsByIds(getActivity(), new long[]{songId});
                            break;
                        case 7:
                            Sangethasahayam.cutSong(getActivity(), songId);
                            break;
                        case 8:
                            Sangethasahayam.songThirayukaIntentil(getActivity(), songId);
                            break;
                        case 9:
                            Sangethasahayam.setRingtone(getActivity(), songId, title);
                            break;
                        case 10:
                            Sangethasahayam.getSongDetailsFrmId(getActivity(), songId);
                            break;
                    }
                }
            });
            popUp.showPopUp();
        }
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        refreshAsynchTask();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are not called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // When supportInvalidateOptionsMenu rebuilds the menu, the action menu is put back only
        // while selecting.
        if (this.inActionMode) {
            showActionMenu();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fra_album, viewGroup, false);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        RecyclerViewFastScroller recyclerViewFastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        // The scroller is still wired to the list below even when hidden.
        if (!MainActivity.isApi11) {
            recyclerViewFastScroller.setVisibility(View.GONE);
        }
        recyclerViewFastScroller.setRecyclerView(this.recyclerView);
        recyclerViewFastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        this.layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A fresh, empty selection is made for each view, and the adapter built later receives
        // this list.
        this.selectedPositions = new ArrayList<>();
        ItemClickSupport.addTo(this.recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            public final void onItemClicked(RecyclerView recyclerView, final int position, View view) {
                // In selection mode a tap only toggles the row and redraws it; playback never
                // starts from here.
                if (inActionMode) {
                    // Toggle selection; leaving action mode when nothing is selected
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(Integer.valueOf(position));
                        if (selectedPositions.size() <= 0) {
                            // Example: with selection [3], tapping row 3 empties the list, so
                            // clearSelection runs.
                            clearSelection();
                        }
                    } else {
                        selectedPositions.add(position);
                    }
                    ((adapter_details_recyclerview) F_recent_songs.this.recyclerView.getAdapter()).refreshPos(position);
                    return;
                }
                // Outside selection mode a tap plays the whole list from the tapped row, using the
                // cursor the adapter currently holds.
                final Cursor cursor = ((adapter_details_recyclerview) F_recent_songs.this.recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    new Handler().post(new Runnable() {
                        public final void run() {
                            Sangethasahayam.playAll(getActivity(), Sangethasahayam.getSongsIdsFromCursor(getActivity(), cursor), position);
                        }
                    });
                }
            }
        });
        ItemClickSupport.addTo(this.recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            public final boolean onItemLongClicked(RecyclerView recyclerView, int position, View view) {
                // The first long press switches modes and shows the action menu; later long
                // presses toggle rows just as taps do in selection mode.
                if (!inActionMode) {
                    inActionMode = true;
                    showActionMenu();
                }
                if (selectedPositions != null) {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(Integer.valueOf(position));
                        if (selectedPositions.size() <= 0) {
                            clearSelection();
                        }
                    } else {
                        selectedPositions.add(position);
                    }
                    ((adapter_details_recyclerview) F_recent_songs.this.recyclerView.getAdapter()).refreshPos(position);
                    // Example: a long press on row 4 with nothing selected gives [4], whose size
                    // of 1 turns the effect on. Adding a second row makes the size 2 and leaves
                    // the effect as it is.
                    if (selectedPositions.size() == 1) {
                        abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), true);
                    }
                }
                return true;
            }
        });
        return rootView;
    }

    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    public void onDestroyView() {
        cancelLoad();
        // The last list's cursor is closed with the view; a new view loads a new one.
        if (this.recyclerView.getAdapter() != null) ((adapter_details_recyclerview) this.recyclerView.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.action_addtoplaylist:
            case R.id.action_addtoqueue:
            case R.id.action_delete:
            case R.id.action_playnextc:
            case R.id.action_playselecd:
            case R.id.action_shareslctd:
                // All six bulk actions share this path. The selected positions are mapped through
                // the cursor to song ids, and the menu item id tells actionmodePressed which
                // action to run. Its completion callback then leaves selection mode.
                Cursor cursor = ((adapter_details_recyclerview) this.recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    Sangethasahayam.actionmodePressed(getActivity(), Sangethasahayam.getSongsIdsFromCursorAtPostions(getActivity(), cursor, getSelectedItems()), menuItem.getItemId(), new Sangethasahayam.actionmodeCompleted() {
                        public final void oncomplete() {
                            clearSelection();
                        }
                    });
                }
                // The item counts as handled even when the cursor is null and nothing runs.
                handled = true;
                break;
            case R.id.action_modecancel:
                clearSelection();
                handled = true;
                break;
            default:
                // Items not listed return false, so normal menu processing continues for them.
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Public so that other code can request a refresh. Any unfinished load is cancelled, and its
     * cursor is then released through onCancelled.
     */
    public void refreshAsynchTask() {
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new RecentSongsLoadTask();
        this.loadTask.execute();
    }

    private final class RecentSongsLoadTask extends AsyncTask {
        private RecentSongsLoadTask() {
        }

        protected final Object doInBackground(Object... params) {
            // Runs off the main thread and returns the cursor as given, which may be null.
            return Sangethasahayam.getRecentSongCursor(getActivity());
        }

        protected final void onPostExecute(Object cursor) {
            // offset stays 0 when the list has no child views yet.
            int offset = 0;
            super.onPostExecute(cursor);
            if (!isCancelled() && cursor != null) {
                // Remember the scroll position so it survives the adapter swap
                int firstVisible = -1;
                try {
                    // Returns -1 when nothing is laid out, as on the first load, which skips the
                    // scroll restore below.
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    View childAt = recyclerView.getChildAt(0);
                    if (childAt != null) {
                        // Distance of the first child's top from the padded edge, usually zero or
                        // negative. Example: a top of -30 with padding 0 gives an offset of -30,
                        // so the list returns to the same partly scrolled row.
                        offset = childAt.getTop() - recyclerView.getPaddingTop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure offset becomes -1, and firstVisible keeps whatever was read
                    // before the exception.
                    offset = -1;
                }
                // The replaced adapter's cursor is closed.
                if (recyclerView.getAdapter() != null) ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
                // The new adapter receives selectedPositions, so a selection made before the
                // reload is kept at the same positions.
                adapter_details_recyclerview adapter_details_recyclerview = new adapter_details_recyclerview(getActivity(), (Cursor) cursor, selectedPositions);
                adapter_details_recyclerview.setMmenuClick(F_recent_songs.this);
                adapter_details_recyclerview.setFolderColor(MyApplication.getSecColor());
                recyclerView.setAdapter(adapter_details_recyclerview);
                // Restores the saved position only when one was found, so the first load starts at
                // the top.
                if (firstVisible != -1) {
                    layoutManager.scrollToPositionWithOffset(firstVisible, offset);
                }
            }
        }

        protected final void onCancelled(Object cursor) {
            // A cancelled load's cursor is not shown, so it is closed here.
            if (cursor != null) ((Cursor) cursor).close();
        }
    }
}
