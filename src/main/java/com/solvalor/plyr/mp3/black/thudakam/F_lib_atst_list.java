/*
 * Shows every artist from a background query in a list, and lets the user act on one artist
 * through a row popup or on several through a selection mode. onActivityCreated starts
 * ArtistLoadTask, whose result is bound to the RecyclerView and layout manager that onCreateView
 * made; each finished load replaces the adapter and keeps the scroll spot. A long press sets
 * inActionMode and starts filling the selectedArtists list of names, which later taps toggle;
 * onCreateOptionsMenu reads the flag to pick the toolbar menu. Selection-mode menu items turn the
 * chosen names into song ids and call exitActionMode when done, while sort items save a new order
 * and reload.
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
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.adapter_artist_recyclerview;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.RecyclerViewFastScroller;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.animatedPopUp;

import java.util.ArrayList;

/**
 * Fragment that shows all artists.
 */
public class F_lib_atst_list extends Fragment implements adapter_artist_recyclerview.menuClick, Sangethasahayam.Defs {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The latest load; cancelLoadTask clears it only if it was still running, so a finished task
     * may stay referenced.
     */
    private ArtistLoadTask artistTask;
    /**
     * Name of the artist last tapped, long-pressed or opened from a row menu, read from the row's
     * artist text.
     */
    private String selectedArtist;
    /**
     * Names chosen in selection mode; created empty in onCreateView and handed to each new adapter
     * along with the cursor, so a reload keeps the choices.
     */
    private ArrayList<String> selectedArtists = null;
    /**
     * True from the first long press until exitActionMode; decides which menu onCreateOptionsMenu
     * builds.
     */
    private boolean inActionMode = false;

    public F_lib_atst_list() {
    }

    /**
     * Replaces the activity toolbar's items with the selection-mode menu directly on the toolbar;
     * does nothing if the activity has no toolbar view.
     */
    private void setActionModeMenu() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    /**
     * Leaves selection mode: the flag is cleared, the chosen names are dropped and every row is
     * redrawn so none stays marked, and the collapsing toolbar effect is switched off.
     * Invalidating the options menu rebuilds it through onCreateOptionsMenu, which now inflates
     * the artist menu because the flag is false.
     */
    private void exitActionMode() {
        inActionMode = false;
        if (selectedArtists != null) {
            selectedArtists.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), false);

        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Cancels only a load that has not finished; the cancelled task closes its own cursor in
     * onCancelled.
     */
    private void cancelLoadTask() {
        if (artistTask != null && artistTask.getStatus() != AsyncTask.Status.FINISHED) {
            artistTask.cancel(true);
            artistTask = null;
        }
    }

    /**
     * Copies the chosen names into an array in the order they were picked; the list exists only
     * after onCreateView has run.
     */
    public String[] getSelectedArtists() {
        return selectedArtists.toArray(new String[selectedArtists.size()]);
    }


    /**
     * Called from the adapter's row menu button. The song ids are fetched once here, before the
     * popup shows, so every popup action works on the same array; when no ids come back no popup
     * appears.
     */
    @Override
    public void menuClicked(View v, int pos) {
        selectedArtist = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
        final long[] songIds = Sangethasahayam.getSongsIdsFromArtist_name(getActivity(), selectedArtist);
        if (selectedArtist == null || songIds == null) {
            return;
        }
        // Popup labels in order; the index of each is the pos handled below.
        String[] listdata = new String[]{getActivity().getResources().getString(R.string.play),
                getActivity().getResources().getString(R.string.playnext),
                getActivity().getResources().getString(R.string.addtoqueue),
                getActivity().getResources().getString(R.string.addtoplaylist),
                getActivity().getResources().getString(R.string.delete)};

        animatedPopUp ui = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), listdata);
        ui.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
            @Override
            public void onPopUpClicked(View v, int pos) {
                // Cases 0 to 3 are posted to a Handler on the current thread's looper so they run
                // after the popup click returns; delete in case 4 runs at once.
                switch (pos) {
                    case 0:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Sangethasahayam.playAll(getActivity(), songIds, 0);
                            }
                        });
                        break;
                    case 1:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Sangethasahayam.addToCurrentPlaylist(getActivity(), songIds, MediaPlaybackService.NEXT);
                            }
                        });
                        break;
                    case 2:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Sangethasahayam.addToCurrentPlaylist(getActivity(), songIds, 3);
                            }
                        });
                        break;
                    case 3:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Sangethasahayam.addToPlaylist(getActivity(), songIds);
                            }
                        });
                        break;
                    case 4:
                        Sangethasahayam.deleteSongsByIds(getActivity(), songIds);
                        break;
                }
            }
        });
        ui.showPopUp();
    }

    /**
     * The first load starts here, after onCreateView has set the recyclerView and layoutManager
     * that onPostExecute uses.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAsynchTask();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * In selection mode the toolbar is filled directly by setActionModeMenu and the passed menu
     * gets nothing; otherwise the artist sort menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inActionMode) {
            setActionModeMenu();
        } else {
            inflater.inflate(R.menu.menu_artist, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the album layout for its list and fast scroller.
        View root = inflater.inflate(R.layout.fra_album, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.rv);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) root.findViewById(R.id.fastscroller);
        // Where isApi11 is false the fast scroller is hidden but is still wired to the list below.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Each new view starts with an empty selection.
        selectedArtists = new ArrayList<>();

        // In selection mode a tap toggles the row's name and leaves the mode once the last name is
        // removed; outside the mode it opens the artist's songs in MainActivity's detail view,
        // titled with the name.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                selectedArtist = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
                if (inActionMode) {
                    if (selectedArtists != null) {
                        if (selectedArtists.contains(selectedArtist)) {
                            selectedArtists.remove(selectedArtist);
                            if (selectedArtists.size() <= 0) {
                                exitActionMode();
                            }
                        } else {
                            selectedArtists.add(selectedArtist);
                        }
                        ((adapter_artist_recyclerview) recyclerView.getAdapter()).refreshPos(position);
                    }
                } else {
                    if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).fillDetaildata(Sangethasahayam.getSongCursorForArtiAlbu(getActivity(), selectedArtist, 100), selectedArtist);
                        }
                }
            }
        });

        // A long press enters selection mode if needed, then toggles the name the same way a tap
        // does. Example: long press A gives [A], and size 1 turns the collapsing toolbar effect
        // on; tap B gives [A, B]; tapping A and then B empties the list and exits the mode.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                selectedArtist = ((TextView) v.findViewById(R.id.txt_artist)).getText().toString();
                if (!inActionMode) {
                    inActionMode = true;
                    setActionModeMenu();
                }
                if (selectedArtists != null) {
                    if (selectedArtists.contains(selectedArtist)) {
                        selectedArtists.remove(selectedArtist);
                        if (selectedArtists.size() <= 0) {
                            exitActionMode();
                        }
                    } else {
                        selectedArtists.add(selectedArtist);
                    }
                    ((adapter_artist_recyclerview) recyclerView.getAdapter()).refreshPos(position);
                    if (selectedArtists.size() == 1) {
                        abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), true);
                    }
                }
                // Returning true reports the long press as handled.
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
        // Cancelling here as well as in onDestroy keeps a late result from being bound to a view
        // that is gone. The last list's cursor is closed with the view; a new view loads a new one.
        cancelLoadTask();
        if (recyclerView.getAdapter() != null) ((adapter_artist_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The six selection-mode actions share one branch: song ids for all chosen artists are
            // gathered and passed with the item id to actionmodePressed, whose completion callback
            // leaves selection mode.
            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                long[] listToSend = Sangethasahayam.getSongsIdsFromAlbumArtistNames(getActivity(), getSelectedArtists(), 100);
                Sangethasahayam.actionmodePressed(getActivity(),listToSend,item.getItemId(),new Sangethasahayam.actionmodeCompleted() {
                    @Override
                    public void oncomplete() {
                        exitActionMode();
                    }
                });
                break;

            case R.id.action_modecancel:
                exitActionMode();
                break;
            // Sort items store the new artist order and reload; the reload keeps the current
            // scroll spot.
            case R.id.action_defaulto:
                Sangethasahayam.setArtistSortOrder(getActivity(), MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
                refreshAsynchTask();
                break;
            case R.id.action_artist:
                Sangethasahayam.setArtistSortOrder(getActivity(), MediaStore.Audio.Artists.ARTIST);
                refreshAsynchTask();
                break;
            case R.id.action_songsn:
                Sangethasahayam.setArtistSortOrder(getActivity(), MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                refreshAsynchTask();
                break;
            default:
                // Unknown ids are reported as not handled so other menu handlers can take them.
                handled = false;
                break;
        }
        return handled;
    }


    /**
     * Cancels any unfinished load and always starts a new one, so only the newest result is bound;
     * the cancelled task's cursor is closed in onCancelled.
     */
    public void refreshAsynchTask() {
        // refresh data
        if (artistTask != null && artistTask.getStatus() != AsyncTask.Status.FINISHED) {
            artistTask.cancel(true);
        }
        artistTask = new ArtistLoadTask();
        artistTask.execute();
    }

    /**
     * Queries the artists off the main thread, then binds the resulting cursor on the main thread.
     */
    private final class ArtistLoadTask extends AsyncTask {
        private ArtistLoadTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return Sangethasahayam.getCursorArtiAlbuGend(getActivity(), 100);
        }

        @Override
        protected void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);
            if (!isCancelled() && cursor != null) {
                // The first visible row and its top edge relative to the list padding are saved so
                // the new adapter opens at the same spot. Example: with row 12 first, its top at
                // -30 px and padding 0, the offset is -30 and the list returns to row 12 shifted
                // up 30 px. An empty list gives position -1 and no scroll; if reading these
                // throws, the offset becomes -1.
                int oldPosition = -1;
                int offset = 0;
                try {
                    oldPosition = layoutManager.findFirstVisibleItemPosition();
                    View itemView = recyclerView.getChildAt(0);
                    if (itemView != null) {
                        offset = (itemView.getTop() - recyclerView.getPaddingTop());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    offset = -1;
                }
                // The replaced adapter's cursor is closed.
                if (recyclerView.getAdapter() != null) ((adapter_artist_recyclerview) recyclerView.getAdapter()).changeCursor(null);
                // The new adapter gets the shared selection list so chosen rows stay marked, and
                // its row menu button calls back into menuClicked.
                adapter_artist_recyclerview adapter_arti_recycler = new adapter_artist_recyclerview(getActivity(), (Cursor) cursor, selectedArtists);
                adapter_arti_recycler.setFolderColor(MyApplication.getSecColor());
                adapter_arti_recycler.setMmenuClick(F_lib_atst_list.this);
                recyclerView.setAdapter(adapter_arti_recycler);
                if (oldPosition != -1) {
                    layoutManager.scrollToPositionWithOffset(oldPosition, offset);
                }
            }
        }

        @Override
        protected void onCancelled(Object cursor) {
            // A cancelled load's cursor is not shown, so it is closed here.
            if (cursor != null) ((Cursor) cursor).close();
        }
    }
}
