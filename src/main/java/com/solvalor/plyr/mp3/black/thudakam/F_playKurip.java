/*
 * Shows the device's playlists in a list whose first row is a fixed "recently added" entry, and
 * runs per-playlist actions from a dialog. A background PlaylistLoadTask reads id and name pairs
 * from playKurippSahayam.queryPlaylists. Its onPostExecute then rebuilds the playlists list and
 * installs a fresh adapter. The click listener indexes that same list by row position, so the
 * dialog actions act on whatever the last completed load put there. Loads start in
 * onActivityCreated, after onCreateView has built the RecyclerView and the list; rename triggers a
 * reload, while delete edits the list in place.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.adapter.adapter_playlist_recyclerview;
import com.solvalor.plyr.mp3.black.extras.ItemClickSupport;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.playKurippSahayam;
import com.solvalor.plyr.mp3.black.extras.playlistobj;

import java.util.ArrayList;

public class F_playKurip extends Fragment implements Sangethasahayam.Defs {
    /**
     * The load in flight, if any. Only the newest task's result reaches the list, because
     * reloadPlaylists cancels any older unfinished task first and onPostExecute checks
     * isCancelled.
     */
    private PlaylistLoadTask loadTask;
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter, so click positions map straight onto it: index 0 is the
     * recently added entry and index n is the n-th row of the playlist query. It is created empty
     * in onCreateView and refilled by each load.
     */
    private ArrayList<playlistobj> playlists;

    /**
     * Cancels a load that has not finished and forgets it, while a finished task is left in place.
     * onDestroyView and then onDestroy both call this; the second call sees null or a finished
     * task and does nothing.
     */
    private void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Cancels any unfinished load and always starts a new one. After repeated calls, such as after
     * a rename, only the last query's result ends up on screen.
     */
    private void reloadPlaylists() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new PlaylistLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here because onCreateView has already run, so recyclerView and playlists exist
        // by the time onPostExecute touches them.
        reloadPlaylists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the album layout; only its RecyclerView with id rv is used here.
        final View v = inflater.inflate(R.layout.fra_album, container, false);
        this.recyclerView = (RecyclerView) v.findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Starts empty; the list is filled, and an adapter attached, only when a load completes.
        this.playlists = new ArrayList<>();
        this.recyclerView.setLayoutManager(llm);

        ItemClickSupport.addTo(this.recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public final void onItemClicked(RecyclerView recyclerView, final int position, View view) {
                // Position 0 is the built-in "recently added" entry
                if (position == 0) {
                    try {
                        startActivity(new Intent(getActivity(), ActivityTrack.class).setAction(Intent.ACTION_EDIT).putExtra("playlist", "rcntly_aded"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position > 0 && position < playlists.size()) {
                    String name = playlists.get(position).getName();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                    builder.setTitle(name);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // The label order fixes the meaning of which below: 0 edit, 1 play, 2 play
                    // next, 3 add to queue, 4 send, 5 rename, 6 delete.
                    builder.setItems(new String[]{getActivity().getResources().getString(R.string.edit), getActivity().getResources().getString(R.string.play), getActivity().getResources().getString(R.string.playnext), getActivity().getResources().getString(R.string.addtoqueue), getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.rename), getActivity().getResources().getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case 0:
                                    try {
                                        // Opens ActivityTrack for editing and passes the
                                        // playlist's numeric id as a string, where position 0
                                        // passes the recently added key instead.
                                        startActivity(new Intent(getActivity(), ActivityTrack.class).setAction(Intent.ACTION_EDIT).putExtra("playlist", playlists.get(position).getId().toString()));
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                case 1:
                                    if (position >= 0 && position < playlists.size()) {
                                        // A Handler made on this thread defers the work until
                                        // after this onClick returns, so the dismiss at the end of
                                        // the handler runs first; cases 2 to 4 use the same
                                        // pattern.
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Sangethasahayam.playPlaylist(getActivity(), playlists.get(position).getId());
                                            }
                                        });
                                        break;
                                    }
                                    return;
                                case 2:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // NEXT here and mode 3 in the next case match the "play
                                            // next" and "add to queue" labels. F_recent_songs
                                            // passes the same codes for the same labels.
                                            Sangethasahayam.addToCurrentPlaylist(getActivity(), Sangethasahayam.getSongListForPlaylist(getActivity(), playlists.get(position).getId()), MediaPlaybackService.NEXT);
                                        }
                                    });
                                    break;
                                case 3:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The song ids are looked up inside the posted
                                            // runnable, so the query runs after the dialog has
                                            // closed.
                                            Sangethasahayam.addToCurrentPlaylist(getActivity(), Sangethasahayam.getSongListForPlaylist(getActivity(), playlists.get(position).getId()), 3);
                                        }
                                    });
                                    break;
                                case 4:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Sangethasahayam.ayakkukaPlaylist(getActivity(), playlists.get(position).getId());
                                        }
                                    });
                                    break;
                                case 5:
                                    // Rename is handed to playKurippSahayam along with a listener.
                                    // Its onEvent reloads the whole list, so the new name is read
                                    // back from the query rather than patched into the list.
                                    playKurippSahayam.renamePlaylist(getActivity(), playlists.get(position).getId(), new playKurippSahayam.OnPlaylistEventListener() {
                                        @Override
                                        public final void onEvent() {
                                            reloadPlaylists();
                                        }
                                    });
                                    break;
                                case 6:
                                    // A second dialog confirms the delete. The outer list dialog
                                    // is still dismissed by the line after the switch, while this
                                    // confirmation stays open.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                                    builder.setTitle(R.string.delete);
                                    builder.setMessage(playlists.get(position).getName());
                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            // Deletes the playlist row from MediaStore's external
                                            // playlists table by id, then removes the entry from
                                            // the list and redraws without a new query. Example:
                                            // with the recently added entry plus two playlists,
                                            // deleting position 2 leaves a list of two rows.
                                            getActivity().getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlists.get(position).getId()), null, null);
                                            playlists.remove(position);
                                            F_playKurip.this.recyclerView.getAdapter().notifyDataSetChanged();
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                    break;
                            }
                            // Every choice that breaks out of the switch closes the list dialog
                            // here.
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending load so its result is not applied after the fragment is gone.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops the load together with the view, because onPostExecute writes into recyclerView,
        // which belongs to that view.
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * Raw AsyncTask whose background step returns an ArrayList of playlistobj, or null when the
     * query gives no cursor.
     */
    private final class PlaylistLoadTask extends AsyncTask {
        private PlaylistLoadTask() {
        }

        protected final Object doInBackground(Object... params) {
            ArrayList arrayList = null;
            // getActivity() is read on the worker thread. Below, column 0 of the cursor is taken
            // as the id and column 1 as the name.
            Cursor queryPlaylists = playKurippSahayam.queryPlaylists(getActivity().getContentResolver());
            if (queryPlaylists != null) {
                arrayList = new ArrayList();
                while (queryPlaylists.moveToNext()) {
                    // Cancellation is checked once per row; the cursor is closed and null returned,
                    // which onPostExecute ignores.
                    if (isCancelled()) {
                        queryPlaylists.close();
                        return null;
                    }
                    long id = queryPlaylists.getLong(0);
                    String name = queryPlaylists.getString(1);
                    playlistobj playlistobj = new playlistobj();
                    playlistobj.setId(id);
                    playlistobj.setname(name);
                    arrayList.add(playlistobj);
                }
                // Closed here on the normal path; the cancelled path closes the cursor before it
                // returns.
                queryPlaylists.close();
            }
            // A null return leaves the current list and adapter untouched, because onPostExecute
            // skips a null result.
            return arrayList;
        }

        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (!isCancelled() && result != null) {
                if (playlists != null) {
                    // Clearing before re-adding keeps repeated loads from stacking duplicate
                    // entries.
                    playlists.clear();
                }
                // Pseudo playlist for recently added songs, always first
                playlistobj playlistobj = new playlistobj();
                // The click handler does not read this id; it recognises the entry by position 0
                // alone.
                playlistobj.setId(1000001L);
                playlistobj.setname(getString(R.string.recently_added));
                playlists.add(playlistobj);
                // Example: a query that returns two playlists gives a list of three, so rows 1 and
                // 2 open the action dialog.
                playlists.addAll((ArrayList) result);
                // A new adapter is built on each load rather than notifying the existing one.
                adapter_playlist_recyclerview adapter_playlist_recyclerview = new adapter_playlist_recyclerview(getActivity(), playlists);
                adapter_playlist_recyclerview.setFolderColor(MyApplication.getSecColor());
                recyclerView.setAdapter(adapter_playlist_recyclerview);
            }
        }
    }
}
