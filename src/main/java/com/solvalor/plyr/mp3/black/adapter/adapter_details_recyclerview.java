/*
 * Binds one song row per cursor row with title and artist. The album art is loaded into the cover
 * view by Universal Image Loader from the media store's album-art URI for the row's ALBUM_ID, over
 * a solid colour that shows where there is no art. Selection is a caller-owned list of adapter
 * positions, so it refers to rows of the current cursor and has to be kept in step after
 * changeCursor. The menu button passes the row view and its bound position to the listener set by
 * setMmenuClick.
 */
package com.solvalor.plyr.mp3.black.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvalor.plyr.mp3.black.R;

import java.util.ArrayList;

/**
 * Song rows built from a song cursor. Selection is tracked by position.
 */
public class adapter_details_recyclerview extends CursorRecyclerViewAdapter<adapter_details_recyclerview.ViewHolder> {

    /**
     * Held by reference. contains(position) boxes the int and compares by value, so any Integer
     * with the same value matches; null means none selected.
     */
    ArrayList<Integer> selectedPositions;
    private menuClick menuListener;
    private int folderColor = Color.parseColor("#ffd387");
    int selectedColor = Color.parseColor("#5087CEE6");

    public adapter_details_recyclerview(Context context, Cursor cursor, ArrayList<Integer> selectedPositions) {
        super(cursor);
        this.selectedPositions = selectedPositions;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, final int position) {
        holder.title.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        holder.artist.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        // The colour shows where the song has no album art.
        holder.cover.setBackgroundColor(folderColor);
        ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/"
                + cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), holder.cover);
        // A new listener is set at each bind, so a recycled holder reports its latest position;
        // with no listener set, a tap does nothing.
        holder.menuButton.setOnClickListener(v -> {
            if (menuListener != null)
                menuListener.menuClicked(holder.itemView, position);
        });
        // Both branches set a colour so a recycled holder never keeps the background of the row it
        // showed before.
        if (selectedPositions != null && selectedPositions.contains(position))
            holder.itemView.setBackgroundColor(selectedColor);
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_song, viewGroup, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;
        final ImageView cover;
        final ImageView menuButton;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.txt_title);
            artist = (TextView) v.findViewById(R.id.txt_artist);
            cover = (ImageView) v.findViewById(R.id.img_cover);
            menuButton = (ImageView) v.findViewById(R.id.img_menu);
        }
    }

    public interface menuClick {
        void menuClicked(View v, int pos);
    }

    /**
     * Rebinds only this row, re-reading selectedPositions; use it after adding or removing that
     * position.
     */
    public void refreshPos(int position) {
        notifyItemChanged(position);
    }

    public void setMmenuClick(menuClick listener) {
        this.menuListener = listener;
    }

    /**
     * Applies to rows bound afterwards.
     */
    public void setFolderColor(int color) {
        this.folderColor = color;
    }
}
