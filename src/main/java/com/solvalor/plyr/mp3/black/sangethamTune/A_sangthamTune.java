/*
 * Runs an equalizer screen with one band slider per equalizer band, a line chart of the band
 * levels, four rotary knobs (bass, treble, volume, virtualizer) and a preset picker that holds
 * both built-in and user-saved presets. onCreate builds the views and binds to the playback
 * service. onServiceConnected stores the remote interface and, after a short delay, toggles the
 * action-bar switch. The switch listener is the main setup path: it stores the on/off state,
 * enables or releases effects in the service, loads presets, rebuilds the sliders and restores
 * knob levels from preferences. The shared fields bandCount, minBandLevel and bandLevelRange are
 * set while the sliders are rebuilt and are later read by the treble conversions.
 */
package com.solvalor.plyr.mp3.black.sangethamTune;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.solvalor.plyr.mp3.black.IMediaPlaybackService;
import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.VerticalSeekBar;
import com.solvalor.plyr.mp3.black.extras.colorUtils;
import com.solvalor.plyr.mp3.black.extras.parasyamSahayam;
import com.solvalor.plyr.mp3.black.widgets.roundbutton;
import com.solvalor.plyr.mp3.black.widgets.roundsingletons;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class A_sangthamTune extends AppCompatActivity implements roundbutton.RoundKnobButtonListener, ServiceConnection {

    /**
     * Stays null until onServiceConnected assigns it, and onDestroy sets it back to null; the
     * switch listener does nothing while it is null.
     */
    private IMediaPlaybackService playbackService = null;
    /**
     * Holds the preset list dialog so that the row and delete handlers can dismiss it after
     * acting.
     */
    private AlertDialog presetDialog = null;
    private roundbutton bassKnob = null;
    private roundbutton trebleKnob = null;
    /**
     * Number of bands reported by the service, set in refreshBandSliders; the last index,
     * bandCount - 1, is the band that the treble knob drives.
     */
    private short bandCount;
    public static final String pref_bass_name = "bass_pref";
    public static final String pref_treble_name = "treble_pref";
    public static final String pref_virtualizer_name = "virtu_pref";
    /**
     * Preference key for the switch state; the delayed setup in onServiceConnected reads it with a
     * default of true.
     */
    public static final String eqKeypref = "eqkey";
    /**
     * Preference key that stores whether the treble knob, and not a slider or preset, last set the
     * top band.
     */
    public static final String knobTreble = "knobTreble";
    /**
     * Count of built-in presets from the service; entries in presetNames at index presetCount or
     * above are user-saved names.
     */
    private int presetCount = 0;
    /**
     * These three levels hold the last knob percentages; saveKnobSettings writes them and the
     * switch listener reads them back.
     */
    private int bassLevel;
    private int trebleLevel;
    private int virtualizerLevel;
    private AudioManager audioManager = null;
    private SystemBarTintManager tintManager;
    /**
     * Top band level minus bottom band level, as reported by the service; the slider and treble
     * mappings scale by this span.
     */
    private float bandLevelRange;
    private short minBandLevel;
    private Vibrator vibrator;
    SwitchCompat eqToggle;
    private LinearLayout seekBarLayout;
    roundsingletons guiSingleton = roundsingletons.getInstance();
    private roundbutton volumeKnob;
    private roundbutton virtualizerKnob;
    /**
     * Chart points, sized bandCount + 2: the first and last points are fixed at 50 and the band
     * values sit in between.
     */
    private lineVaraKazhcha chartView;
    private float[] chartData;
    private ImageView addPresetButton;
    private LinearLayout spinnerHolder;
    private int secondaryColor = Color.parseColor("#009cc2");
    private TextView presetText = null;
    /**
     * Read from the service on each switch change; when true, the preset choice and the treble and
     * virtualizer levels restored below update only the UI and are not sent again.
     */
    private boolean effectsAlreadyApplied = false;
    private AdView adView;
    /**
     * The ad view is reloaded whenever the configuration changes, for example on rotation.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        adView = parasyamSahayam.loadad(this,adView);
    }

    /**
     * True while the treble knob owns the top band. Moving the last slider or picking a preset
     * clears it, and applyPreset leaves the last band alone while it is set.
     */
    private boolean trebleKnobEnabled;
    /**
     * Covers the slider area; refreshBandSliders makes it visible and clickable when the equalizer
     * is off, so the sliders beneath get no touches.
     */
    private View maskView;
    boolean eqEnabled = false;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Gingerbread the activity is finished at once.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            finish();
        }

        // needed to allow the user to modify media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The GUI singleton is initialised here, before guiSingleton.Scale sizes the knobs further
        // down.
        guiSingleton.InitGUIFrame(this);
        setContentView(R.layout.act_equalizer);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(A_sangthamTune.this);

        trebleKnobEnabled = prefs.getBoolean(knobTreble, false);
        //prepare toolbar
        try {


        Toolbar toolbar =(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
          ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The inflated custom view holds the switch that findViewById fetches just below.
        actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.eq_onoff, null),lp);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayHomeAsUpEnabled(true);
            secondaryColor = prefs.getInt(getString(R.string.key_secondarycolor),Color.CYAN);
        } catch (Exception e) {
            e.printStackTrace();
        }
       eqToggle = (SwitchCompat) findViewById(R.id.switchCompat_toggle);
        vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        maskView = findViewById(R.id.mask);
        eqToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Until the service is bound the listener returns before touching preferences, so
                // the uncheck in onServiceConnected is not saved.
                if (playbackService == null) {
                    return;
                }
                if (prefs != null) {
                    prefs.edit().putBoolean(eqKeypref, isChecked).apply();
                }
                // Knob levels are saved before switching off, so they can be read back the next
                // time the switch turns on.
                if (!isChecked) {
                    saveKnobSettings();
                }
                eqEnabled = isChecked;
                try {
                    // When turning on, the helper is created before effects are enabled; when
                    // turning off, effects are disabled before the helper is released.
                    if (eqEnabled) {
                        playbackService.initEqualizerHelper();
                        playbackService.setEnableAllEffects(eqEnabled);
                    } else {
                        playbackService.setEnableAllEffects(eqEnabled);
                        playbackService.releaseequalizerHelper();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                try {
                    // The service flag is read before it is set to true, so this pass still knows
                    // whether effects were already in place.
                    effectsAlreadyApplied = playbackService.isEqualizerEffectsAlreadyApplied();
                    playbackService.setEqualizerEffectsAlreadyApplied(true);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                // Built-in names from the service go in first and user names are appended only
                // afterwards, so indexOf on a built-in name equals the service preset index.
                presetNames.clear();
                try {
                    presetCount = playbackService.getNumberOfPresets();
                    for (int i = 0; i < presetCount; i++) {
                        presetNames.add(playbackService.getPresetName((short) i));
                    }
                    ArrayList<String> lds = loadStringList("preset_names");
                    String ppsel = prefs.getString("preset_selected", "null");
                    presetText.setText(ppsel);
                    // A saved built-in name, for example one found at index 3, leads to
                    // usePreset(3). A saved user name loads its stored levels instead. With no
                    // match and more than one built-in preset, preset 0 is used and shown.
                    if (!ppsel.equals("null") && presetNames.contains(ppsel) && !effectsAlreadyApplied) {
                        int n = presetNames.indexOf(ppsel);
                        playbackService.usePreset((short) n);
                    } else if (!ppsel.equals("null") && lds.contains(ppsel) && !effectsAlreadyApplied) {
                        obj_preset ppj = loadPreset(ppsel);
                        applyPreset(ppj);
                    } else if (!effectsAlreadyApplied && presetCount > 1) {
                        playbackService.usePreset((short) 0);
                        presetText.setText(presetNames.get(0));
                    }
                    presetNames.addAll(lds);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                // Sliders are rebuilt after a preset has been applied, so they read the new band
                // levels; this call also sets minBandLevel and bandLevelRange, which the treble
                // conversion below uses.
                refreshBandSliders();
                // The listener is detached while a rotor is set from code, so that any callback
                // from setting it does not reach onRotate; it is reattached afterwards. The same
                // pattern repeats for each knob.
                trebleKnob.SetListener(null);
                trebleLevel = prefs.getInt(pref_treble_name, 0);
                // A stored level of 0 is treated as unset, so the knob and the service are left
                // unchanged.
                if (trebleLevel > 0) {
                    try {
                        if (trebleKnobEnabled && !effectsAlreadyApplied) {
                            // Converts a percentage into a band level: with min -1500, range 3000
                            // and 60 percent, the level is -1500 + 3000 * 60 / 100 = 300.
                            int level = (int) (minBandLevel + bandLevelRange * trebleLevel / 100 );
                            playbackService.setBandLevel(((short) (bandCount - 1)), (short) level);
                        }
                trebleKnob.setRotorPercentage(trebleLevel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                trebleKnob.SetListener(A_sangthamTune.this);

                bassKnob.SetListener(null);

                bassLevel = prefs.getInt(pref_bass_name, 0);
                if (bassLevel > 0) {
                    bassKnob.setRotorPercentage(bassLevel);
                    try {

                        // Bass strength is the percentage times ten, so 40 becomes 400; unlike
                        // treble and virtualizer, it is sent even when effects were already
                        // applied.
                        playbackService.setBBStrength((short) (bassLevel * 10));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
                bassKnob.SetListener(A_sangthamTune.this);
                virtualizerKnob.SetListener(null);

                virtualizerLevel = prefs.getInt(pref_virtualizer_name, 0);
                if (virtualizerLevel > 0) {
                    try {
                        if (!effectsAlreadyApplied) {
                            playbackService.setVirtualizerStrength((short) (virtualizerLevel * 10));
                        }
                        virtualizerKnob.setRotorPercentage(virtualizerLevel);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Throwable error) {
                        error.printStackTrace();
                    }
                }
                virtualizerKnob.SetListener(A_sangthamTune.this);

                volumeKnob.SetListener(null);
                try {
                    // The volume knob shows the current music volume as a percentage of the
                    // maximum: 7 of 15 gives 46.
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volumeKnob.setRotorPercentage((int) (curVolume / maxVolume * 100f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                volumeKnob.SetListener(A_sangthamTune.this);
            }
        });
        spinnerHolder = (LinearLayout) findViewById(R.id.spinnerhold);
        seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekbar);
        chartView = (lineVaraKazhcha) findViewById(R.id.linechart);

        // create the knobs
        int diameterPx = guiSingleton.Scale(100);

        // Each knob gets an id; onRotate switches on these ids to decide what the rotation
        // changes.
        bassKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, diameterPx, diameterPx);
        bassKnob.setId(R.id.btn_bass_id);
        trebleKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, diameterPx, diameterPx);
        trebleKnob.setId(R.id.btn_treble_id);
        ((LinearLayout) findViewById(R.id.knobholde_bass)).addView(bassKnob);
        ((LinearLayout) findViewById(R.id.knobholder_treble)).addView(trebleKnob);

        volumeKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, diameterPx, diameterPx);
        volumeKnob.setId(R.id.btn_vol_id);
        virtualizerKnob = new roundbutton(this, R.drawable.stator, R.drawable.rotoroff, R.drawable.rotoroff, diameterPx, diameterPx);
        virtualizerKnob.setId(R.id.btn_virtu_id);
        // Knobs stay invisible until the delayed setup in onServiceConnected has run the switch
        // listener.
        setKnobsVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.knobholder_volume)).addView(volumeKnob);
        ((LinearLayout) findViewById(R.id.knobholder_virtualizer)).addView(virtualizerKnob);
        presetNames = new ArrayList<>();
        presetText = (TextView) findViewById(R.id.txt_preset);
        // Tapping the preset label builds the list dialog in a posted runnable, with one row per
        // entry in presetNames.
        presetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LayoutInflater inflater = getLayoutInflater();
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout ll = new LinearLayout(A_sangthamTune.this);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        for (int i = 0; i < presetNames.size(); i++) {
                            LinearLayout lintem = (LinearLayout) inflater.inflate(R.layout.eq_preset_itm, null);
                            TextView txtv = (TextView) lintem.findViewById(R.id.txt_title);
                            txtv.setText(presetNames.get(i));
                            txtv.setClickable(true);
                            // The row's view id is its index in presetNames, and the click handler
                            // reads it back to find the entry.
                            txtv.setId(i);
                            txtv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Picking a preset hands every band back to the preset, so
                                    // treble ownership is cleared both here and in the service.
                                    trebleKnobEnabled = false;
                                    try {
                                        playbackService.trebleAdjusted(false);
                                    } catch (Exception ignored) {
                                        ignored.printStackTrace();
                                    }
                                    int position = view.getId();
                                    presetText.setText(presetNames.get(position));
                                    ArrayList<String> lds = loadStringList("preset_names");
                                    // User names are looked up in the stored list first. Otherwise
                                    // the position is used directly as the built-in index, which
                                    // holds because built-in names come first.
                                    if (lds.contains(presetNames.get(position))) {
                                        obj_preset preset = loadPreset(presetNames.get(position));
                                        applyPreset(preset);
                                    } else {
                                        try {
                                            playbackService.usePreset((short) position);
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                    }
                                    // The chosen name is stored so that the switch listener can
                                    // reapply it next time.
                                    prefs.edit().putString("preset_selected", presetNames.get(position)).apply();
                                    refreshBandSliders();
                                    presetDialog.dismiss();
                                }
                            });
                            ImageView img = (ImageView) lintem.findViewById(R.id.img_delete);
                            img.setId(i);

                            // Only user presets, at index presetCount or above, get a visible
                            // delete icon.
                            if (i >= presetCount) {
                                img.setVisibility(View.VISIBLE);
                            } else {
                                img.setVisibility(View.INVISIBLE);
                            }
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Deleting rewrites the stored JSON array without this name.
                                    // An emptied list is stored as null, which loadStringList
                                    // turns into an empty list.
                                    int position = view.getId();
                                    ArrayList<String> lds = loadStringList("preset_names");
                                    lds.remove(presetNames.get(position));
                                    SharedPreferences.Editor edit = prefs.edit();
                                    JSONArray jArray = new JSONArray();
                                    for (int j = 0; j < lds.size(); j++) {
                                        jArray.put(lds.get(j));
                                    }
                                    if (!lds.isEmpty()) {
                                        edit.putString("preset_names", jArray.toString());
                                    } else {
                                        edit.putString("preset_names", null);
                                    }
                                    edit.apply();
                                    String pps = prefs.getString("preset_selected", "null");
                                    // If the deleted preset was the saved selection, the selection
                                    // is reset to the "null" marker.
                                    if (pps.equals(presetNames.get(position))) {
                                        prefs.edit().putString("preset_selected", "null").apply();
                                    }
                                    presetNames.remove(presetNames.get(position));
                                    // Dismissing after the removal means the next opening rebuilds
                                    // the rows, so the shifted indices stay in line with
                                    // presetNames.
                                    presetDialog.dismiss();
                                }
                            });
                            ll.addView(lintem);
                        }
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(A_sangthamTune.this, R.style.MyAlertDialogStyle);
                        alertbox.setTitle("");
                        alertbox.setCancelable(true);
                        ScrollView sv = new ScrollView(A_sangthamTune.this);
                        sv.addView(ll);
                        alertbox.setView(sv);
                        alertbox.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        presetDialog = alertbox.create();
                        presetDialog.show();
                    }
                });
            }
        });
        // The add button asks for a name in a dialog, then saves that name together with a
        // snapshot of the current band levels.
        addPresetButton = (ImageView) findViewById(R.id.add_prest);
        addPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(A_sangthamTune.this, R.style.MyAlertDialogStyle);
                alertbox.setTitle(getString(R.string.preset_name));
                alertbox.setCancelable(true);
                //LayoutInflater.from(this) is the same as getLayoutInflater()
                final View dialogView = getLayoutInflater().inflate(R.layout.diag_create_playlist, null);
                alertbox.setView(dialogView);
                final AlertDialog dialog = alertbox.create();
                final Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
                final Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                    }
                });
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final EditText text = (EditText) dialogView.findViewById(R.id.playlist_name);
                        String pName = text.getText().toString();
                        // The name is checked against both built-in and user names; on a match a
                        // toast is shown and nothing is saved.
                        if (presetNames.contains(pName)) {
                            Toast.makeText(A_sangthamTune.this, getString(R.string.already_avail), Toast.LENGTH_LONG).show();
                        } else {
                            // The new name is appended to the stored JSON list of user preset
                            // names.
                            ArrayList<String> lds = loadStringList("preset_names");
                            lds.add(pName);
                            SharedPreferences.Editor edit = prefs.edit();
                            JSONArray jArray = new JSONArray();
                            for (int i = 0; i < lds.size(); i++) {
                                jArray.put(lds.get(i));
                            }
                            if (!lds.isEmpty()) {
                                edit.putString("preset_names", jArray.toString());
                            } else {
                                edit.putString("preset_names", null);
                            }
                            edit.apply();
                            presetNames.add(pName);

                            // The band levels are stored as Gson JSON under the preset's own name
                            // as the preference key. If createPreset returns null, only the name
                            // is saved.
                            obj_preset pp = createPreset(pName);
                            if (pp != null) {
                                Gson gson = new Gson();
                                String json = gson.toJson(pp);
                                SharedPreferences.Editor edit2 = prefs.edit();
                                edit2.putString(pp.getName(), json);
                                edit2.apply();
                            }
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // The tint manager colours the status and navigation bars, which the translucent
                // flag would otherwise leave see-through.
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

                // needed to clear the status bar if device has translucent status bar
                View mContentView = findViewById(android.R.id.content);
                mContentView.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The primary colour comes from preferences, with the app resource as the default; it
        // colours the action bar and the chart.
        int defaultPrimaryColor = defaultPrefs.getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colorPrimary));
        ColorDrawable cd = new ColorDrawable(defaultPrimaryColor);
        try {
            getSupportActionBar().setBackgroundDrawable(cd);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getSupportActionBar().setElevation(0);
            }
        } catch (Exception noAction) {
            noAction.printStackTrace();
        }
        if (tintManager != null) {
            // The status bar tint is the primary colour darkened by 20 percent.
            tintManager.setTintColor(colorUtils.darken(defaultPrimaryColor, .20));
        }
        if (chartView != null) {
            chartView.setBackgroundColor(defaultPrimaryColor);
        }
        // The token is kept so that onDestroy can unbind; the service becomes usable only once
        // onServiceConnected runs.
        mServiceToken = Sangethasahayam.bindToService(this, this);
        adView = parasyamSahayam.loadad(this,adView);
    }

    /**
     * Reads every band level from the service into a new preset. It returns null if the equalizer
     * is absent or any call throws.
     */
    private obj_preset createPreset(final String name) {
        obj_preset pp = null;
        try {
            if (!playbackService.isEqnull()) {
                short[] values = new short[playbackService.getNumberOfBands()];
                for (int i = 0; i < playbackService.getNumberOfBands(); i++) {
                    values[i] = (short) playbackService.getBandLevel(i);
                }
                pp = new obj_preset(name, values);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pp;
    }

    /**
     * Sends each stored level to its band. While trebleKnobEnabled is set, the last band is
     * skipped so the knob's value holds: with five levels, bands 0 to 3 are set and band 4 is not.
     */
    private void applyPreset(final obj_preset preset) {
        try {
            if (!playbackService.isEqnull()) {
                final short[] levels = preset.getValues();
                for (short i = 0; i < levels.length; i++) {
                    if (i != levels.length - 1 || !trebleKnobEnabled) {
                        playbackService.setBandLevel(i, levels[i]);
                    }

                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> presetNames;

    /**
     * Parses the Gson JSON stored under the preset name, reading an empty string when the key is
     * missing.
     */
    private obj_preset loadPreset(String _name) {
        String json = prefs.getString(_name, "");
        Gson gson = new Gson();
        return gson.fromJson(json, obj_preset.class);
    }

    /**
     * Parses a stored JSON array of strings. A missing key or bad JSON yields an empty list, never
     * null.
     */
    private ArrayList<String> loadStringList(String key) {
        String json = prefs.getString(key, null);
        ArrayList<String> lds = new ArrayList<>();
        JSONArray jArray;
        if (json != null) {
            try {
                jArray = new JSONArray(json);
                for (int i = 0; i < jArray.length(); i++) {
                    lds.add(jArray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lds;
    }

    /**
     * A non-null bassKnob stands in for all four knobs, since onCreate creates them together.
     */
    private void setKnobsVisibility(int visb) {
        if (bassKnob != null) {
            virtualizerKnob.setVisibility(visb);
            volumeKnob.setVisibility(visb);
            bassKnob.setVisibility(visb);
            trebleKnob.setVisibility(visb);
        }
    }

    /**
     * Elapsed-realtime time of the last vibration; vibrateBriefly uses it to throttle.
     */
    private long lastVibrateTime = 0;

    /**
     * Vibrates for 10 ms at most once per 300 ms. With calls at 1000, 1200 and 1350 ms, the first
     * vibrates, the second is dropped (200 ms gap) and the third vibrates (350 ms gap).
     */
    private void vibrateBriefly() {
        if (SystemClock.elapsedRealtime() - lastVibrateTime < 300) {
            return;
        } else {
            lastVibrateTime = SystemClock.elapsedRealtime();
        }
        if (vibrator != null) {
            try {
                vibrator.vibrate(10);
            } catch (Exception c) {
                c.printStackTrace();
            }
        }
    }

    /**
     * Writes the knob levels and the treble ownership flag with commit, which is synchronous; it
     * is called from onPause and when the switch is turned off.
     */
    private void saveKnobSettings() {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (bassKnob != null) {
                edit.putInt(pref_bass_name, bassLevel);
            }
            if (trebleKnob != null) {
                edit.putInt(pref_treble_name, trebleLevel);
            }
            if (virtualizerKnob != null) {
                edit.putInt(pref_virtualizer_name, virtualizerLevel);
            }
            edit.putBoolean(knobTreble, trebleKnobEnabled);
            edit.commit();
        }
    }

    /**
     * When the equalizer is off, only the mask is shown. When it is on, the sliders and chart are
     * rebuilt from the service's current band count, range and levels.
     */
    private void refreshBandSliders() {
        try {
            if (!eqEnabled) {
                maskView.setVisibility(View.VISIBLE);
                maskView.setClickable(true);
            } else {
                maskView.setVisibility(View.INVISIBLE);
                maskView.setClickable(false);
                seekBarLayout.removeAllViews();
                this.bandCount = (short) playbackService.getNumberOfBands();
                if (chartData != null) {
                    chartData = null;
                }
                chartData = new float[bandCount + 2];
                this.minBandLevel = (short) playbackService.getBandLevelRange()[0];
                // For a reported range of -1500 to 1500, minBandLevel is -1500 and bandLevelRange
                // is 3000.
                this.bandLevelRange = (short) playbackService.getBandLevelRange()[1] - this.minBandLevel;
                chartData[0] = 50f;
                chartData[bandCount + 1] = 50f;
                boolean trebleAdjusted = false;
                try {
                    trebleAdjusted = playbackService.getTrebleAdjusted();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                for (short i = 0; i < bandCount; i++) {
                    LinearLayout.LayoutParams lpram = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lpram.weight = 1f;
                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setLayoutParams(lpram);
                    VerticalSeekBar vb = new VerticalSeekBar(A_sangthamTune.this);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        vb.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    vb.setThumb(getResources().getDrawable(R.drawable.vert_thumb_sml));
                    vb.setProgressDrawable(getResources().getDrawable(R.drawable.eq_prog));
                    setSeekBarColor(vb, secondaryColor);
                    vb.setLayoutParams(lpram);
                    vb.setId(i);
                    vb.setMax(100);
                    // While the treble knob owns the top band, that slider is drawn at 55 rather
                    // than at its real level.
                    if (i == bandCount - 1 && trebleAdjusted) {
                        vb.setProgress(55);
                    } else {
                        // Maps a level to slider progress as level / range * 100 + 50, so 300 with
                        // range 3000 gives 10 + 50 = 60.
                        vb.setProgress((int) (((float) playbackService.getBandLevel(i) / bandLevelRange) * 100f) + 50);
                    }
                    chartData[i + 1] = ((int) (((float) playbackService.getBandLevel(i) / bandLevelRange) * 100f)) + 50;
                    final short band = i;
                    vb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Any slider movement reveals the add-preset button, so the user can
                            // save the new curve.
                            if (addPresetButton != null) {
                                if (addPresetButton.getVisibility() == View.INVISIBLE) {
                                    addPresetButton.setVisibility(View.VISIBLE);

                                }
                            }
                            // Moving the last slider takes the top band back from the treble knob,
                            // here and in the service.
                            if (bandCount - 1 == seekBar.getId()) {
                                trebleKnobEnabled = false;
                                try {
                                    playbackService.trebleAdjusted(false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            try {
                                // The reverse mapping (progress - 50) * range / 100 turns progress
                                // 60 with range 3000 into level 300.
                                playbackService.setBandLevel(band, (short) (((progress - 50f) * bandLevelRange) / 100f));
                                // The range cancels out of this expression, so the chart point
                                // equals the slider progress: 60 maps to 60.
                                chartData[band + 1] = ((int) (((((progress - 50f) * bandLevelRange) / 100f) / bandLevelRange) * 100f)) + 50;
                                chartView.setChartData(chartData);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    ll.addView(vb);
                    seekBarLayout.addView(ll);
                }

                chartView.setChartData(chartData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Sangethasahayam.ServiceToken mServiceToken;

    protected void onDestroy() {
        // Unbinding through the stored token releases the service connection that onCreate opened.
        Sangethasahayam.unbindFromService(mServiceToken);
        playbackService=null;
        if(adView!=null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Knob levels are saved on every pause, not only when the switch turns off.
        saveKnobSettings();
        if(adView!=null){
            adView.pause();}
        super.onPause();
    }
    @Override
    protected void onResume(){
        super.onResume();
        if(adView!=null){
            adView.resume();
        }

    }
    @Override
    public void onRotate(roundbutton v, int percentage) {
        switch (v.getId()) {
            case R.id.btn_vol_id:
                try {
                    // Volume is the music stream maximum times the percentage, truncated: a
                    // maximum of 15 at 50 percent gives 7.
                    float vol = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (percentage / 100f);
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
                    }
                    if (percentage < 2 || percentage > 97) {
                        vibrateBriefly();
                    }
                } catch (Exception noAction) {
                    noAction.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
            case R.id.btn_bass_id:
                try {
                    bassLevel = percentage;
                    playbackService.setBBStrength((short) (percentage * 10));
                    if (percentage < 2 || percentage > 97) {
                        vibrateBriefly();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
                break;
            case R.id.btn_treble_id:
                try {
                    trebleKnobEnabled = true;
                    trebleLevel = percentage;
                    // Uses the same percentage-to-level mapping as the restore path in the switch
                    // listener.
                    int level =(int) (minBandLevel + (bandLevelRange / 100f) * percentage);
                    playbackService.setBandLevel(((short) (bandCount - 1)), (short) level);
                    // Tells the service that the treble knob owns the top band, so
                    // refreshBandSliders draws that slider at 55.
                    playbackService.trebleAdjusted(true);
                    if (percentage < 2 || percentage > 97) {
                        vibrateBriefly();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
                break;
            case R.id.btn_virtu_id:
                try {
                    virtualizerLevel = percentage;
                    if (playbackService != null) {
                        // Virtualizer strength is the percentage times ten, matching the restore
                        // path.
                        playbackService.setVirtualizerStrength(percentage * 10);
                    }
                    if (percentage < 2 || percentage > 97) {
                        vibrateBriefly();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

        }
    }
    @Override
    public void onStateChange(boolean newstate) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            if (eqToggle != null) {
                // Unchecking before the service is assigned means the listener returns early, and
                // the delayed setChecked(true) below is then a real change from false that
                // fires the listener's full setup path.
                eqToggle.setChecked(false);
            }
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
        Handler h=new Handler();
            // Setup waits 200 ms and is skipped if the activity is already finishing.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // On first use the switch defaults to on.
                        eqEnabled = prefs.getBoolean(eqKeypref, true);
                        if (eqToggle != null) {
                            // A saved off state is reached through on, so the setup path runs and
                            // the service keeps the saved levels for the next switch-on.
                            final boolean savedOn = eqEnabled;
                            eqToggle.setChecked(true);
                            eqToggle.setChecked(savedOn);
                            setKnobsVisibility(View.VISIBLE);
                        }
                    }
                }
            },200);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service ends the screen, because every control depends on it.
        finish();
    }

    /**
     * A named set of band levels, saved as Gson JSON under its name and applied by applyPreset.
     */
    public class obj_preset {
        final String name;
        final short[] values;

        public obj_preset(final String name, final short[] values) {
            this.name = name;
            this.values = values;
        }

        public String getName() {
            return this.name;
        }

        public short[] getValues() {
            return this.values;
        }
    }

    /**
     * Tints the progress layer of the seek bar's layered drawable; if the drawable has a different
     * shape, the cast throws, the error is printed and the bar keeps its colour.
     */
    public void setSeekBarColor(SeekBar sb, int color) {
        try{
            ClipDrawable d = (ClipDrawable)((LayerDrawable)sb.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
