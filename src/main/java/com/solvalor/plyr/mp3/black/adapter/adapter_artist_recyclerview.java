/*
 * Binds one artist row per cursor row. The base class moves the cursor to the row and calls the
 * three-argument onBindViewHolder, which reads the ARTIST column, paints the icon and sets the row
 * background by whether that name is in selectedArtists. The caller owns that list and changes
 * selection by editing it and then calling refreshPos for the row. The menu button reports the row
 * view and its position to the listener set through setMmenuClick.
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

import java.util.ArrayList;

/**
 * Artist rows built from a cursor. Selection is tracked by artist name, not by position.
 */
public class adapter_artist_recyclerview extends CursorRecyclerViewAdapter<adapter_artist_recyclerview.ViewHolder> {

    /**
     * Only the reference is stored, so the caller's later edits show at each row's next bind; null
     * means nothing is selected.
     */
    ArrayList<String> selectedArtists;
    private menuClick menuListener;
    private int folderColor = Color.parseColor("#ffd387");
    int selectedColor = Color.parseColor("#5087CEE6");

    public adapter_artist_recyclerview(Context context, Cursor cursor, ArrayList<String> selectedArtists) {
        super(cursor);
        this.selectedArtists = selectedArtists;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor, final int position) {
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        holder.artist.setText(artist);
        holder.icon.setBackgroundColor(folderColor);
        // A new listener is set at each bind, so a recycled holder reports the position it was
        // last bound to; with no listener set, the click does nothing.
        holder.menuButton.setOnClickListener(v -> {
            if (menuListener != null)
                menuListener.menuClicked(holder.itemView, position);
        });
        // Matching is by name, so two rows with the same artist text are both selected. The else
        // branch resets recycled holders that last showed a selected row.
        if (selectedArtists != null && selectedArtists.contains(artist))
            holder.itemView.setBackgroundColor(selectedColor);
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_artist, viewGroup, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView artist;
        final ImageView icon;
        final ImageView menuButton;

        public ViewHolder(View v) {
            super(v);
            artist = (TextView) v.findViewById(R.id.txt_artist);
            icon = (ImageView) v.findViewById(R.id.img_cover);
            menuButton = (ImageView) v.findViewById(R.id.img_menu);
        }
    }

    public interface menuClick {
        void menuClicked(View v, int pos);
    }

    /**
     * Rebinds just this row, which re-reads selectedArtists; call it after changing selection for
     * that position.
     */
    public void refreshPos(int position) {
        notifyItemChanged(position);
    }

    public void setMmenuClick(menuClick listener) {
        this.menuListener = listener;
    }

    /**
     * Rows already on screen keep the old colour until they are bound again.
     */
    public void setFolderColor(int color) {
        this.folderColor = color;
    }
}
