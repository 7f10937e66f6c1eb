/*
 * Exercises the equalizer screen A_sangthamTune against the audio effects held by the playback
 * service, reached as Sangethasahayam.sService. Each test opens the screen from drawer row 1 of
 * MainActivity and builds it from the started intent. It then drives sliders and knobs with
 * synthetic touch events. Results are read from the service's band levels, from effect objects
 * pulled out of the service by reflection, and from the default shared preferences. Dialog rows
 * are found by their text inside the dialog's decor view. Time moves only when idle advances the
 * main looper, so clicks that queue work are followed by an idle.
 */
package com.solvalor.plyr.mp3.black;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.sangethamTune.A_sangthamTune;
import com.solvalor.plyr.mp3.black.thudakam.MainActivity;
import com.solvalor.plyr.mp3.black.widgets.roundbutton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The equalizer screen on the service's effects (the effect engine is host.ShadowEffectEngine). */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void start() {
        host.Host.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of clock lets delayed startup work run before the test continues.
        idle(500);
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    @Test
    public void equalizerFromTheDrawerDrivesTheServiceEffects() throws Exception {
        A_sangthamTune eq = openEqualizerFromDrawer();
        IMediaPlaybackService service = Sangethasahayam.sService;
        SwitchCompat toggle = (SwitchCompat) eq.findViewById(R.id.switchCompat_toggle);
        assertTrue(toggle.isChecked());
        assertFalse(service.isEqnull());
        LinearLayout sliders = (LinearLayout) eq.findViewById(R.id.layout_seekbar);
        assertEquals(5, sliders.getChildCount());

        // a quarter from the top is progress 75: level +750 of the -1500..1500 range
        View band2 = slider(eq, 2);
        // ACTION_DOWN alone sets the level, at mid-width and a quarter of the way down the slider.
        touch(band2, MotionEvent.ACTION_DOWN, band2.getWidth() / 2f, band2.getHeight() / 4f);
        assertEquals(750, service.getBandLevel(2));
        // The chart keeps its points in a private data array, where band 2's progress sits at
        // index 3.
        float[] chart = ReflectionHelpers.getField(eq.findViewById(R.id.linechart), "data");
        assertEquals(75f, chart[3], 0.01f);

        pickPreset(eq, "Rock");
        assertEquals("Rock", ((TextView) eq.findViewById(R.id.txt_preset)).getText().toString());
        // Rock replaces the touched level: band 0 becomes 500 and band 2 becomes -100.
        assertEquals(500, service.getBandLevel(0));
        assertEquals(-100, service.getBandLevel(2));

        // a knob turned to the right (90 degrees) is 80%: bass strength 800
        turn((roundbutton) eq.findViewById(R.id.btn_bass_id), 90);
        assertEquals(800, ((BassBoost) effect("bassBoost")).getRoundedStrength());
        // A knob pointing straight up sits mid-range, which the later check expects as virtualizer
        // 500.
        turn((roundbutton) eq.findViewById(R.id.btn_virtu_id), 0);
        int[] levels = new int[5];
        // The levels are saved so the effects rebuilt after switching back on can be compared with
        // them.
        for (int band = 0; band < 5; band++) levels[band] = service.getBandLevel(band);

        // Switching off releases the effects, shows the mask and stores false under eqKeypref.
        toggle.performClick();
        idle(100);
        assertTrue(service.isEqnull());
        assertEquals(View.VISIBLE, eq.findViewById(R.id.mask).getVisibility());
        assertFalse(prefs.getBoolean(A_sangthamTune.eqKeypref, true));

        // on again: the new effects keep the levels and strengths of the old ones
        toggle.performClick();
        idle(100);
        for (int band = 0; band < 5; band++) assertEquals(levels[band], service.getBandLevel(band));
        assertEquals(800, ((BassBoost) effect("bassBoost")).getRoundedStrength());
        assertEquals(500, ((Virtualizer) effect("virtualizer")).getRoundedStrength());
        // Switching back on still leaves five slider rows.
        assertEquals(5, sliders.getChildCount());
    }

    @Test
    public void switchingOffWithKnobsUntouchedReleasesTheEffects() throws Exception {
        A_sangthamTune eq = openEqualizerFromDrawer();
        IMediaPlaybackService service = Sangethasahayam.sService;
        // The old equalizer object is kept so the one rebuilt after off and on can be shown to be
        // a different instance.
        AudioEffect old = effect("equalizer");
        SwitchCompat toggle = (SwitchCompat) eq.findViewById(R.id.switchCompat_toggle);
        toggle.performClick();
        idle(100);
        assertTrue(service.isEqnull());
        toggle.performClick();
        idle(100);
        assertFalse(service.isEqnull());
        assertNotSame(old, effect("equalizer"));
    }

    @Test
    public void openedSwitchedOffItKeepsTheSavedLevelsAndItsKnobsWork() throws Exception {
        // Storing the switch as off with bass 35 makes the screen open switched off.
        prefs.edit().putBoolean(A_sangthamTune.eqKeypref, false).putInt(A_sangthamTune.pref_bass_name, 35).commit();
        A_sangthamTune eq = openEqualizerFromDrawer();
        SwitchCompat toggle = (SwitchCompat) eq.findViewById(R.id.switchCompat_toggle);
        assertFalse(toggle.isChecked());
        assertTrue(Sangethasahayam.sService.isEqnull());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // With the effects released, the volume knob still works: 90 degrees gives 80% of the
        // maximum music volume, cut to an int, for example 12 of 15.
        turn((roundbutton) eq.findViewById(R.id.btn_vol_id), 90);
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // onPause is called by reflection so that the screen writes its preferences, and the
        // stored bass of 35 must survive it.
        ReflectionHelpers.callInstanceMethod(eq, "onPause");
        assertEquals(35, prefs.getInt(A_sangthamTune.pref_bass_name, 0));
        toggle.performClick();
        idle(100);
        // Switching on builds the bass boost from the stored 35, times 10, giving 350.
        assertEquals(350, ((BassBoost) effect("bassBoost")).getRoundedStrength());
    }

    @Test
    public void ownPresetIsSavedPickedAndDeleted() throws Exception {
        A_sangthamTune eq = openEqualizerFromDrawer();
        IMediaPlaybackService service = Sangethasahayam.sService;
        View band1 = slider(eq, 1);
        // Band 1 goes to progress 75, which is level 750.
        touch(band1, MotionEvent.ACTION_DOWN, band1.getWidth() / 2f, band1.getHeight() / 4f);
        eq.findViewById(R.id.add_prest).performClick();
        View dialog = dialogView();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Mine");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle(100);
        assertEquals("[\"Mine\"]", prefs.getString("preset_names", null));
        // Names are kept as a JSON array, and each preset as JSON under its own name with the five
        // band levels current at saving, here band 1 at 750.
        assertEquals("{\"name\":\"Mine\",\"values\":[300,750,0,0,300]}", prefs.getString("Mine", null));

        pickPreset(eq, "Rock");
        // Rock puts band 1 at 300, and picking Mine brings back 750 and records Mine as the
        // selected preset.
        assertEquals(300, service.getBandLevel(1));
        pickPreset(eq, "Mine");
        assertEquals(750, service.getBandLevel(1));
        assertEquals("Mine", prefs.getString("preset_selected", null));

        eq.findViewById(R.id.txt_preset).performClick();
        idle(100);
        // In the preset dialog, the second child of a preset's row is its delete control.
        View row = (View) findText(dialogView(), "Mine").getParent();
        ((ViewGroup) row).getChildAt(1).performClick();
        idle(100);
        assertNull(prefs.getString("preset_names", null));
        // Deleting the only own preset removes preset_names entirely and stores the text "null" as
        // the selected preset.
        assertEquals("null", prefs.getString("preset_selected", null));
        eq.findViewById(R.id.txt_preset).performClick();
        idle(100);
        assertNull(findText(dialogView(), "Mine"));
    }

    @Test
    public void savedKnobLevelsAndTurnsSetEffectStrengths() throws Exception {
        prefs.edit().putInt(A_sangthamTune.pref_bass_name, 35).putInt(A_sangthamTune.pref_virtualizer_name, 20)
                .putInt(A_sangthamTune.pref_treble_name, 40).putBoolean(A_sangthamTune.knobTreble, true).commit();
        A_sangthamTune eq = openEqualizerFromDrawer();
        // percentages times 10 for bass and virtualizer; the treble knob spans the top band's range
        assertEquals(350, ((BassBoost) effect("bassBoost")).getRoundedStrength());
        assertEquals(200, ((Virtualizer) effect("virtualizer")).getRoundedStrength());
        // Treble at 40% of the top band's -1500..1500 range is -1500 + 0.4 × 3000 = -300.
        assertEquals(-300, Sangethasahayam.sService.getBandLevel(4));

        turn((roundbutton) eq.findViewById(R.id.btn_virtu_id), 0);
        // Each 90 degrees from the top moves a knob by 30 points: up gives 50% (virtualizer 500),
        // and -90 gives 20%, which for treble is -1500 + 0.2 × 3000 = -900.
        assertEquals(500, ((Virtualizer) effect("virtualizer")).getRoundedStrength());
        turn((roundbutton) eq.findViewById(R.id.btn_treble_id), -90);
        assertEquals(-900, Sangethasahayam.sService.getBandLevel(4));
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        turn((roundbutton) eq.findViewById(R.id.btn_vol_id), 90);
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void systemEqualizerSettingOpensThePanelAndTwoCancelsTurnItOff() throws Exception {
        prefs.edit().putBoolean(main.getString(R.string.key_systemeq), true).commit();
        clickDrawerRow(1);
        // no app offers the panel: the built-in equalizer opens
        assertEquals(A_sangthamTune.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.effects";
        info.activityInfo.name = "Panel";
        // Registering an app for the effects-panel intent makes the same drawer row start that
        // panel instead of the built-in screen.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(panel, info);
        clickDrawerRow(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The panel is started for a result with CAL_EQ, carrying the service's audio session id
        // and the app's package name.
        assertEquals(MainActivity.CAL_EQ, started.requestCode);
        assertEquals(Sangethasahayam.sService.getAudioSessionId(),
                started.intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        assertEquals(main.getPackageName(), started.intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));

        // The first cancel (result code 0) leaves the system-equalizer setting on; the second
        // toasts eq_error and turns the setting off.
        shadowOf(main).receiveResult(started.intent, 0, null);
        assertTrue(prefs.getBoolean(main.getString(R.string.key_systemeq), false));
        shadowOf(main).receiveResult(started.intent, 0, null);
        assertEquals(main.getString(R.string.eq_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(main.getString(R.string.key_systemeq), true));
    }

    private A_sangthamTune openEqualizerFromDrawer() {
        clickDrawerRow(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(A_sangthamTune.class.getName(), started.getComponent().getClassName());
        A_sangthamTune eq = Robolectric.buildActivity(A_sangthamTune.class, started).setup().get();
        // the screen restores the switch 200 ms after the service connects
        idle(500);
        return eq;
    }

    private void clickDrawerRow(int position) {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        drawer.getChildAt(position).performClick();
        // The 100 ms idle lets the click's work run before the started intent is read.
        idle(100);
    }

    private static View slider(A_sangthamTune eq, int band) {
        // Each child of layout_seekbar is a band row whose first child is the band's slider.
        return ((ViewGroup) ((ViewGroup) eq.findViewById(R.id.layout_seekbar)).getChildAt(band)).getChildAt(0);
    }

    private void pickPreset(A_sangthamTune eq, String name) {
        eq.findViewById(R.id.txt_preset).performClick();
        idle(100);
        findText(dialogView(), name).performClick();
        idle(100);
    }

    /** Turns a knob from its centre to the given angle (0 at the top, clockwise). */
    private static void turn(roundbutton knob, double degrees) {
        float c = knob.getWidth() / 2f;
        // A zero width means the knob was never laid out, and the angles below would all land on
        // one point.
        assertTrue(c > 0);
        touch(knob, MotionEvent.ACTION_DOWN, c, c);
        // c is both the knob's centre and its radius; screen y grows downward, so the point at the
        // angle is (c + c·sin, c − c·cos). For example, 90 degrees gives (2c, c), the right edge.
        touch(knob, MotionEvent.ACTION_MOVE, c + c * (float) Math.sin(Math.toRadians(degrees)),
                c - c * (float) Math.cos(Math.toRadians(degrees)));
        touch(knob, MotionEvent.ACTION_UP, c, c);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is stamped with the current uptime and no meta state, and it is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The service's effect of that field (its binder is a ServiceStub inside the service). */
    private static <T extends AudioEffect> T effect(String field) {
        // this$0 is the inner binder's field for its outer service, so the effect field is read
        // from the service object itself.
        T found = ReflectionHelpers.getField(ReflectionHelpers.getField(Sangethasahayam.sService, "this$0"), field);
        assertNotNull(found);
        return found;
    }

    private static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing counts, so a dismissed one fails here instead of being
        // searched.
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text matches
     * exactly, or null if none does.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void idle(long ms) {
        // Runs every task due within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
