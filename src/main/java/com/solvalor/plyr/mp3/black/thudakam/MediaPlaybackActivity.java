/*
 * Shows the current song from the playback service bound in onCreate: title, artist, album,
 * duration, album art, elapsed time and a seek bar in thousandths of the song. Two paths share the
 * service handle. Track info and play state are reread when META_CHANGED or PLAYSTATE_CHANGED
 * arrives, and refresher reposts itself every 500 ms to move the elapsed time and seek bar. Both
 * run only between onStart and onStop. Every service use first checks mService, which is null
 * until onServiceConnected and again after a disconnect or onDestroy. The options menu reopens
 * MainActivity on a chosen page.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvalor.plyr.mp3.black.IMediaPlaybackService;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.RepeatingImageButton;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;

import java.util.Locale;

/**
 * The now-playing screen: the current song, its art and progress, play/pause, and previous/next
 * buttons that seek while held. It follows the service's broadcasts.
 */
public class MediaPlaybackActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Menu ids start at Menu.FIRST and are matched in onOptionsItemSelected.
     */
    private static final int MENU_LIBRARY = Menu.FIRST;
    private static final int MENU_PLAYLIST = Menu.FIRST + 1;
    private static final int MENU_SETTINGS = Menu.FIRST + 2;
    /**
     * This stays null until the bind connects, and every method here returns early while it is
     * null.
     */
    private IMediaPlaybackService mService = null;
    private Sangethasahayam.ServiceToken mToken;
    private TextView titleView, artistView, albumView, elapsedView, totalView;
    private ImageView artView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    /**
     * Position in ms when a hold began; scan adds the scaled hold time to this base.
     */
    private long startSeekPos;
    private final Handler handler = new Handler();
    /**
     * It reposts itself, so it repeats every 500 ms until onStop removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshNow();
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Either registered action rereads all the track info, whichever one arrived.
     */
    private final BroadcastReceiver statusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTrackInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_nowplaying);
        setSupportActionBar((Toolbar) findViewById(R.id.np_toolbar));
        titleView = (TextView) findViewById(R.id.np_title);
        artistView = (TextView) findViewById(R.id.np_artist);
        albumView = (TextView) findViewById(R.id.np_album);
        elapsedView = (TextView) findViewById(R.id.np_elapsed);
        totalView = (TextView) findViewById(R.id.np_total);
        artView = (ImageView) findViewById(R.id.np_art);
        seekBar = (SeekBar) findViewById(R.id.np_seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mService != null) {
                    try {
                        // Progress is read as thousandths of the song: 250 of a 200000 ms song
                        // seeks to 50000 ms. Only user moves seek, so the setProgress in
                        // refreshNow does not feed back into a seek.
                        mService.seek(mService.duration() * progress / 1000);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playPauseButton = (ImageButton) findViewById(R.id.np_playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService == null) return;
                try {
                    // This toggles on the service's own state, not on the button's icon.
                    if (mService.isPlaying()) {
                        mService.pause();
                    } else {
                        mService.play();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        RepeatingImageButton prevButton = (RepeatingImageButton) findViewById(R.id.np_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService == null) return;
                try {
                    mService.prev();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Held presses go to scan with the held time negated, so the seek runs backward.
        prevButton.setRepeatListener(new RepeatingImageButton.RepeatListener() {
            @Override
            public void onRepeat(View v, long howlong, int repcnt) {
                scan(repcnt, -howlong);
            }
        }, 260);
        RepeatingImageButton nextButton = (RepeatingImageButton) findViewById(R.id.np_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService == null) return;
                try {
                    mService.next();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        nextButton.setRepeatListener(new RepeatingImageButton.RepeatListener() {
            @Override
            public void onRepeat(View v, long howlong, int repcnt) {
                // The held time is used as is, so the seek runs forward.
                scan(repcnt, howlong);
            }
        }, 260);
        // This binds once per creation, and onDestroy gives the token back.
        mToken = Sangethasahayam.bindToService(this, this);
    }

    /**
     * A held button seeks at ten times playing speed from where the press began, backward for a
     * negative delta; the first call (count 0) only notes that place.
     */
    private void scan(int repcnt, long delta) {
        if (mService == null) return;
        try {
            if (repcnt == 0) {
                startSeekPos = mService.position();
            } else {
                // Example: a hold that began at 30000 ms and has lasted 2000 ms forward seeks to
                // 30000 + 2000 * 10 = 50000 ms, clamped to 0 through the duration. refreshNow then
                // moves the bar at once instead of waiting up to 500 ms.
                mService.seek(Math.max(0, Math.min(startSeekPos + delta * 10, mService.duration())));
                refreshNow();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.META_CHANGED);
        f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(statusListener, f, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusListener, f);
        }
        // Track info is reread once here, because changes made while the screen was stopped were
        // not received.
        updateTrackInfo();
        handler.post(refresher);
    }

    @Override
    protected void onStop() {
        // This mirrors onStart: the receiver and refresher run only while the screen is started.
        unregisterReceiver(statusListener);
        handler.removeCallbacks(refresher);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This unbinds with the token from onCreate. Clearing mService makes any later click or
        // broadcast return early.
        Sangethasahayam.unbindFromService(mToken);
        mService = null;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMediaPlaybackService.Stub.asInterface(service);
        updateTrackInfo();
        refreshNow();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        // Nothing on this screen works without the service, so the screen closes.
        finish();
    }

    private void updateTrackInfo() {
        if (mService == null) return;
        try {
            titleView.setText(mService.getTrackName());
            artistView.setText(mService.getArtistName());
            albumView.setText(mService.getAlbumName());
            totalView.setText(formatTime(mService.duration()));
            playPauseButton.setImageResource(mService.isPlaying()
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            long albumId = mService.getAlbumId();
            // The service reports -1 when no album is known. The art is then cleared instead of
            // keeping the last song's picture.
            if (albumId >= 0) {
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, artView);
            } else {
                artView.setImageDrawable(null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void refreshNow() {
        if (mService == null) return;
        try {
            long pos = mService.position();
            long duration = mService.duration();
            elapsedView.setText(formatTime(pos));
            // The value is in thousandths of the duration, the scale the seek listener reads back:
            // 45000 ms of 180000 ms gives 250. A zero duration, which the service returns when
            // nothing is prepared, gives 0 instead of dividing by zero.
            seekBar.setProgress(duration > 0 ? (int) (1000 * pos / duration) : 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static String formatTime(long ms) {
        // Whole seconds with unbounded minutes, so 3725000 ms gives 62:05.
        long secs = ms / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", secs / 60, secs % 60);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_LIBRARY, 0, R.string.library);
        menu.add(0, MENU_PLAYLIST, 0, R.string.playlist);
        menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        return true;
    }

    /**
     * The library, playlists and settings are pages of MainActivity: the running one comes to the
     * front with the page's "openkey" (singleTop); from playlists and settings back returns here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id maps to one page key; other ids go to the superclass.
        String key;
        switch (item.getItemId()) {
            case MENU_LIBRARY:
                key = abyutils.openLib;
                break;
            case MENU_PLAYLIST:
                key = abyutils.openPlaylist;
                break;
            case MENU_SETTINGS:
                key = abyutils.openSettings;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, MainActivity.class).putExtra(abyutils.openkey, key)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }
}
