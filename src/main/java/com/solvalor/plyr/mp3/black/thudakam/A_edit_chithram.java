/*
 * Activity for viewing, replacing and exporting the album art of one track. onCreate takes the
 * first id from the "items" long array extra, looks up the track's file path and album id, and
 * shows the art stored under the media store's albumart URI for that album. An image picked from
 * the gallery (request code 19) comes back through onActivityResult. There a background task hands
 * the image to the metadata updater, saves a 600x600 PNG thumbnail and points the album's art row
 * at it, then reloads the view. The save button writes the current album art out as a PNG.
 * artChanged decides whether back or up returns RESULT_OK or RESULT_CANCELED.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.ArtworkUtils;
import com.solvalor.plyr.mp3.black.extras.MusicMetaData;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.colorUtils;
import com.solvalor.plyr.mp3.black.extras.parasyamSahayam;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class A_edit_chithram extends AppCompatActivity {

	/**
	 * songId comes from the intent extras. albumId is read from the track's row in onCreate and
	 * keys both the albumart URI that is displayed and the row that changeTrackAlbumArt replaces.
	 */
	private long songId, albumId;
	private ImageLoader imageLoader;

	private ImageView Artview;

	/**
	 * Filled in onCreate from Sangethasahayam.getExactPath and passed to the metadata update when
	 * a new image is picked.
	 */
	private String songPath = "";



	private SharedPreferences prefs;

	private SystemBarTintManager tintManager;


	private AdView adView;




	/**
	 * Set as soon as a valid pick result arrives, before the file is checked or saved, so a pick
	 * whose save fails still exits with RESULT_OK.
	 */
	private boolean artChanged = false;


	/**
	 * Decodes the image at path, and ThumbnailUtils scales and centre-crops it to 600x600. The
	 * result is written as a full-quality PNG into a hidden ".art_works" folder on external
	 * storage, named from the current time as yyyyMMddHHmmss. Returns the absolute path, or null
	 * when the image can't be decoded or the write throws.
	 */
	private String saveThumbnail(String path) {
		String save = null;
		FileOutputStream out = null;
		try {
			Bitmap	bm = ThumbnailUtils.extractThumbnail
					(BitmapFactory.decodeFile(path), 600, 600);



			// A null bitmap means the file couldn't be decoded, so no file is written and null is
			// returned.
			if (bm != null) {

				String artworkDirectory = Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/.art_works";
				File dir = new File(artworkDirectory);

				if (!dir.exists())
					dir.mkdirs();

				SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.getDefault());
				Date date = new Date();
				final File file = new File(dir, fmt.format(date) + ".png");

				out = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				Sangethasahayam.scanMedia(this, file);
				save = file.getAbsolutePath();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream whether compress finished or threw, so the file handle is not left
			// open.
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return save;
	}



	/**
	 * Deletes the album's existing row under the albumart URI, then inserts a row mapping album_id
	 * to the given file. Later loads of the albumart URI with this albumId then resolve to the new
	 * image.
	 */
	public void changeTrackAlbumArt(String pathToNewArt) {
		ContentValues values = new ContentValues();
		ContentResolver cr = getContentResolver();
		Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
		cr.delete(ContentUris.withAppendedId(artworkUri, albumId), null, null);

		values.put("album_id", albumId);

		values.put("_data", pathToNewArt);

		cr.insert(artworkUri, values);

	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("working activity result");
		// 19 is the request code of the image picker started from btn_editart
		if (requestCode == 19 && resultCode == RESULT_OK && null != data) {
			try {
				artChanged = true;



				// getRealPathFromURI turns the picked content URI into a file path. If no file
				// exists there, the filenotfound toast is shown and no task runs.
				final String pathToOurFile = abyutils.getRealPathFromURI(this, data.getData());
				final File selected = new File(pathToOurFile);
				if (selected.exists()) {


					// Runs the metadata update and art replacement off the UI thread. The progress
					// dialog is created in onPreExecute and cancelled in onPostExecute.
					new AsyncTask<Object, Object, Object>() {
						ProgressDialog progressDialog;

						@Override
						protected final void onPreExecute() {
							progressDialog = new ProgressDialog(A_edit_chithram.this);
							progressDialog.setTitle(getResources().getString(R.string.loading));
							progressDialog.setMessage(getResources().getString(R.string.loading));
							progressDialog.show();
						}

						@Override
						protected final Object doInBackground(Object... params) {
							if (selected != null) {


								// Built with the picked image file, songPath and albumId; the
								// remaining arguments are passed as null or 0.
								MusicMetaData music = new MusicMetaData(null, null, null,selected, songPath
										,albumId,0,0);
								// The metadata update and the thumbnail step sit in separate try
								// blocks, so an exception in the first still lets the album art
								// row be replaced.
								try {
									abyutils.updateMusicMetadata(A_edit_chithram.this, music);
								} catch (Exception e) {
									e.printStackTrace();
								} catch (Throwable throwable) {
									throwable.printStackTrace();
								}

								try {
									String artPath = saveThumbnail(pathToOurFile);


									// An image that can't be decoded leaves the old art in place.
									if (artPath != null)
										changeTrackAlbumArt(artPath);

								} catch (Exception e) {
									e.printStackTrace();
								} catch (Throwable throwable) {
									throwable.printStackTrace();
								}
							}

							// The return value is always true. Success is judged afterwards in
							// onPostExecute by asking ArtworkUtils whether the album has art.
							return true;
						}

						@Override
						protected final void onPostExecute(Object result) {
							progressDialog.cancel();

							if (!ArtworkUtils.isArtAvail(A_edit_chithram.this, albumId)) {
								Toast.makeText(A_edit_chithram.this,
										 getResources().getString(R.string.failed),
										Toast.LENGTH_LONG).show();

							}

							final ImageLoader imageLoader = ImageLoader.getInstance();
							// Reloads the art for albumId into the view whether or not the
							// replacement worked.
							imageLoader.displayImage("content://media/external/audio/albumart/" + albumId, Artview);
						}
					}.execute();

				} else {
					Toast.makeText(this,
							 getResources().getString(R.string.filenotfound),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this,  getString(R.string.failed), Toast.LENGTH_LONG).show();
			}

		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The ad view is reloaded whenever the configuration changes.
		adView = parasyamSahayam.loadad(this, adView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		imageLoader = ImageLoader.getInstance();


		setContentView(R.layout.act_art_edit);
		setTitle(getString(R.string.editag));


		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		try {


			Bundle b1 = getIntent().getExtras();
			// Only the first id in "items" is used. A missing extra or an empty array throws here,
			// and finish() is called, but the rest of onCreate still runs with songId left at 0.
			long[] tracksList = b1.getLongArray("items");
			songId = tracksList[0];



		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}





		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setElevation(0);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);



		Artview = (ImageView) findViewById(R.id.img_art);


		Button btn_changeart = (Button) findViewById(R.id.btn_editart);

		btn_changeart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the gallery picker for images. Its result returns to onActivityResult
				// under request code 19, the code that method checks.
				final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				galleryIntent.setType("image/*");
				startActivityForResult(galleryIntent, 19);


			}
		});



		Button btn_saveart = (Button)findViewById(R.id.btn_saveart);
		btn_saveart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads the current album art through the image loader. On success it writes the
				// bitmap as a full-quality PNG named yyyyMMddHHmmss into an "artwork" folder on
				// external storage. A null bitmap shows the failed toast instead.
				imageLoader.loadImage("content://media/external/audio/albumart/" + albumId, abyutils.options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {

						if (loadedImage == null) {
							Toast.makeText(A_edit_chithram.this, R.string.failed, Toast.LENGTH_SHORT)
									.show();
						} else {


							FileOutputStream out = null;
							try {




								String artworkDirectory = Environment
										.getExternalStorageDirectory().getAbsolutePath()
										+ "/artwork";
								File dir = new File(artworkDirectory);

								if (!dir.exists())
									dir.mkdirs();

								SimpleDateFormat fmt = new SimpleDateFormat(
										"yyyyMMddHHmmss", Locale.getDefault());
								Date date = new Date();
								final File file = new File(dir, fmt.format(date) + ".png");

								out = new FileOutputStream(file);
								loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
								Sangethasahayam.scanMedia(A_edit_chithram.this,file);
								Toast.makeText(A_edit_chithram.this,
										R.string.saved_artwork,
										Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								try {
									if (out != null)
										out.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

					}
				});
			}
		});



		Cursor cur = null;


		try {


				// The track row supplies the file path and the album id. If the cursor is null or
				// empty, albumId stays 0 and no art is displayed.
				cur = Sangethasahayam.getSongDetailsCurFrmId(this,songId);
				if (cur != null) {


					if (cur.moveToFirst()) {



						final String mPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));

						try {
						// From Lollipop on, a track whose path starts with the SECONDARY_STORAGE
						// root gets the movefiletosd warning with its path shown.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

								String sdCardRoot = abyutils.getDirectory("SECONDARY_STORAGE");


								if (sdCardRoot != null && mPath.startsWith(sdCardRoot)) {
									TextView txt_warning = (TextView)findViewById(R.id.txt_warning);

									txt_warning.setText(getString(R.string.movefiletosd) + "  (" + mPath + ")");
									txt_warning.setVisibility(View.VISIBLE);
								}
							}
						} catch (Exception e){
							e.printStackTrace();
						}

						songPath = Sangethasahayam.getExactPath(this,mPath);

						albumId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
						final ImageLoader imageLoader = ImageLoader.getInstance();

						imageLoader.displayImage("content://media/external/audio/albumart/" + albumId,Artview);



					}
					// Closes the cursor on the normal path. The catch below closes it if an
					// exception came first.
					cur.close();
				}




		} catch (Exception e) {
			if (cur != null)
				cur.close();

			e.printStackTrace();
		}



		// From KitKat on, the status bar is made translucent and tinted. The content view is
		// padded by the bar insets so it isn't drawn under the bars; false leaves the action bar
		// height out of the top inset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try{
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setNavigationBarTintEnabled(true);
				SystemBarTintManager.SystemBarConfig config = tintManager
						.getConfig();
				View view = findViewById(android.R.id.content);
				view.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		// Called after tintManager is set up, so the system bar tint is applied too. Below KitKat,
		// tintManager stays null and only the action bar is coloured.
		setColors();
		adView = parasyamSahayam.loadad(this, adView);



	}




	@Override
	protected void onDestroy() {
		// The ad view is destroyed with the activity; onPause and onResume below pause and resume
		// it to match.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back sets RESULT_OK only if a pick happened, otherwise RESULT_CANCELED, then finishes.
		// The "result" extra is the same fixed string in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent result = new Intent();
			result.putExtra("result", "hihi");

			if (artChanged)
				setResult(RESULT_OK, result);
			else
				setResult(RESULT_CANCELED, result);
			finish();

		}
		return super.onKeyDown(keyCode, event);

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {





			// The up arrow sets the same result as the back key and reports the item as consumed.
			// Other items go to the superclass.
			case android.R.id.home:
				Intent result = new Intent();
				result.putExtra("result", "hihi");

				if (artChanged)
					setResult(RESULT_OK, result);
				else
					setResult(RESULT_CANCELED, result);
				finish();

				consumed = true;
				break;
		}

		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();

	}
	/**
	 * The action bar gets the primary colour. The system bar tint gets the primary colour darkened
	 * by 0.2 through colorUtils.darken.
	 */
	public void setColors(){

		int primaryColor = MyApplication.getPrimaryColor();
		int secondaryColor = MyApplication.getSecColor();
		ColorDrawable colorDrawable = new ColorDrawable(primaryColor);
		getSupportActionBar().setBackgroundDrawable(colorDrawable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getSupportActionBar().setElevation(0);



		if (tintManager != null)
		tintManager.setTintColor(colorUtils.darken
				(primaryColor, 0.2));
	}
}
