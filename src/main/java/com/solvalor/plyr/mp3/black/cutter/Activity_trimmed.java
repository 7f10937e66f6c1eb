/*
 * Shows the non-empty .mp3 files from the Mp3Cutter folder on external storage as a list, and
 * offers play, send, set as ringtone, rename and delete for a tapped entry. A background
 * SongLoaderTask calls listSongFiles and filters the entries. It then publishes them on the UI
 * thread to the songPaths field and to a SongListAdapter on songListView. refreshSongs replaces
 * any unfinished loader with a new one; it runs at creation and after a successful rename or
 * delete. Every action looks up the file path by the clicked position in songPaths. The lifecycle
 * methods pause, resume and destroy the banner view and cancel a pending loader.
 */
package com.solvalor.plyr.mp3.black.cutter;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.parasyamSahayam;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class Activity_trimmed extends AppCompatActivity {

	private ListView songListView;
	/**
	 * The current loader; refreshSongs and onDestroy cancel it while it is unfinished.
	 */
	private SongLoaderTask songLoader;
	/**
	 * Raw list of path strings, assigned only in onPostExecute; it stays null until the first load
	 * completes, so item clicks do nothing before then.
	 */
	private ArrayList songPaths;
	private SystemBarTintManager tintManager;
	private AdView adView;

	/**
	 * Returns the full path of every entry in the Mp3Cutter folder on external storage. Returns
	 * null after a toast, posted to the UI thread, when storage isn't mounted, and also when
	 * listing throws, e.g. when the folder is absent and listFiles gives null.
	 */
	private String[] listSongFiles() {
		try {
			File folder = new File(Environment.getExternalStorageDirectory().getPath()+"/Mp3Cutter");
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File[] files = folder.listFiles();
				String[] paths = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					paths[i] = files[i].toString();
				}
				return paths;
			}
			runOnUiThread(() -> Toast.makeText(getApplicationContext(),getString(R.string.failed),Toast.LENGTH_LONG).show());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Cancelling first matters because onPostExecute checks isCancelled, so a slower, older run
	 * cannot overwrite the list published by the newer one.
	 */
	private void refreshSongs() {
		if ((songLoader != null) && (songLoader.getStatus() != AsyncTask.Status.FINISHED)) {
			songLoader.cancel(true);
		}
		songLoader = new SongLoaderTask();
		songLoader.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration actConfig) {
		super.onConfigurationChanged(actConfig);
		// The banner is reloaded on each configuration change, and the result of
		// parasyamSahayam.loadad replaces adView, as at the end of onCreate.
		adView = parasyamSahayam.loadad(this,adView);
	}

	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		setContentView(R.layout.act_trimmed);
		// From KitKat on, the status bar is made translucent and both bars tinted, and the content
		// view is padded by the insets the tint manager reports so the list is not drawn beneath
		// the bars; any failure is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Window window = getWindow();
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setNavigationBarTintEnabled(true);
				SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
				View view = findViewById(android.R.id.content);
				view.setPadding(0, config.getPixelInsetTop(true), config.getPixelInsetRight(), config.getPixelInsetBottom());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If the theme supplies no action bar, the resulting exception is logged and the screen
		// goes on without the up arrow.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The order of these labels is the index "which" switched on below: 0 play, 1 send, 2
		// ringtone, 3 rename, 4 delete; reordering one requires changing the other.
		final String []list ={
				getString(R.string.play),
				getString(R.string.send),
				getString(R.string.ringtone),
				getString(R.string.rename),
				getString(R.string.delete)
		};
		songListView = (ListView) findViewById(R.id.Listview_artist);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position indexes songPaths directly, which lines up with the adapter because
				// both are set from the same loader result.
				if (songPaths != null && songPaths.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_trimmed.this,R.style.MyAlertDialogStyle);
					builder.setTitle(songPaths.get(position).toString());
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.setItems(list,new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:                                            // Play
									// The content URI needs this authority to match a FileProvider
									// declared for the app, otherwise getUriForFile throws;
									// playback goes to an explicit activity inside this package
									// rather than an external chooser.
									Uri songUri = FileProvider.getUriForFile(Activity_trimmed.this, "com.solvalor.plyr.mp3.black.provider",
											new File(songPaths.get(position).toString()));
									Intent musicIntent = new Intent();
									musicIntent.setAction(Intent.ACTION_VIEW);
									musicIntent.setComponent(
											new ComponentName(getPackageName(), getPackageName() + ".thudakam.A_openwith")
									);
									musicIntent.setDataAndType(songUri, "audio/*");
									startActivity(musicIntent);
									break;
								case 1:
									File songFile = new File(songPaths.get(position).toString());
									// Shares the same content URI through a system chooser, with a
									// generic audio type.
									Uri uri = FileProvider.getUriForFile(Activity_trimmed.this, "com.solvalor.plyr.mp3.black.provider", songFile);
									Intent sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("audio/*");
									sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
									startActivity(Intent.createChooser(sendIntent,
											getString(R.string.send)));
									break;

								case 2:
									AlertDialog.Builder builder_ring = new AlertDialog.Builder(Activity_trimmed.this,R.style.MyAlertDialogStyle);
									builder_ring.setTitle(getString(R.string.setasringtone));
									builder_ring.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									// Only the OK button acts; the ringtone dialog stays up until
									// the user chooses, independent of the list dialog dismissed
									// below.
									builder_ring.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dialog, int id) {
											// The path is read again from songPaths when OK is
											// pressed, so the file is checked to still exist
											// before MediaStore is touched; a missing file just
											// closes the dialog.
											File ringtoneFile = new File(songPaths.get(position).toString());
											if(ringtoneFile.exists())
											{
												ContentValues values = new ContentValues();
												values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
												values.put(MediaStore.MediaColumns.TITLE, "ring");
												values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
												values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
												values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
												values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
												values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
												values.put(MediaStore.Audio.Media.IS_ALARM, false);
												values.put(MediaStore.Audio.Media.IS_MUSIC, false);
												// Any MediaStore row with the same DATA path is
												// deleted before inserting, so repeated use does not
												// leave duplicate rows; the title is always "ring".
												Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
												/* Deleting any record if exists */
												getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});

												/* Insert it into the database */
												Uri newUri = getContentResolver().insert(uri, values);
												// The success toast appears only if setting the
												// default ringtone returns normally; a failed insert
												// or anything it throws shows the failure toast.
												try {
													if (newUri == null) throw new IllegalStateException("insert failed");
													RingtoneManager.setActualDefaultRingtoneUri(Activity_trimmed.this, RingtoneManager.TYPE_RINGTONE, newUri);
													Toast.makeText(Activity_trimmed.this,String.format(getResources().getString(R.string.ringtone_set), ringtoneFile.getName()),Toast.LENGTH_LONG).show();
												} catch (Throwable t) {
													Toast.makeText(Activity_trimmed.this, R.string.failed, Toast.LENGTH_LONG).show();
												}
											}
											else // IF SONG not Exist
											dialog.dismiss();
										}
									});
									builder_ring.create().show();
									break;
								case 3:
									// Rename reuses the playlist-creation layout, with its field
									// as the new name and its buttons relabelled and wired here.
									final View dialogView = getLayoutInflater().inflate(R.layout.diag_create_playlist, null);
									AlertDialog.Builder builder = new AlertDialog.Builder(Activity_trimmed.this,R.style.MyAlertDialogStyle);
									builder.setTitle(R.string.rename);
									builder.setView(dialogView);
									final AlertDialog alertDialog =  builder.create();
									alertDialog.show();
									((Button) dialogView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											alertDialog.dismiss();
										}
									});
									final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
									okButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											EditText renameedit = (EditText)dialogView.findViewById(R.id.playlist_name);
											// The trimmed text must be non-empty; the watcher
											// below enables OK on any text, including only spaces,
											// so this check catches that case.
											if(renameedit.getText().toString().trim().length() > 0) {
												File f = new File(songPaths.get(position).toString());
												// The new path keeps the folder and the extension, with
												// the trimmed input as the base name; e.g.
												// ".../Mp3Cutter/song.mp3" with input "new" gives
												// ".../Mp3Cutter/new.mp3".
												String temp = FilenameUtils.getFullPath(songPaths.get(position).toString()) + renameedit.getText().toString().trim() + "." + FilenameUtils.getExtension(songPaths.get(position).toString());
												File newFile = new File(temp);
												// An existing target is never overwritten; renameTo
												// is attempted only when the new path is free.
												if (!newFile.exists()) {
													if (f.renameTo(newFile)) {
														Toast.makeText(Activity_trimmed.this, R.string.done, Toast.LENGTH_SHORT).show();
														Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
														Uri uri = Uri.fromFile(new File(temp));
														intent.setData(uri);
														// The size is read from the renamed file at its new
														// path.
														long size = new File(temp).length();
														ContentValues values = new ContentValues();

														values.put(MediaStore.MediaColumns.DATA, temp);
														values.put(MediaStore.MediaColumns.TITLE, renameedit.getText().toString().trim());
														values.put(MediaStore.MediaColumns.SIZE, size);
														values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
														values.put(MediaStore.Audio.Media.ARTIST, "RingtoneMaker");
														Uri uri1 = MediaStore.Audio.Media.getContentUriForPath(temp);
														Uri newUri = getContentResolver().insert(uri1, values);

														// newUri is null when the insert fails, and is
														// passed through unchanged in the result intent.
														setResult(RESULT_OK, (new Intent()).setData(newUri));
														Activity_trimmed.this.sendBroadcast(intent);
														// A second scan request goes to the old path, which
														// no longer exists, along with the one for the new
														// path.
														Activity_trimmed.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
														refreshSongs();
														alertDialog.dismiss();
														return;
													}
												}
											}
											// A blank name, a failed rename or an existing target
											// ends here.
											Toast.makeText(Activity_trimmed.this,
													getResources().getString(R.string.failed),
													Toast.LENGTH_LONG).show();
											alertDialog.dismiss();
										}
									});
									EditText renameedit = (EditText)dialogView.findViewById(R.id.playlist_name);
									okButton.setText(getString(R.string.rename));
									// OK starts disabled because the field starts empty.
									okButton.setEnabled(false);
									renameedit.addTextChangedListener(new TextWatcher() {
										@Override
										public void beforeTextChanged(CharSequence charSequence,
																	  int start, int count, int after) {

										}
										@Override
										public void onTextChanged(CharSequence s, int start,
																  int before, int count) {
											String n = s.toString();
											// The string from toString is never null here; only
											// emptiness changes the button state.
											if(n == null || n.equals("")){
												okButton.setEnabled(false);
											}else{
												okButton.setEnabled(true);
											}
										}
										@Override
										public void afterTextChanged(Editable s) {
										}
									});
									break;
								case 4:
									// Delete asks for confirmation, showing the full path in the
									// message.
									AlertDialog.Builder builder_delete = new AlertDialog.Builder(Activity_trimmed.this,R.style.MyAlertDialogStyle);
									builder_delete.setTitle(getResources().getString(R.string.delete));
									builder_delete.setMessage(String.format(getString(R.string.delete_song_desc),
											songPaths.get(position).toString()));
									builder_delete.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										public final void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									builder_delete.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
										public final void onClick(DialogInterface dialog, int id) {
											File file = new File(songPaths.get(position).toString());
											// After a successful delete the scanner is told about
											// the removed path and the list is reloaded; on
											// failure only a toast is shown and the list is
											// unchanged.
											if(file.delete()) {
												Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
												Uri uri = Uri.fromFile(file);
												intent.setData(uri);
												Activity_trimmed.this.sendBroadcast(intent);
												refreshSongs();
											}
											else
												Toast.makeText(Activity_trimmed.this,getString(R.string.failed),Toast.LENGTH_SHORT).show();
										}
									});
									builder_delete.create().show();
									break;
							}
							// Runs after every choice, so the item dialog closes; the sub-dialogs
							// opened in cases 2 to 4 are separate dialogs and stay open.
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});
		refreshSongs();
		adView = parasyamSahayam.loadad(this,adView);
	}

	public void onDestroy() {
		// songLoader is cleared only when an unfinished task is cancelled; a finished task is left
		// in place.
		if ((songLoader != null) && (songLoader.getStatus() != AsyncTask.Status.FINISHED)) {
			songLoader.cancel(true);
			songLoader = null;
		}
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/**
	 * The up arrow enabled in onCreate finishes this activity; other items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			default:
				return super.onOptionsItemSelected(menuItem);
			case android.R.id.home:
				finish();
				return true;
		}
	}
	/**
	 * The banner is paused before the superclass call and resumed after it in onResume.
	 */
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	/**
	 * Raw AsyncTask: doInBackground takes no parameters and returns an ArrayList of path strings
	 * as an Object.
	 */
	private final class SongLoaderTask extends AsyncTask {
		private SongLoaderTask() {
		}

		protected final Object doInBackground(Object[] params) {
			// The list is built here and handed to songPaths on the UI thread in onPostExecute, so
			// item clicks keep using the previous list until this run ends.
			ArrayList paths = new ArrayList();
			// When listSongFiles returns null (storage not mounted or listing failed), the loop is
			// skipped and an empty list is returned, so the screen shows an empty list.
			String[] files = listSongFiles();
			if (files != null) {
				int count = files.length;
				for (int i = 0; i < count; i++) {
					String path = files[i];
					// The extension test ignores case and the file must be longer than zero bytes;
					// e.g. "a.MP3" is kept, while "b.wav" and a zero-byte "c.mp3" are dropped.
					if ((new File(path).length() > 0L) && (path.toLowerCase().endsWith(".mp3"))) {
						paths.add(path);
					}
				}
			}
			return paths;
		}

		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			// doInBackground never returns null, so in practice only cancellation blocks the
			// update; an empty result still replaces the previous list.
			if ((!isCancelled()) && (result != null)) {
				songPaths = (ArrayList) result;
				SongListAdapter adapter = new SongListAdapter(Activity_trimmed.this, (ArrayList) result);
				songListView.setAdapter(adapter);
			}
		}
	}
}
