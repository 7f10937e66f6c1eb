/*
 * Shows the device's songs in a RecyclerView and lets the user act on them, either one song at a
 * time through a per-row popup or several at once through a selection mode. A background
 * SongsCursorLoader gets the song cursor from Sangethasahayam.getAllSongCursor, and when it
 * finishes it swaps in a new adapter_details_recyclerview while keeping the scroll spot. Row taps,
 * long taps and toolbar items share the actionMode flag and the selectedPositions list. A long tap
 * enters selection mode, taps then toggle positions, and emptying the list or pressing the cancel
 * item leaves it. Sort items store a new order and reload the list.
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

public class F_lib_songs_list extends Fragment implements adapter_details_recyclerview.menuClick,Sangethasahayam.Defs {

    private RecyclerView recyclerView;
    /**
     * The latest load; refreshAsynchTask and cancelLoadTask cancel it only while its status is not
     * FINISHED.
     */
    private SongsCursorLoader loadTask;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter positions picked in selection mode; created in onCreateView and handed, as the same
     * list object, to every adapter SongsCursorLoader builds, so a reload keeps the picks.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * True while in selection mode; decides whether a row tap toggles a pick or starts playback,
     * and which menu onCreateOptionsMenu builds.
     */
    private boolean actionMode=false;



    /**
     * Leaves selection mode: empties the picks, redraws every row and turns the collapsing toolbar
     * effect off. It then invalidates the options menu so onCreateOptionsMenu runs again with
     * actionMode false and restores the sort menu.
     */
    private void exitActionMode()
    {
        actionMode=false;
        if(selectedPositions!=null) {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), false);
        }

        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();

    }

    /**
     * Fills the toolbar's own menu with the selection-mode items rather than using the Menu passed
     * to onCreateOptionsMenu; does nothing if the activity has no toolbar view.
     */
    private void inflateActionModeMenu()
    {
        Toolbar tbar=(Toolbar)getActivity().findViewById(R.id.toolbar);
        if(tbar!=null)
        {
            tbar.getMenu().clear();
            tbar.inflateMenu(R.menu.action_mode_menu_for_fragments);
        }
    }

    /**
     * Only an unfinished task is cancelled and dropped; once cancelled, the task closes its own
     * cursor in onCancelled.
     */
    private void cancelLoadTask() {


        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    /**
     * Returns the live selection list itself, which onOptionsItemSelected turns into song ids.
     */
    public List<Integer> getSelectedItems() {
        return selectedPositions;
    }



    @Override
    public void menuClicked(View anchorView, final int position ) {

        String[] popUpContents;
        popUpContents = new String[]{
                getResources().getString(R.string.play),
                getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue),
                getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist),
                getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.search_hint),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details)
        };

        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();

        // Nothing is shown when there is no cursor or it has no rows; a failed move also ends the
        // method without a popup.
        if (cursor == null) return;
        if(cursor.getCount()<=0)return;

        try {
            cursor.moveToPosition(position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // Read now, while the cursor sits on this row, because the listener runs later, after the
        // cursor may have moved.
        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

        // The popup is anchored to the row's img_menu child rather than to the whole row.
        animatedPopUp pop = new animatedPopUp(getActivity(), anchorView.findViewById(R.id.img_menu), popUpContents);
        pop.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
            @Override
            public void onPopUpClicked(View v, int which) {

                switch (which) {
                    case 0://PLAY


                        // Playback is posted to this thread's queue so it runs after the click
                        // callback returns; playAll gets every id in the cursor plus the chosen
                        // position.
                        final Handler handler=new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Sangethasahayam.playAll(getActivity(),Sangethasahayam.getSongsIdsFromCursor(getActivity(),cursor),position);

                            }
                        });



                        break;
                    case 1://ADD TO PLAYNEXT
                        // Only this song's id is passed, with MediaPlaybackService.NEXT as the
                        // placement argument.
                        Sangethasahayam.addToCurrentPlaylist(getActivity(),new long[]{id},MediaPlaybackService.NEXT);
                        break;
                    case 2://ADD TO QUEUE
                        Sangethasahayam.addToCurrentPlaylist(getActivity(),new long[]{id},3);
                        break;
                    case 3://ADD ALL TO CURRENT QUEUE

                        // Posted like PLAY, but appends all of the cursor's ids with the same
                        // placement value 3 that case 2 uses.
                        final Handler handler2=new Handler();
                        handler2.post(new Runnable() {
                            @Override
                            public void run() {

                                Sangethasahayam.addToCurrentPlaylist(getActivity(),Sangethasahayam.getSongsIdsFromCursor(getActivity(),cursor),3);

                            }
                        });





                        break;
                    case 4://ADD TO PLAYLIST
                        Sangethasahayam.addToPlaylist(getActivity(), new long[]{id});
                        break;
                    case 5:
                        Sangethasahayam.sendSongbyId(getActivity(), new long[]{id});
                        break;
                    case 6:

                        Sangethasahayam.deleteSongsByIds(getActivity(), new long[]{id});
                        break;
                    case 7:
                        Sangethasahayam.cutSong(getActivity(),id);
                        break;
                    case 8:
                        Sangethasahayam.songThirayukaIntentil(getActivity(), id);
                        break;
                    case 9:
                        Sangethasahayam.setRingtone(getActivity(), id, title);
                        break;
                    case 10:
                        Sangethasahayam.getSongDetailsFrmId(getActivity(), id);
                        break;

                }
            }
        });
        pop.showPopUp();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

        if(actionMode)
        {
            inflateActionModeMenu();
        }
        else
        {
           inflater.inflate(R.menu.menu_songs, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.fra_album,container,false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);

        // When MainActivity.isApi11 is false the scroller is hidden, but it is still wired to the
        // list below.
        if (!MainActivity.isApi11) {
            fastScroller.setVisibility(View.GONE);

        }

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.fast_scrol_thumb, R.id.fastscroller_bubble, R.id.fastscroller_handle);
        layoutManager=new LinearLayoutManager(getActivity());

        // Created before the first load, because SongsCursorLoader passes this list to each
        // adapter.
        selectedPositions=new ArrayList<>();

        recyclerView.setLayoutManager(layoutManager);

        ItemClickSupport.addTo(recyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, final int position, View v) {

                        if (actionMode) {

                            if (selectedPositions.contains(position)) {
                                // Cast to Integer so List.remove(Object) removes the value. For
                                // example, with picks [5, 0], tapping row 0 would make remove(int)
                                // drop index 0, which is the 5.
                                selectedPositions.remove((Integer) position);
                                // Removing the last pick ends selection mode.
                                if(selectedPositions.size()<=0) {
                                    exitActionMode();
                                }
                            }
                            else selectedPositions.add(position);

                            adapter_details_recyclerview adapter= ((adapter_details_recyclerview) F_lib_songs_list.this.recyclerView.getAdapter());
                            // Only the tapped row is rebound to show its new state.
                            adapter.refreshPos(position);

                        } else {


                            // Same posted playAll as the popup's PLAY item; nothing happens before
                            // a cursor has loaded.
                            final Cursor cursor=((adapter_details_recyclerview) F_lib_songs_list.this.recyclerView.getAdapter()).getCursor();
                            if(cursor!=null) {
                                final Handler handler=new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Sangethasahayam.playAll(getActivity(),Sangethasahayam.getSongsIdsFromCursor(getActivity(),cursor),position);

                                }
                            });

                            }
                        }



                    }
                });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {

                if(!actionMode)
                {
                    actionMode=true;
                    inflateActionModeMenu();
                }
                if(selectedPositions!=null) {

                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove((Integer) position);
                        if(selectedPositions.size()<=0) {
                            exitActionMode();
                        }

                    } else selectedPositions.add(position);

                    adapter_details_recyclerview adapter= ((adapter_details_recyclerview) F_lib_songs_list.this.recyclerView.getAdapter());
                    adapter.refreshPos(position);

                    // A size of one after the toggle, either a first pick or a drop from two picks
                    // to one, turns the collapsing toolbar effect on.
                    if(selectedPositions.size()==1)
                    abyutils.setCollapsingToolbarEffect((Toolbar) getActivity().findViewById(R.id.toolbar), true);


                }

                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // A load cancelled here can't install its cursor into the dying view; it closes that
        // cursor in onCancelled.
        cancelLoadTask();
        // The last list's cursor is closed with the view; a new view loads a new one.
        if (recyclerView.getAdapter() != null) ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        super.onDestroyView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean didclick=false;

        switch (item.getItemId()) {

            case R.id.action_defaulto:

                Sangethasahayam.setSongSortOrder(getActivity(), MediaStore.Audio.AudioColumns.TITLE);

                didclick = true;
                refreshAsynchTask();
                break;

            case R.id.action_album:

                Sangethasahayam.setSongSortOrder(getActivity(), MediaStore.Audio.AudioColumns.ALBUM);

                didclick = true;
                refreshAsynchTask();
                break;

            case R.id.action_artist:

                Sangethasahayam.setSongSortOrder(getActivity(), MediaStore.Audio.AudioColumns.ARTIST);

                didclick = true;
                refreshAsynchTask();
                break;

            case R.id.action_title:


                Sangethasahayam.setSongSortOrder(getActivity(), MediaStore.Audio.AudioColumns.TITLE);

                didclick = true;
                refreshAsynchTask();
                break;
            case R.id.action_date:

                Sangethasahayam.setSongSortOrder(getActivity(), MediaStore.Audio.AudioColumns.DATE_ADDED);

                didclick = true;
                refreshAsynchTask();
                break;
            case R.id.action_duration:

                Sangethasahayam.setSongSortOrder(getActivity(), MediaStore.Audio.AudioColumns.DURATION);

                didclick = true;
                refreshAsynchTask();
                break;

            case R.id.action_modecancel:

                exitActionMode();
                didclick = true;
                break;

            case R.id.action_playselecd:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:


                // The selected positions are turned into song ids from the current cursor and
                // passed with the pressed item's id. The completion callback leaves selection
                // mode. With no cursor nothing runs and selection mode stays, yet the item still
                // counts as handled.
                Cursor cursor=((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();

                if(cursor!=null)
                Sangethasahayam.actionmodePressed(getActivity(),Sangethasahayam.getSongsIdsFromCursorAtPostions(getActivity(),cursor,getSelectedItems()),item.getItemId(), new Sangethasahayam.actionmodeCompleted() {
                    @Override
                    public void oncomplete() {
                        exitActionMode();
                    }
                });

                didclick = true;
                break;

        }

        return didclick;
    }

    /**
     * Cancels an unfinished load first so that only the newest result is installed; the old task
     * then closes its own cursor in onCancelled.
     */
    public void refreshAsynchTask()
    {

        if(loadTask!=null && loadTask.getStatus()!= AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = new SongsCursorLoader();
        loadTask.execute();

    }


    /**
     * Queries the song cursor off the main thread. On the main thread, onPostExecute installs it
     * in a new adapter, or onCancelled closes it if the task was cancelled.
     */
    private final class SongsCursorLoader extends AsyncTask {

        private SongsCursorLoader() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            return Sangethasahayam.getAllSongCursor(getActivity());
        }

        @Override
        protected final void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);

            if (isCancelled()) return;

            if (cursor != null) {

                // Saves the scroll spot before the adapter is swapped: the first visible position
                // and how far that row's top sits from the list's top padding. For example, row 12
                // with its top 40 px above the padding gives scrollToPositionWithOffset(12, -40),
                // restoring the same view after a reload.
                int scrollpos = -1, scrollToppos = 0;

                try {
                    scrollpos = layoutManager.findFirstVisibleItemPosition();
                    View firstVisiView = recyclerView.getChildAt(0);
                    scrollToppos = 0;
                    if (firstVisiView != null) {
                        scrollToppos = firstVisiView.getTop() - recyclerView.getPaddingTop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    scrollToppos = -1;
                }

                // The replaced adapter's cursor is closed.
                if (recyclerView.getAdapter() != null) ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
                // Each new adapter gets the shared selectedPositions list and sends per-row menu
                // clicks to this fragment's menuClicked.
                adapter_details_recyclerview songsadp = new adapter_details_recyclerview(getActivity(), (Cursor) cursor,selectedPositions);
                songsadp.setFolderColor(MyApplication.getSecColor());
                songsadp.setMmenuClick(F_lib_songs_list.this);
                recyclerView.setAdapter(songsadp);


                // -1 means no row was visible, as on the first load into an empty list, so no
                // scroll is restored.
                if ( scrollpos != -1) {

                    layoutManager.scrollToPositionWithOffset(scrollpos, scrollToppos);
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
