/*
 * Robolectric tests that drive MainActivity the way a user would, by clicking settings rows,
 * dragging dialog controls, sending accelerometer events and using the drawer's sleep timer, then
 * check what landed in the default SharedPreferences, the views and the playback service. Every
 * test starts from start(), which readies the host before the activity is built, so that storage
 * permission and the sample music exist at launch. All waiting goes through idle(), which advances
 * the paused main looper's clock, so minute-long timers finish at once. openSettings() and
 * openSleepTimer() must run before any of the dialog helpers, because those helpers read the
 * dialog that was shown last.
 */
package com.solvalor.plyr.mp3.black;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.extras.CircularSeekBar;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The settings and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private SharedPreferences prefs;

    /**
     * Host.prepare() grants storage access, mounts storage and fills the media store before the
     * activity queries them; the 500 ms idle lets the activity's posted startup work run.
     */
    @Before
    public void start() {
        host.Host.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @Test
    public void coloursApplyAtOnceAndAreKeptAndSystemEqualizerSwitches() {
        PreferenceFragment settings = openSettings();
        // Choosing list position 1 must both store the colour and repaint the toolbar at once,
        // without a restart.
        clickPreference(settings, main.getString(R.string.key_primarycolor));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle(100);
        int indigo = 0xFF283593;
        assertEquals(indigo, prefs.getInt(main.getString(R.string.key_primarycolor), 0));
        assertEquals(indigo, toolbarColor(main));
        clickPreference(settings, main.getString(R.string.key_secondarycolor));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(0xFFCDDC39, prefs.getInt(main.getString(R.string.key_secondarycolor), 0));

        // One click flips the stored flag, and the test expects true afterwards, so the flag
        // starts out false.
        clickPreference(settings, main.getString(R.string.key_systemeq));
        assertTrue(prefs.getBoolean(main.getString(R.string.key_systemeq), false));

        // A second activity that reads the same preferences shows that the colour is applied at
        // startup too, and not only when it changes.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        assertEquals(indigo, toolbarColor(again));
    }

    @Test
    public void timerLengthIsSetOnTheWheelInMinutesAndKeptOnlyOnOk() {
        PreferenceFragment settings = openSettings();
        Preference timer = settings.findPreference(abyutils.time_out);
        // Before any change the summary shows the default length of 30 minutes.
        assertEquals("30 " + main.getString(R.string.minutes), timer.getSummary());
        clickPreference(settings, abyutils.time_out);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View wheel = dialog.findViewById(R.id.circularseek);
        // the bottom of the wheel is progress 500 of 1000: 60 + 7170 s, 120 minutes
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight());
        touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight());
        // The dialog puts a line break between the number and the unit, while the preference
        // summary uses a space.
        assertEquals("120\n " + main.getString(R.string.minutes), text(dialog, R.id.mValueText));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The length is stored in seconds; 7230 s is 120.5 minutes, which the summary shows as
        // 120.
        assertEquals(7230, prefs.getInt(abyutils.time_out, 0));
        assertEquals("120 " + main.getString(R.string.minutes), timer.getSummary());

        // reopened, it shows the stored length; a cancel keeps it, and so does OK untouched
        clickPreference(settings, abyutils.time_out);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("120\n " + main.getString(R.string.minutes), text(dialog, R.id.mValueText));
        wheel = dialog.findViewById(R.id.circularseek);
        // The wheel reopens at progress 500, which is recomputed from the stored 7230 s.
        assertEquals(500, ((CircularSeekBar) wheel).getProgress());
        // A touch at the right edge moves the wheel away from 500, so the cancel that follows has
        // a change to throw away.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 2f);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(7230, prefs.getInt(abyutils.time_out, 0));
        clickPreference(settings, abyutils.time_out);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(7230, prefs.getInt(abyutils.time_out, 0));
    }

    @Test
    public void shakeSettingsMakeAStrongerShakeSkipASong() throws Exception {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager starts out with no accelerometer, so the shake feature would
        // have nothing to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        PreferenceFragment settings = openSettings();
        clickPreference(settings, abyutils.SHAKE_TOGGLE);
        assertTrue(prefs.getBoolean(abyutils.SHAKE_TOGGLE, false));

        clickPreference(settings, abyutils.SHAKE_THRESHOLD);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The shake threshold defaults to 100.
        assertEquals("100", text(dialog, R.id.txt_threshold_val));
        SeekBar force = (SeekBar) dialog.findViewById(R.id.pref_seek);
        // 80% of 150 is kept; 10% (15) is below the least force of 30 and ignored
        drag(force, 0.8f);
        drag(force, 0.1f);
        // The value is stored while dragging, before OK is pressed.
        assertEquals(120, prefs.getInt(abyutils.SHAKE_THRESHOLD, 0));
        assertEquals("120", text(dialog, R.id.txt_threshold_val));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("120", settings.findPreference(abyutils.SHAKE_THRESHOLD).getSummary());

        // Playback must be running from queue position 0 before a shake has a song to skip.
        Sangethasahayam.playAll(main, Sangethasahayam.getAllSongs(main), 0);
        idle(500);
        int position = Sangethasahayam.sService.getQueuePosition();
        // the force is the acceleration beyond gravity in hundredths of g: 110, then 130
        shake(sensors, accelerometer, 2.1f);
        // A force of 110 is below the threshold of 120 set above, so the queue does not move.
        assertEquals(position, Sangethasahayam.sService.getQueuePosition());
        shake(sensors, accelerometer, 2.3f);
        // A force of 130 exceeds 120, so exactly one skip happens.
        assertEquals(position + 1, Sangethasahayam.sService.getQueuePosition());
    }

    @Test
    public void sleepTimerFromTheDrawerPausesPlaybackAndCanBeCancelled() throws Exception {
        Sangethasahayam.playAll(main, Sangethasahayam.getAllSongs(main), 0);
        idle(500);
        assertTrue(Sangethasahayam.sService.isPlaying());

        Dialog timer = openSleepTimer();
        View wheel = timer.findViewById(R.id.circularseek);
        // the top of the wheel is the shortest timer, one minute
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 0);
        assertEquals("1 " + main.getString(R.string.minutes), text(timer, R.id.txt_timer_minutes));
        // With no timer running, cancel is disabled.
        assertFalse(timer.findViewById(R.id.btn_timer_cancel).isEnabled());
        timer.findViewById(R.id.btn_timer_start).performClick();
        idle(100);
        assertTrue(prefs.getBoolean(abyutils.timeout_enabled, false));
        // After about 58.1 s of a one-minute timer the music still plays; by about 60.1 s it has
        // paused.
        idle(58_000);
        assertTrue(Sangethasahayam.sService.isPlaying());
        idle(2_000);
        assertFalse(Sangethasahayam.sService.isPlaying());
        // Once the timer fires, the enabled flag is cleared.
        assertFalse(prefs.getBoolean(abyutils.timeout_enabled, true));

        Sangethasahayam.sService.play();
        // the timer opens on the stored length, 30 minutes; a started timer is cancelled
        timer = openSleepTimer();
        assertEquals("30 " + main.getString(R.string.minutes), text(timer, R.id.txt_timer_minutes));
        wheel = timer.findViewById(R.id.circularseek);
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 0);
        timer.findViewById(R.id.btn_timer_start).performClick();
        idle(100);
        timer = openSleepTimer();
        timer.findViewById(R.id.btn_timer_cancel).performClick();
        idle(100);
        assertFalse(prefs.getBoolean(abyutils.timeout_enabled, true));
        // Idling past the full minute while playback continues shows that cancel removed the
        // pending pause, and not only the flag.
        idle(61_000);
        assertTrue(Sangethasahayam.sService.isPlaying());
    }

    /**
     * This depends on the fifth row of the drawer list being the sleep-timer entry, so reordering
     * the drawer breaks it.
     */
    private Dialog openSleepTimer() {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        drawer.getChildAt(4).performClick();
        idle(100);
        Dialog timer = ShadowDialog.getLatestDialog();
        assertTrue(timer.isShowing());
        return timer;
    }

    /**
     * The settings screen is a framework PreferenceFragment in container_body, so it is found
     * through getFragmentManager() and not the support manager.
     */
    private PreferenceFragment openSettings() {
        main.findViewById(R.id.txt_settings).performClick();
        idle(100);
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.container_body);
        assertNotNull(settings);
        return settings;
    }

    /**
     * Finds the row whose adapter item is this exact Preference object, because rows such as
     * categories can shift the index. It then clicks that row the way a tap would. It throws if
     * the preference has no row in the list.
     */
    private static void clickPreference(PreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Puts the whole acceleration on the z axis, as g times standard gravity. It then runs 1.5 s
     * of looper time so the work the shake posts is done before the queue is read.
     */
    private static void shake(SensorManager sensors, Sensor accelerometer, float g) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, g * SensorManager.GRAVITY_EARTH}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle(1_500);
    }

    private static int toolbarColor(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Maps the fraction onto the track between the paddings; for example, 0.8 lands at 80% of the
     * content width. Down and up are sent at the same point.
     */
    private static void drag(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /**
     * A view that has not been laid out has width 0, so every computed coordinate would be 0; the
     * assertion catches that.
     */
    private static void touch(View v, int action, float x, float y) {
        assertTrue(v.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Nothing sleeps for real: idleFor moves the looper clock forward and runs every task that
     * falls due within that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
