/*
 * A dialog preference that stores an integer chosen on a seek bar and shows it as its summary.
 * When the dialog view is built, the bar gets a maximum of 150 and the current value. Each user
 * drag to 30 or more updates the held value, persists it at once and refreshes the label. Closing
 * the dialog, by either button, then only asks for a redraw. The default comes from the XML
 * attribute, or 100 if it is absent.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalor.plyr.mp3.black.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private int value;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static String formatValue(int value) {
        String threshStr = "";
        try {
            threshStr = String.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return threshStr;
    }

    @Override
    public CharSequence getSummary() {
        return formatValue(value);
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        valueText = (TextView) view.findViewById(R.id.txt_threshold_val);
        valueText.setText(formatValue(value));
        SeekBar seekThresh = (SeekBar) view.findViewById(R.id.pref_seek);
        seekThresh.setOnSeekBarChangeListener(this);
        // The maximum is set before the progress so the progress is not clamped to the default
        // maximum of 100; for example, a stored 120 would otherwise show as 100.
        seekThresh.setMax(150);
        seekThresh.setProgress(value);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 100);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // Positions below 30 are ignored, so the stored value stays at the last accepted one even
        // while the bar shows less, for example after dragging to 20.
        if (fromTouch) {
            int minthresh = 30;
            if (newValue >= minthresh) {
                value = newValue;
                persistInt(newValue);
                valueText.setText(formatValue(newValue));
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted int is read with the current field as fallback; otherwise the
        // default is cast to Integer and is not persisted here.
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }
}
