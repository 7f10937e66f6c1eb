/*
 * Lists file paths in android.R.layout.simple_list_item_1 rows and replaces the default text, the
 * item's toString(), with just the last path element. For example,
 * "/storage/emulated/0/Mp3Cutter/a_0-30.mp3" shows as "a_0-30.mp3".
 */
package com.solvalor.plyr.mp3.black.cutter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity_trimmed's list: a row per file, showing its name.
 */
public class SongListAdapter extends ArrayAdapter<Object> {

    public SongListAdapter(Context context, ArrayList paths) {
        super(context, android.R.layout.simple_list_item_1, paths);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(new File(getItem(position).toString()).getName());
        return row;
    }
}
