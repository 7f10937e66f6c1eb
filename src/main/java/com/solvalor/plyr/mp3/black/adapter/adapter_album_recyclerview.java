/*
 * Binds album rows from a cursor. Each row shows the album name, a cover loaded by the shared
 * ImageLoader, a checkbox that is visible while the album is selected, and a menu icon whose click
 * goes to the menuClick listener. Selection is matched by album name, so albums with equal names
 * appear selected together.
 */
package com.solvalor.plyr.mp3.black.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class adapter_album_recyclerview extends CursorRecyclerViewAdapter<adapter_album_recyclerview.ViewHolder> {

	ArrayList<String> selectedAlbums;
	private menuClick menuListener;

	public adapter_album_recyclerview(Context context, Cursor cursor,
			ArrayList<String> selectedAlbums) {
		super(cursor);
		this.selectedAlbums = selectedAlbums;

	}

	

	@Override
	public void onBindViewHolder(final ViewHolder holder, Cursor cursor,
			final int position) {

		if (cursor != null) {

			// add info into layout items
			String album = cursor.getString(cursor.getColumnIndex("album"));

			// The listener receives the row's whole itemView, not the menu icon, along with the
			// position captured at bind time.
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (menuListener != null)
						menuListener.menuClicked(holder.itemView, position);

				}
			});
			if (selectedAlbums != null && selectedAlbums.contains(album))
				holder.checkBox.setVisibility(View.VISIBLE);
			else
				holder.checkBox.setVisibility(View.INVISIBLE);

			String url = "content://media/external/audio/albumart/"
					+ cursor.getString(cursor
							.getColumnIndex(BaseColumns._ID));

			ImageLoader.getInstance().displayImage(url, holder.cover);

			holder.albumTitle.setText(album);
			holder.albumTitle.setMaxLines(1);

		}

	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.row_albm, viewGroup, false);
		return new ViewHolder(itemView);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		final TextView albumTitle;

		final ImageView cover;
		final CheckBox checkBox;
		final ImageView menuButton;

		public ViewHolder(View v) {
			super(v);
			albumTitle = (TextView) v.findViewById(R.id.txt_album);
			cover = (ImageView) v.findViewById(R.id.img_cover);
			checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			menuButton = (ImageView) v.findViewById(R.id.img_menu);
		}
	}

	public interface menuClick {

		void menuClicked(View v, int pos);

	}

	/**
	 * Rebinds one row so its checkbox visibility follows a change to selectedAlbums.
	 */
	public void refreshPos(int position) {

		notifyItemChanged(position);

	}

	public void setMmenuClick(menuClick listener) {
		this.menuListener = listener;
	}

}
