/*
 * Shows a confirmation dialog for deleting the songs whose ids arrive in the "items" extra, with
 * the "description" extra as a scrolling prompt. Below API 21, pressing delete deletes on the UI
 * thread. On 21 and later the delete runs in a background task through a static FileSammathamUtil,
 * while the progress bar shows and the button is disabled. After the pre-21 delete, or a
 * successful 21+ delete, the activity waits 100 ms, returns RESULT_OK with MESSAGE set to DELETE
 * and finishes; cancel just finishes. onActivityResult stores a granted storage tree in the same
 * FileSammathamUtil and persists its read and write grant.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrimex.fileaccesstone.FileSammathamUtil;
import com.cyrimex.fileaccesstone.FragmentSDcardPermission;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;

/**
 * Used to confirm the deletion of songs.
 * <p/>
 */
public class A_kalayal extends Activity {

    //Keeps track of the songs which have been queued up for deletion
    private long[] trackIds;
    private ProgressBar progressBar;
    private Button deleteButton;
    /**
     * Static, so it outlives this instance. It is created on the first API 21+ delete, or in
     * onActivityResult when a new process has none, and onActivityResult uses it.
     */
    private static FileSammathamUtil fileUtil;

    private final OnClickListener deleteClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Below API 21 the result is sent after 100 ms whatever deleteTracks did, unless the
            // activity is already finishing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Sangethasahayam.deleteTracks(A_kalayal.this, trackIds);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips setResult and finish when the activity was closed during the
                        // delay, for example by cancel.
                        if (!isFinishing()) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("MESSAGE", "DELETE");
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                }, 100);
            } else {
                // Kept across instances: it is created once here and then shared with
                // onActivityResult.
                if (fileUtil == null) {
                    fileUtil = new FileSammathamUtil(A_kalayal.this);
                }

                new AsyncTask<Void, Void, Void>() {
                    // Written in doInBackground and read in onPostExecute; AsyncTask runs them in
                    // that order, so the read sees the write.
                    boolean succeeded = true;

                    @Override
                    protected Void doInBackground(final Void... params) {
                        succeeded = Sangethasahayam.kalayukaApi21(A_kalayal.this, fileUtil, trackIds);
                        return null;
                    }


                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // When the activity is finishing, the views are left alone and no result
                        // is sent.
                        if (!isFinishing()) {
                            try {
                                // The button and progress bar are restored on both outcomes, so
                                // after a failure the dialog stays open and delete can be pressed
                                // again.
                                deleteButton.setEnabled(true);
                                progressBar.setVisibility(View.INVISIBLE);
                                if (succeeded) {
                                    // The count is the number of requested ids; for example, 3 ids
                                    // fill the placeholder with 3.
                                    String msg = String.format(
                                            getResources().getString(
                                                    R.string.songs_to_delete),
                                            trackIds.length);
                                    Toast.makeText(A_kalayal.this, msg,
                                            Toast.LENGTH_SHORT).show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                Intent resultIntent = new Intent();
                                                resultIntent.putExtra("MESSAGE",
                                                        "DELETE");
                                                setResult(Activity.RESULT_OK,
                                                        resultIntent);
                                                finish();
                                            }
                                        }
                                    }, 100);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }


                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Runs on the UI thread before the work starts; disabling the button stops
                        // a second press from starting another delete.
                        progressBar.setVisibility(View.VISIBLE);
                        deleteButton.setEnabled(false);
                    }
                }.execute();
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only successful results for FILE_ACCESS_REQUEST_CODE that carry data are handled here.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                // Saves the chosen tree into the shared fileUtil, creating one if this process has
                // none yet, then persists the read and write grant so it outlives the process.
                if (requestCode == FragmentSDcardPermission.FILE_ACCESS_REQUEST_CODE) {
                    Uri treeUri = resultData.getData();
                    if (fileUtil == null) {
                        fileUtil = new FileSammathamUtil(this);
                    }
                    fileUtil.SaveResult(resultData);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getContentResolver().takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
        // Super is called for every result, whether handled or not.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so a touch outside the dialog window does not close it:
        // setFinishOnTouchOutside on API 11+, and clearing outside-touch watching below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            setFinishOnTouchOutside(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_delete);

        // Widens the dialog window to the screen width, while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        final TextView prompt = (TextView) findViewById(R.id.prompt);

        deleteButton = (Button) findViewById(R.id.delete);
        deleteButton.setOnClickListener(deleteClickListener);
        findViewById(R.id.cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                });

        final Bundle b = getIntent().getExtras();
        final String desc = b.getString("description");
        trackIds = b.getLongArray("items");
        prompt.setText(desc);
        // Lets a long description scroll inside the prompt instead of stretching the dialog.
        prompt.setMovementMethod(new ScrollingMovementMethod());
    }




}
