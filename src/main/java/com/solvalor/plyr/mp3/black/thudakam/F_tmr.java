/*
 * Shows a dialog that picks a sleep-timer length from 1 to 240 minutes on a circular wheel and
 * passes it to the playback service through Sangethasahayam.sService. A linear map in each
 * direction keeps the wheel's 0 to 1000 progress and timeSeconds in step. The stored
 * timeout_enabled flag marks a running timer: start sets it, cancel clears it, and it decides
 * whether the cancel button is enabled the next time the dialog opens.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;
import com.solvalor.plyr.mp3.black.extras.CircularSeekBar;
import com.solvalor.plyr.mp3.black.extras.Sangethasahayam;
import com.solvalor.plyr.mp3.black.extras.abyutils;

/**
 * Sleep timer: the length starts from the stored abyutils.time_out (as Tmrsetngs sets it,
 * 1800 s by default); start asks the service to pause playback when it runs out, cancel stops
 * a running timer.
 */
public class F_tmr extends DialogFragment implements CircularSeekBar.OnCircularSeekBarChangeListener {
    /**
     * Length in seconds. It starts from the stored value and changes only when the user turns the
     * wheel.
     */
    private int timeSeconds;
    private TextView valueText;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dia_sleep_timer, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        timeSeconds = prefs.getInt(abyutils.time_out, 1800);
        valueText = (TextView) v.findViewById(R.id.txt_timer_minutes);
        CircularSeekBar wheel = (CircularSeekBar) v.findViewById(R.id.circularseek);
        // the same scale as Tmrsetngs: 0 to 1000 is 60 to 14400 s
        wheel.setMax(1000);
        // This is the inverse of the map in onProgressChanged. For the default 1800 s, (1800 - 60)
        // / 14340 * 1000 = 121.3, which is truncated to 121.
        wheel.setProgress((int) ((timeSeconds - 60) / 14340f * 1000));
        wheel.setOnSeekBarChangeListener(this);
        updateValueText();
        Button cancel = (Button) v.findViewById(R.id.btn_timer_cancel);
        // Cancel can be clicked only while the stored flag says a timer is running.
        cancel.setEnabled(prefs.getBoolean(abyutils.timeout_enabled, false));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Sangethasahayam.sService.cancelSleepTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The flag is cleared even when the service call throws, so the next dialog shows
                // no running timer.
                prefs.edit().putBoolean(abyutils.timeout_enabled, false).apply();
                dismiss();
            }
        });
        v.findViewById(R.id.btn_timer_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The service takes milliseconds, and the long literal makes the product a
                    // long.
                    Sangethasahayam.sService.setSleepTimer(timeSeconds * 1000L);
                    // The timer is marked running only if the call returned without throwing; the
                    // dialog closes either way.
                    prefs.edit().putBoolean(abyutils.timeout_enabled, true).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
            }
        });
        return v;
    }

    private void updateValueText() {
        // Integer division drops leftover seconds, so 1859 s shows as 30 minutes.
        valueText.setText(timeSeconds / 60 + " " + getString(R.string.minutes));
    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves count, so the setProgress call in onCreateView does not change
        // timeSeconds.
        if (fromUser) {
            // Progress 500 gives (int)(0.5 * 14340) + 60 = 7230 s, which shows as 120 minutes.
            // Progress 0 gives 60 s and 1000 gives 14400 s.
            timeSeconds = (int) (progress / 1000f * 14340) + 60;
            updateValueText();
        }
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
    }
}
