/*
 * A dialog preference for a sleep-timer length in seconds, edited on a circular seek bar. Binding
 * the dialog reads the stored time, default 1800, maps it onto a 0 to 1000 wheel and shows it in
 * minutes. User moves map the wheel back to 60 to 14400 seconds in the held field, and only a
 * positive close persists that value. The summary always reads the persisted value, not the held
 * one.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;

/**
 * Prompts a dialog with a circular seek bar to set the sleep timer
 */
public class Tmrsetngs extends DialogPreference implements CircularSeekBar.OnCircularSeekBarChangeListener {
    private int timeSeconds;
    private TextView valueText;

    public Tmrsetngs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateValueText() {
        Resources resources = getContext().getResources();
        // Integer division drops leftover seconds, so 1830 seconds shows as 30 minutes, with the
        // unit on a second line.
        String label = timeSeconds / 60 + "\n " + resources.getString(R.string.minutes);
        valueText.setText(label);
    }

    @Override
    public CharSequence getSummary() {
        int persistedSeconds = getPersistedInt(1800);
        Resources resources = getContext().getResources();
        String label = persistedSeconds / 60 + " " + resources.getString(R.string.minutes);
        return label;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        valueText = (TextView) v.findViewById(R.id.mValueText);
        CircularSeekBar wheel = (CircularSeekBar) v.findViewById(R.id.circularseek);
        wheel.setMax(1000);
        wheel.setOnSeekBarChangeListener(this);
        // Reloading here discards any unsaved value from an earlier cancelled opening; the default
        // 1800 seconds becomes wheel progress 121.
        timeSeconds = getPersistedInt(1800);
        // The wheel starts at the stored time, on the scale of onProgressChanged.
        wheel.setProgress((int) ((timeSeconds - 60) / 14340f * 1000));
        updateValueText();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling leaves the stored time untouched, so the next opening starts from it again.
        if (positiveResult && shouldPersist()) {
            persistInt(timeSeconds);
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Maps 0 to 1000 linearly onto 60 to 14400 seconds; progress 500 gives 7170 + 60 =
            // 7230 seconds, shown as 120 minutes.
            timeSeconds = (int) (seekBar.getProgress() / 1000f * 14340) + 60; // at least one minute
            updateValueText();
        }
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        // Do nothing
    }

}
