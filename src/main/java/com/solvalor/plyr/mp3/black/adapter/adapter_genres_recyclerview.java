/*
 * Binds one genre row per cursor row, showing the genre NAME. It also writes the genre's _id as
 * text into txt_genre_id, so code holding only the row view can read the id back. The menu button
 * has no action of its own: it fires the row's long click, so one long-click handler on the row
 * serves both gestures. There is no selection state.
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

import com.solvalor.plyr.mp3.black.R;

/**
 * Genre rows; the hidden txt_genre_id holds the genre's _id.
 */
public class adapter_genres_recyclerview extends CursorRecyclerViewAdapter<adapter_genres_recyclerview.ViewHolder> {

    private int folderColor = Color.parseColor("#ffd387");

    public adapter_genres_recyclerview(Context context, Cursor cursor) {
        super(cursor);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, int position) {
        holder.genre.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)));
        // Stored as decimal text: an _id of 7 becomes "7", and a reader must parse it back to a
        // long.
        holder.genreId.setText(String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID))));
        holder.icon.setBackgroundColor(folderColor);
        // F_lib_gen_list opens the genre's menu on a long press of the row.
        holder.menuButton.setOnClickListener(v -> holder.itemView.performLongClick());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_genre, viewGroup, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView genre;
        final TextView genreId;
        final ImageView icon;
        final ImageView menuButton;

        public ViewHolder(View v) {
            super(v);
            genre = (TextView) v.findViewById(R.id.txt_genre);
            genreId = (TextView) v.findViewById(R.id.txt_genre_id);
            icon = (ImageView) v.findViewById(R.id.img_cover);
            menuButton = (ImageView) v.findViewById(R.id.img_menu);
        }
    }

    /**
     * Only rows bound after the call get the new colour.
     */
    public void setFolderColor(int color) {
        this.folderColor = color;
    }
}
