/*
 * Lets the user edit the album, artist, title, track and year of a song, and saves them both to
 * the file's tags and to its MediaStore row. onCreate fills the fields from the first id in the
 * "items" extra and keeps the file path. The save action resolves that path with
 * Sangethasahayam.getExactPath and uses it for both writes. A background task pauses playback,
 * writes the tags under a non-cancelable dialog and then calls Sangethasahayam.openCurrent, while
 * the MediaStore update runs at once on the UI thread. The ad view is reloaded on configuration
 * changes and is paused, resumed and destroyed with the activity.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.solvalor.plyr.mp3.black.MyApplication;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.MusicMetaData;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.extras.colorUtils;
import com.solvalor.plyr.mp3.black.extras.parasyamSahayam;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class A_edt_song_vivaram extends AppCompatActivity {

    /**
     * Reassigned from parasyamSahayam.loadad on create and on each configuration change; the
     * lifecycle methods act on whichever instance was last stored, and skip it while it is null.
     */
    private AdView adView;
    /**
     * Set only on API 19+ when the translucent bar setup succeeds; setColors checks it for null
     * before tinting.
     */
    private SystemBarTintManager tintManager;
    /**
     * Ids from the "items" extra; only the first one is read, to fill the fields and find the
     * path.
     */
    private long[] songIds;
    private SharedPreferences preferences;
    private EditText albumEdit, artistEdit, titleEdit, trackEdit, yearEdit;
    /**
     * Path from the MediaStore DATA column of the loaded song; it stays empty if the query fails
     * or returns no row, and saving matches it against DATA.
     */
    private String filePath = "";


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The returned view replaces adView so that later pause, resume and destroy calls reach
        // the current one.
        adView = parasyamSahayam.loadad(this, adView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.act_tag_edit);
        setTitle(getString(R.string.editag));
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Bundle extras = getIntent().getExtras();
        songIds = extras.getLongArray("items");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        albumEdit = (EditText) findViewById(R.id.edt_album);
        artistEdit = (EditText) findViewById(R.id.edt_artist);
        titleEdit = (EditText) findViewById(R.id.edt_title);
        trackEdit = (EditText) findViewById(R.id.edt_track);
        yearEdit = (EditText) findViewById(R.id.edt_year);

        Cursor cur = null;
        try {
            // Only songIds[0] is looked up; any exception in this block closes the cursor in the
            // catch and leaves the fields blank and filePath empty.
            cur = Sangethasahayam.getSongDetailsCurFrmId(this, songIds[0]);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    albumEdit.setText(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    artistEdit.setText(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    titleEdit.setText(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    trackEdit.setText(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                    yearEdit.setText(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.YEAR)));
                    filePath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                    try {
                        // On API 21+ the warning view is shown when the file lies under the
                        // secondary storage directory, with the path in parentheses after the
                        // message; a null directory or any error leaves the view hidden.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String sdPath = abyutils.getDirectory("SECONDARY_STORAGE");
                            if (sdPath != null) {
                                if (filePath.startsWith(sdPath)) {
                                    TextView txt = (TextView) findViewById(R.id.txt_warning);
                                    txt.setText(getString(R.string.movefiletosd) + " (" + filePath + ")");
                                    txt.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                // Closed here on the normal path; the catch below closes it when a read throws
                // first.
                cur.close();
            }
        } catch (Exception e) {
            if (cur != null)
                cur.close();
            e.printStackTrace();
        }

        // On API 19+ the status bar is made translucent and tinted, and the content view is padded
        // by the bar insets (top without the action bar, right and bottom for the navigation bar)
        // so the layout is not drawn under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Window win = getWindow();
                win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);

                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

                View tempView = findViewById(android.R.id.content);
                tempView.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after tintManager is created, so the system bars also get the darkened primary
        // color.
        setColors();
        adView = parasyamSahayam.loadad(this, adView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.men_tag_edit, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; skipped when no ad view was stored.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:


                try {
                    // Album, artist and title must all be non-empty; otherwise only the
                    // fieldsempty toast is shown and nothing is written.
                    if (albumEdit.getText().length() > 0 && artistEdit.getText().length() > 0 && titleEdit.getText().length() > 0) {
                        String proper_filePath = Sangethasahayam.getExactPath(A_edt_song_vivaram.this, filePath);
                        // An empty track becomes 0. Year is kept only at exactly 4 characters:
                        // "1999" gives 1999, "99" gives 0. Non-digit text makes parseInt throw,
                        // and the outer catch then skips the writes not yet made and shows the
                        // failure toast.
                        final MusicMetaData data = new MusicMetaData(artistEdit.getText().toString(),
                                albumEdit.getText().toString(), titleEdit.getText().toString(), null, proper_filePath, -1,
                                Integer.parseInt(trackEdit.getText().toString().length() > 0 ? trackEdit.getText().toString() : "0"),
                                Integer.parseInt(yearEdit.getText().toString().length() == 4 ? yearEdit.getText().toString() : "0"));
                        // write new meta data
                        new AsyncTask<Void, Void, Void>() {
                            // Created in onPreExecute on the UI thread and dismissed in
                            // onPostExecute, so it stays up for the whole tag write.
                            AlertDialog pDialog;

                            @Override
                            protected final Void doInBackground(final Void... params) {
                                try {
                                    // A false result shows the failure toast; the MediaStore update
                                    // below still runs.
                                    final boolean tagSuccess = abyutils.updateMusicMetadata(A_edt_song_vivaram.this, data);
                                    // Posted to the UI thread because doInBackground runs off it;
                                    // no toast appears if updateMusicMetadata throws.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(A_edt_song_vivaram.this, tagSuccess ? R.string.tageditsuccess : R.string.failed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected final void onPostExecute(Void result) {
                                if (pDialog != null)
                                    pDialog.dismiss();
                                try {
                                    // Runs once the background write has ended, after the pause
                                    // made in onPreExecute; a failure is only logged.
                                    Sangethasahayam.openCurrent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                super.onPostExecute(result);
                            }

                            @Override
                            protected final void onPreExecute() {
                                super.onPreExecute();
                                try {
                                    // Playback is paused before the file is rewritten; a failure
                                    // here is only logged and the write still goes ahead.
                                    Sangethasahayam.pause();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Non-cancelable, so the user cannot dismiss it before
                                // onPostExecute does.
                                AlertDialog.Builder builder = new AlertDialog.Builder(A_edt_song_vivaram.this, R.style.MyAlertDialogStyle);
                                builder.setTitle(getString(R.string.loading));
                                builder.setCancelable(false);
                                pDialog = builder.create();
                                pDialog.show();
                            }
                        }.execute();

                        // execute() returns at once, so this MediaStore update runs on the UI
                        // thread while the tag write may still be in progress.
                        final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.TITLE, titleEdit.getText().toString().length() > 0 ? titleEdit.getText().toString() : " ");
                        values.put(MediaStore.Audio.Media.ARTIST, artistEdit.getText().toString().length() > 0 ? artistEdit.getText().toString() : " ");
                        values.put(MediaStore.Audio.Media.ALBUM, albumEdit.getText().toString().length() > 0 ? albumEdit.getText().toString() : " ");
                        // Year is stored here at four or more characters, while the tag data needs
                        // exactly four: "12345" is stored as 12345 here but tagged as 0. A
                        // non-digit year of five or more characters throws here, after the
                        // background write has started, and the failure toast is shown.
                        if (yearEdit.getText().toString().length() > 3)
                            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(yearEdit.getText().toString()));
                        // The track text was already parsed for the tag data, so a non-empty value
                        // here parses the same way.
                        if (trackEdit.getText().toString().length() > 0)
                            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(trackEdit.getText().toString()));
                        // Only the row whose DATA equals the path is updated.
                        final String where = MediaStore.Audio.Media.DATA + "=?";
                        final String[] selectionArgs = {proper_filePath};
                        // A path that matches no row updates nothing and raises no error, so the
                        // save still ends without the failure toast.
                        getContentResolver().update(uri, values, where, selectionArgs);
                    } else
                        Toast.makeText(A_edt_song_vivaram.this, getString(R.string.fieldsempty), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(A_edt_song_vivaram.this, R.string.failed, Toast.LENGTH_SHORT).show();
                }

                // The save item is reported as handled whether the save succeeded, failed or was
                // refused for empty fields.
                return true;
            case android.R.id.home:
                // The up arrow closes the screen without saving.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        // The ad is paused before super and resumed after it, following the activity into and out
        // of the background.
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
     * Sets the action bar background to the app's primary color and, when tinting is set up, tints
     * the system bars with colorUtils.darken(color, 0.2); the colors are read from MyApplication
     * on each call.
     */
    public void setColors() {
        int color = MyApplication.getPrimaryColor();
        int secondaryColor = MyApplication.getSecColor();
        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        if (tintManager != null) {
            tintManager.setTintColor(colorUtils.darken(color, 0.2));
        }
    }


}
