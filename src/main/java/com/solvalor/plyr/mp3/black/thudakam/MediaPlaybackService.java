/*
 * Holds a list of media-store audio ids and a position in it, and loads the song at that position
 * into one MediaPlayer with a synchronous prepare. Clients control it through the ServiceStub
 * binder, whose methods forward to the service's methods or read its fields. Queue edits, loads
 * and play or pause send QUEUE_CHANGED, META_CHANGED and PLAYSTATE_CHANGED broadcasts. Alongside
 * the queue it keeps a sleep timer posted on the handler, and equalizer, bass boost and
 * virtualizer objects built on the player's session when a client asks; their settings are saved
 * when released and restored when rebuilt. An accelerometer listener skips to the next song on a
 * shake while the preference allows it.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.solvalor.plyr.mp3.black.IMediaPlaybackService;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;

import java.util.ArrayList;

/**
 * Plays a queue of media-store audio ids with one MediaPlayer, so its audio session, and the
 * effects made on it, stay the same from song to song. Changes are announced with the three
 * broadcasts MainActivity listens for.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final boolean ismarshmallowLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * These are the actions sent with sendBroadcast; receivers must register these exact strings,
     * as MediaPlaybackActivity does for the first two.
     */
    public static final String META_CHANGED = "com.android.music.metachanged_aby";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged_aby";
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    /** enqueue action: right after the current song; the other (3) is at the end of the queue. */
    public static final int NEXT = 2;

    /**
     * Every bound client gets this same stub.
     */
    private final IBinder binder = new ServiceStub();
    /**
     * It is created in the service's onCreate on the main thread, so the sleep timer fires on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private SharedPreferences prefs;
    /** The sleep timer ran out: playback pauses and F_tmr shows no timer running. */
    private final Runnable sleepRunnable = () -> {
        pause();
        prefs.edit().putBoolean(abyutils.timeout_enabled, false).apply();
    };
    private final ArrayList<Long> queue = new ArrayList<>();
    /**
     * Index into queue; -1 when the queue is empty or a file outside the media store is playing.
     */
    private int playPos = -1;
    private MediaPlayer player;
    /**
     * True only after prepare succeeded for the current source. isPlaying, play, duration,
     * position and seek check it before using the player.
     */
    private boolean prepared = false;
    /**
     * -1 when nothing is loaded or the source is not a media-store song.
     */
    private long audioId = -1;
    private long albumId = -1;
    private String trackName, artistName, albumName, path;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    /**
     * It is only stored and reported for clients, and releaseEffects resets it to false.
     */
    private boolean effectsApplied = false;
    /** The effects' state when they were last released, given to the next ones (null before). */
    private short[] keptBandLevels;
    private short keptBassStrength, keptVirtualizerStrength;
    private boolean trebleAdjusted = false;
    private SensorManager sensorManager;
    /**
     * It starts at -1000 so the one-second gap never blocks the first shake: elapsedRealtime is
     * never negative, so now - lastShake is above 1000.
     */
    private long lastShake = -1000;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // It is unregistered in onDestroy, and it reacts only to the shake toggle.
        prefs.registerOnSharedPreferenceChangeListener(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        updateShakeListener();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sleepRunnable);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        sensorManager.unregisterListener(this);
        releaseEffects();
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void notifyChange(String what) {
        sendBroadcast(new Intent(what));
    }

    public void open(long[] list, int position) {
        queue.clear();
        for (long id : list) {
            queue.add(id);
        }
        // The start is clamped into range: position 7 in a 5-song list starts at 4, a negative
        // position starts at 0, and an empty list gives -1.
        playPos = queue.isEmpty() ? -1 : Math.max(0, Math.min(position, queue.size() - 1));
        notifyChange(QUEUE_CHANGED);
        // This loads the song but does not start it; open never calls play.
        openCurrent();
    }

    /**
     * Loads the song at the queue position, reading its path and tags from the media store.
     */
    public void openCurrent() {
        // Fields are cleared first, so a bad position or missing row leaves load a null path,
        // which resets the player and broadcasts empty metadata.
        audioId = -1;
        albumId = -1;
        trackName = artistName = albumName = path = null;
        if (playPos >= 0 && playPos < queue.size()) {
            Cursor c = Sangethasahayam.getSongDetailsCurFrmId(this, queue.get(playPos));
            if (c != null) {
                if (c.moveToFirst()) {
                    audioId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    trackName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    artistName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    albumName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                }
                c.close();
            }
        }
        // This runs even when path is null, so the player is reset and META_CHANGED still goes
        // out.
        load(path);
    }

    /**
     * A file or content URI from outside: a file the media store knows plays as a queue of one,
     * anything else plays on its own under its last path segment.
     */
    public void openFile(String source) {
        // The source is matched exactly against the stored DATA column, and the first match's id
        // is used.
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{source}, null);
        long id = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        if (id >= 0) {
            open(new long[]{id}, 0);
            return;
        }
        // The queue is emptied, so next, prev and removeTrack find nothing to move to while this
        // source plays.
        queue.clear();
        playPos = -1;
        notifyChange(QUEUE_CHANGED);
        audioId = -1;
        albumId = -1;
        artistName = albumName = null;
        // Example: a source ending in /Music/song.mp3 gets the title song.mp3.
        trackName = Uri.parse(source).getLastPathSegment();
        path = source;
        load(source);
    }

    private void load(String source) {
        // reset returns the player to idle so a new data source can be set; prepared stays false
        // until prepare succeeds.
        player.reset();
        prepared = false;
        if (source != null) {
            try {
                // content URIs are opened through the context; anything else is passed as a path.
                if (source.startsWith("content://")) {
                    player.setDataSource(this, Uri.parse(source));
                } else {
                    player.setDataSource(source);
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare blocks the calling thread until the source is ready, so play can start
                // as soon as load returns.
                player.prepare();
                prepared = true;
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the player is reset again and prepared stays false, so the song
                // cannot be played, but META_CHANGED is still sent.
                player.reset();
            }
        }
        notifyChange(META_CHANGED);
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void play() {
        // Nothing happens when nothing is prepared or the song already plays, so no extra
        // broadcast goes out.
        if (prepared && !player.isPlaying()) {
            player.start();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * next and prev wrap around the queue; only the end of the last song stops playback.
     */
    public void next() {
        if (!queue.isEmpty()) {
            // Example with 4 songs: position 3 wraps to 0.
            playPos = (playPos + 1) % queue.size();
            openCurrent();
            // The new song always starts, even if playback was paused.
            play();
        }
    }

    public void prev() {
        if (!queue.isEmpty()) {
            // queue.size() is added before the modulo to keep the result non-negative: with 4
            // songs, 0 goes to 3.
            playPos = (playPos - 1 + queue.size()) % queue.size();
            openCurrent();
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // This advances only when a later song exists. After the last song the player stays
        // stopped and only the state change is broadcast, so the wrap in next is never reached
        // here.
        if (playPos >= 0 && playPos < queue.size() - 1) {
            next();
        } else {
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void setQueuePosition(int index) {
        if (index >= 0 && index < queue.size()) {
            playPos = index;
            openCurrent();
            play();
        }
    }

    public long[] getQueue() {
        // This is a new array, so writing to it does not change the queue.
        long[] list = new long[queue.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = queue.get(i);
        }
        return list;
    }

    /**
     * NEXT puts the songs right after the current one, else they go at the end. Into an empty queue
     * the first added song starts playing.
     */
    public void enqueue(long[] list, int action) {
        // With NEXT and a current song, insertion starts right after playPos; otherwise at the
        // end. The at++ keeps the list's order: adding [7, 8] after position 2 puts 7 at 3 and 8
        // at 4, while playPos stays put.
        int at = (action == NEXT && playPos >= 0) ? playPos + 1 : queue.size();
        for (long id : list) {
            queue.add(at++, id);
        }
        notifyChange(QUEUE_CHANGED);
        // A playPos below 0 means no song was current, so index 0 opens and plays.
        if (playPos < 0 && !queue.isEmpty()) {
            playPos = 0;
            openCurrent();
            play();
        }
    }

    /**
     * Removes every entry of the song. When the current song goes, the one after it (or the
     * first, past the end) takes its place, playing if the removed one was.
     */
    public int removeTrack(long id) {
        int removed = 0;
        boolean currentRemoved = false;
        // The walk runs backward, so a removal does not shift the indexes still to be checked.
        // Each removed entry before the current one moves playPos down by one: removing index 1
        // when playPos is 3 gives 2.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i) == id) {
                queue.remove(i);
                removed++;
                if (i < playPos) {
                    playPos--;
                } else if (i == playPos) {
                    currentRemoved = true;
                }
            }
        }
        if (removed > 0) {
            notifyChange(QUEUE_CHANGED);
        }
        if (currentRemoved) {
            // This is read before openCurrent, which resets the player and so stops it.
            boolean wasPlaying = isPlaying();
            // playPos now points at the song that followed the removed one, and wraps to 0 past
            // the end. Example: with [a, b, c] and c current, removing c leaves playPos 2 with
            // size 2, so a becomes current.
            playPos = queue.isEmpty() ? -1 : (playPos >= queue.size() ? 0 : playPos);
            openCurrent();
            if (wasPlaying) {
                play();
            }
        }
        return removed;
    }

    public long duration() {
        // Returns 0 while nothing is prepared; the activity then shows a 0 progress.
        return prepared ? player.getDuration() : 0;
    }

    public long position() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long seek(long pos) {
        if (!prepared) {
            return 0;
        }
        // Narrowed to int milliseconds, the type seekTo takes.
        player.seekTo((int) pos);
        return pos;
    }

    private void releaseEffects() {
        if (equalizer != null) {
            // Band levels and both strengths are saved before release, so initEqualizerHelper can
            // restore them on the next set of effects.
            keptBandLevels = new short[equalizer.getNumberOfBands()];
            for (short band = 0; band < keptBandLevels.length; band++) {
                keptBandLevels[band] = equalizer.getBandLevel(band);
            }
            keptBassStrength = bassBoost.getRoundedStrength();
            keptVirtualizerStrength = virtualizer.getRoundedStrength();
            equalizer.release();
        }
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        equalizer = null;
        bassBoost = null;
        virtualizer = null;
        // Cleared with the objects, so isEqualizerEffectsAlreadyApplied reports false until a
        // client sets it again.
        effectsApplied = false;
    }

    private void updateShakeListener() {
        // Unregistering first means repeated calls never leave two registrations. The listener is
        // registered only when a sensor exists and the toggle is on.
        sensorManager.unregisterListener(this);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null && prefs.getBoolean(abyutils.SHAKE_TOGGLE, false)) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (abyutils.SHAKE_TOGGLE.equals(key)) {
            updateShakeListener();
        }
    }

    /**
     * The force is the acceleration beyond gravity in hundredths of g, so the setting's 30 to
     * 150 spans 0.3 g to 1.5 g. One skip per second at most.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The magnitude is divided by gravity, minus 1 for gravity itself. At rest the magnitude
        // is about 9.81 m/s², which gives 0; a reading of 14.7 m/s² gives about 50.
        double force = (Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH - 1) * 100;
        long now = SystemClock.elapsedRealtime();
        // The threshold is read on each event, so a changed setting works without re-registering.
        // The default 100 means 1 g beyond gravity.
        if (force > prefs.getInt(abyutils.SHAKE_THRESHOLD, 100) && now - lastShake > 1000) {
            lastShake = now;
            next();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The getters read the fields that openCurrent and openFile set, so they show the last loaded
     * source.
     */
    private class ServiceStub extends IMediaPlaybackService.Stub {
        public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
        public void openFile(String path) { MediaPlaybackService.this.openFile(path); }
        public void openCurrent() { MediaPlaybackService.this.openCurrent(); }
        /**
         * -1 when no queue entry is current.
         */
        public int getQueuePosition() { return playPos; }
        public void setQueuePosition(int index) { MediaPlaybackService.this.setQueuePosition(index); }
        public long[] getQueue() { return MediaPlaybackService.this.getQueue(); }
        public int removeTrack(long id) { return MediaPlaybackService.this.removeTrack(id); }
        public void enqueue(long[] list, int action) { MediaPlaybackService.this.enqueue(list, action); }
        public boolean isPlaying() { return MediaPlaybackService.this.isPlaying(); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public void play() { MediaPlaybackService.this.play(); }
        public void prev() { MediaPlaybackService.this.prev(); }
        public void next() { MediaPlaybackService.this.next(); }
        public long duration() { return MediaPlaybackService.this.duration(); }
        public long position() { return MediaPlaybackService.this.position(); }
        public long seek(long pos) { return MediaPlaybackService.this.seek(pos); }
        public String getTrackName() { return trackName; }
        public String getAlbumName() { return albumName; }
        public long getAlbumId() { return albumId; }
        public String getArtistName() { return artistName; }
        public long getAudioId() { return audioId; }
        public String getPath() { return path; }
        public int getAudioSessionId() { return player.getAudioSessionId(); }

        /**
         * Any pending timer is removed first, so only the latest start counts.
         */
        public void setSleepTimer(long millis) {
            handler.removeCallbacks(sleepRunnable);
            handler.postDelayed(sleepRunnable, millis);
        }

        public void cancelSleepTimer() { handler.removeCallbacks(sleepRunnable); }

        public void initEqualizerHelper() {
            // The three effects are built once, at priority 0, on the player's session. The player
            // lasts as long as the service, so the session does too. Levels saved by the last
            // release are applied; the first build applies none.
            if (equalizer == null) {
                int session = player.getAudioSessionId();
                equalizer = new Equalizer(0, session);
                bassBoost = new BassBoost(0, session);
                virtualizer = new Virtualizer(0, session);
                if (keptBandLevels != null) {
                    for (short band = 0; band < keptBandLevels.length; band++) {
                        equalizer.setBandLevel(band, keptBandLevels[band]);
                    }
                    bassBoost.setStrength(keptBassStrength);
                    virtualizer.setStrength(keptVirtualizerStrength);
                }
            }
        }

        public void releaseequalizerHelper() { releaseEffects(); }

        public void setEnableAllEffects(boolean enabled) {
            if (equalizer != null) equalizer.setEnabled(enabled);
            if (bassBoost != null) bassBoost.setEnabled(enabled);
            if (virtualizer != null) virtualizer.setEnabled(enabled);
        }

        public boolean isEqualizerEffectsAlreadyApplied() { return effectsApplied; }
        public void setEqualizerEffectsAlreadyApplied(boolean applied) { effectsApplied = applied; }
        public boolean isEqnull() { return equalizer == null; }
        public int getNumberOfBands() { return equalizer == null ? 0 : equalizer.getNumberOfBands(); }

        public int[] getBandLevelRange() {
            // With no equalizer the range is reported as 0 to 0.
            if (equalizer == null) return new int[]{0, 0};
            short[] range = equalizer.getBandLevelRange();
            return new int[]{range[0], range[1]};
        }

        /**
         * Band and level cross the interface as int and are narrowed to short for the Equalizer
         * methods.
         */
        public int getBandLevel(int band) { return equalizer == null ? 0 : equalizer.getBandLevel((short) band); }

        public void setBandLevel(int band, int level) {
            if (equalizer != null) equalizer.setBandLevel((short) band, (short) level);
        }

        public int getNumberOfPresets() { return equalizer == null ? 0 : equalizer.getNumberOfPresets(); }
        /**
         * An empty name is returned when there is no equalizer.
         */
        public String getPresetName(int preset) { return equalizer == null ? "" : equalizer.getPresetName((short) preset); }

        public void usePreset(int preset) {
            if (equalizer != null) equalizer.usePreset((short) preset);
        }

        public void setBBStrength(int strength) {
            if (bassBoost != null) bassBoost.setStrength((short) strength);
        }

        public void setVirtualizerStrength(int strength) {
            if (virtualizer != null) virtualizer.setStrength((short) strength);
        }

        /**
         * The flag is only stored for clients; nothing in this class changes the sound because of
         * it.
         */
        public void trebleAdjusted(boolean adjusted) { trebleAdjusted = adjusted; }
        public boolean getTrebleAdjusted() { return trebleAdjusted; }
    }
}
