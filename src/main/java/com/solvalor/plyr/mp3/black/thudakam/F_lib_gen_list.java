/*
 * Shows every genre from a background query in a list; a tap opens the genre's songs in
 * MainActivity's detail view and a long press opens a popup to play, queue, add to a playlist or
 * delete them. onActivityCreated starts GenreLoadTask, whose result is bound to the RecyclerView
 * and layout manager made in onCreateView, replacing the adapter while keeping the scroll spot.
 * Each row shows the genre name and its numeric id as text, and both click handlers read these
 * back from the row views into the genre and genreId fields.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.adapter_genres_recyclerview;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.RecyclerViewFastScroller;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.animatedPopUp;

/**
 * Fragment that returns a list of all genres
 */
public class F_lib_gen_list extends Fragment implements Sangethasahayam.Defs {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The latest load; refreshAsynchTask replaces it, and cancelLoadTask clears it only if it was
     * still running.
     */
    private GenreLoadTask genreTask;
    /**
     * Name and id text of the row last tapped or long-pressed.
     */
    private String genreId, genre;

    public F_lib_gen_list() {
    }

    /**
     * Cancels only an unfinished load; the cancelled task closes its own cursor in onCancelled.
     */
    private void cancelLoadTask() {
        if (genreTask != null && genreTask.getStatus() != AsyncTask.Status.FINISHED) {
            genreTask.cancel(true);
            genreTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, after onCreateView has set the views that onPostExecute
        // uses.
        refreshAsynchTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the album list.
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

        // The id text is trimmed and parsed as a long to look up the genre's song cursor, which is
        // shown in the detail view under the genre name; under a host other than MainActivity a
        // tap does nothing.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                genre = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
                genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).fillDetaildata(Sangethasahayam.getSongCursorForGenreId(getActivity(), Long.valueOf(genreId.trim())), genre);
                }
            }
        });

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                genre = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
                genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
                // The ids are fetched here to check that the genre has songs; when none come back
                // no popup appears and the press still counts as handled.
                final long genreIdNum = Long.valueOf(genreId.trim());
                final long[] songIds = Sangethasahayam.getSongsIdsFromGenreId(getActivity(), genreIdNum);
                if (genre == null || songIds == null) {
                    return true;
                }
                String[] listdata = new String[]{getActivity().getResources().getString(R.string.play),
                        getActivity().getResources().getString(R.string.playnext),
                        getActivity().getResources().getString(R.string.addtoqueue),
                        getActivity().getResources().getString(R.string.addtoplaylist),
                        getActivity().getResources().getString(R.string.delete)};

                animatedPopUp ui = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), listdata);
                ui.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                    @Override
                    public void onPopUpClicked(View v, int pos) {
                        // Cases 0 to 3 run only under MainActivity and are posted to a Handler so
                        // they run after the click returns; each looks up the genre's songs again
                        // by id at that time, and play passes a song cursor instead of an id
                        // array. Delete in case 4 runs at once under any host.
                        switch (pos) {
                            case 0:
                                if (getActivity() instanceof MainActivity) {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Sangethasahayam.playAll(getActivity(), Sangethasahayam.getSongCursorForGenreId(getActivity(), genreIdNum), 0);
                                        }
                                    });
                                }
                                break;
                            case 1:
                                if (getActivity() instanceof MainActivity) {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Sangethasahayam.addToCurrentPlaylist(getActivity(), Sangethasahayam.getSongsIdsFromGenreId(getActivity(), genreIdNum), MediaPlaybackService.NEXT);
                                        }
                                    });
                                }
                                break;
                            case 2:
                                if (getActivity() instanceof MainActivity) {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Sangethasahayam.addToCurrentPlaylist(getActivity(), Sangethasahayam.getSongsIdsFromGenreId(getActivity(), genreIdNum), 3);
                                        }
                                    });
                                }
                                break;
                            case 3:
                                if (getActivity() instanceof MainActivity) {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Sangethasahayam.addToPlaylist(getActivity(), Sangethasahayam.getSongsIdsFromGenreId(getActivity(), genreIdNum));
                                        }
                                    });
                                }
                                break;
                            case 4:
                                long[] songIds = Sangethasahayam.getSongsIdsFromGenreId(getActivity(), genreIdNum);
                                Sangethasahayam.deleteSongsByIds(getActivity(), songIds);
                                break;
                        }
                    }
                });
                ui.showPopUp();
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
        // that is gone.
        cancelLoadTask();
        // The last list's cursor is closed with the view; a new view loads a new one.
        if (recyclerView.getAdapter() != null) ((adapter_genres_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Cancels any unfinished load and always starts a new one; the cancelled task closes its
     * cursor in onCancelled instead of binding it.
     */
    public void refreshAsynchTask() {
        // refresh data
        if (genreTask != null && genreTask.getStatus() != AsyncTask.Status.FINISHED) {
            genreTask.cancel(true);
        }
        genreTask = new GenreLoadTask();
        genreTask.execute();
    }

    /**
     * Queries the genres off the main thread, then binds the resulting cursor on the main thread.
     */
    private final class GenreLoadTask extends AsyncTask {

        private GenreLoadTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return Sangethasahayam.getCursorArtiAlbuGend(getActivity(), 102);
        }

        @Override
        protected void onPostExecute(Object cursor) {
            super.onPostExecute(cursor);
            if (!isCancelled() && cursor != null) {
                // Saves the first visible row and its top edge relative to the list padding so the
                // new adapter opens at the same spot; with no rows the position stays -1 and no
                // scroll is made. If reading these throws, the offset falls back to -1.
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
                // No popup hook is set on this adapter; the popup is opened from the long press in
                // onCreateView. The replaced adapter's cursor is closed.
                if (recyclerView.getAdapter() != null) ((adapter_genres_recyclerview) recyclerView.getAdapter()).changeCursor(null);
                // Each load builds a fresh adapter and colors it with the app's secondary color.
                adapter_genres_recyclerview adapter_gen_recyclerview = new adapter_genres_recyclerview(getActivity(), (Cursor) cursor);
                adapter_gen_recyclerview.setFolderColor(MyApplication.getSecColor());
                recyclerView.setAdapter(adapter_gen_recyclerview);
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
