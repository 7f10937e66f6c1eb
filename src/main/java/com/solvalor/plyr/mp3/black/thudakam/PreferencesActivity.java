/*
 * Builds the settings screen from the preferences XML and turns the two colour entries into
 * pickers: a tap opens a list dialog of colour names, and the colour at the same index in the
 * matching colour array is stored as an int under that entry's key. PrefsFragment does all the
 * work; the activity only places it over its whole content area. When the fragment sits inside
 * MainActivity, MainActivity.setColors runs right after the store, so the new colour shows without
 * leaving the page.
 */
package com.solvalor.plyr.mp3.black.thudakam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import com.solvalor.plyr.mp3.black.R;

/**
 * The settings screen: MainActivity shows PrefsFragment in its own page; this activity hosts it
 * alone.
 */
public class PreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout of its own; the fragment fills the window's content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }

    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the setColorPicker calls, because findPreference finds entries only
            // once this XML has been inflated.
            addPreferencesFromResource(R.xml.preferences);
            // Names and colours are paired by index: the tapped dialog row 'which' selects the
            // colour at the same position, so both arrays must list their entries in the same
            // order.
            setColorPicker(R.string.key_primarycolor, R.array.primary_color_names, R.array.primary_colors);
            setColorPicker(R.string.key_secondarycolor, R.array.secondary_color_names, R.array.secondary_colors);
        }

        /**
         * The colours are kept as ints (MainActivity.setColors reads them with getInt) and
         * applied at once when MainActivity hosts the page.
         */
        private void setColorPicker(final int keyRes, final int namesRes, final int colorsRes) {
            findPreference(getString(keyRes)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                            .setTitle(preference.getTitle())
                            .setItems(namesRes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The colour array is read only after a pick, and only for
                                    // that one index.
                                    TypedArray colors = getResources().obtainTypedArray(colorsRes);
                                    // The colour at the tapped index, or 0 if that entry holds no
                                    // colour, is written with commit, which stores it at once,
                                    // before setColors reads it back.
                                    getPreferenceManager().getSharedPreferences().edit()
                                            .putInt(getString(keyRes), colors.getColor(which, 0)).commit();
                                    // The TypedArray must not be used after recycle, so the colour
                                    // is read before this line.
                                    colors.recycle();
                                    // Hosted by PreferencesActivity the activity is not a
                                    // MainActivity, so nothing is repainted; the stored colour is
                                    // read the next time MainActivity applies its colours.
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity) getActivity()).setColors();
                                    }
                                }
                            })
                            .show();
                    // Returning true marks the click as handled, so the preference does no further
                    // click handling of its own.
                    return true;
                }
            });
        }
    }
}
