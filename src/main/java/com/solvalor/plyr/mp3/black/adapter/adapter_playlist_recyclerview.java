/*
 * Shows one row per playlistobj in the given list, with its getName() as the title and a solid
 * icon colour. The list is held by reference and never changed here, so after the caller edits it
 * a notify call is needed before the rows match. A null list shows no rows.
 */
package com.solvalor.plyr.mp3.black.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.playlistobj;

import java.util.ArrayList;

/**
 * A row per playlist name.
 */
public class adapter_playlist_recyclerview extends RecyclerView.Adapter<adapter_playlist_recyclerview.ViewHolder> {

    private final ArrayList<playlistobj> playlists;
    private int folderColor = Color.parseColor("#ffd387");

    public adapter_playlist_recyclerview(Context context, ArrayList<playlistobj> playlists) {
        this.playlists = playlists;
    }

    @Override
    public int getItemCount() {
        // Null counts as empty, so RecyclerView never asks to bind a position of a missing list.
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from RecyclerView and is below getItemCount, so get() stays in range
        // while the list is unchanged between notifies.
        holder.name.setText(playlists.get(position).getName());
        holder.icon.setBackgroundColor(folderColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_playlist, viewGroup, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView icon;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.txt_title);
            icon = (ImageView) v.findViewById(R.id.img_cover);
        }
    }

    /**
     * Rows already bound keep the old colour until they are rebound.
     */
    public void setFolderColor(int color) {
        this.folderColor = color;
    }
}
