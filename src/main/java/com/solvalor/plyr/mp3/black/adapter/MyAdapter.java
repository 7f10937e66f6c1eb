/*
 * Builds rows for a preset list that is shown both in place and in a drop-down, with both views
 * drawn by the same routine. Rows at or past deletableFrom show a delete icon, and its click is
 * passed to MyAdapterMoreClickListener. Titles come from the static presets list, which every
 * instance shares.
 */
package com.solvalor.plyr.mp3.black.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;

import java.util.ArrayList;

final class MyAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	private static ArrayList<String> presets;
	private int deletableFrom;
	private MyAdapterMoreClickListener moreClickListener;

	protected MyAdapter(Context context) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Each call inflates a fresh row instead of reusing convertView, so listeners and visibility
	 * never carry over from another position.
	 */
	private View getRowView(int position, ViewGroup parent) {

		View row = inflater.inflate(R.layout.row_eq_preset, parent, false);
		TextView title = (TextView) row.findViewById(R.id.text_title);
		ImageView img = (ImageView) row.findViewById(R.id.delete_preset);

		if (position >= deletableFrom) {
			img.setVisibility(View.VISIBLE);
			// The icon's id is set to the row position because the callback receives only the
			// view. v.getId() then gives the preset index, for example 3 for the fourth preset.
			img.setId(position);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (moreClickListener != null)
						moreClickListener.onItemLongClicked(v);
				}
			});
		} else
			img.setVisibility(View.INVISIBLE);
		
		
		
		
		title.setText(presets.get(position));

		return row;
	}

	@Override
	public final View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return getRowView(position, parent);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getRowView(position, parent);
	}

	public interface MyAdapterMoreClickListener {
		void onItemLongClicked(View v);
	}

}
