/*
 * Small working replacement for the rate-dialog library (hotchemi.android.rate): the served
 * android-rate 1.0.1 lacks cancelDialog() and setRatedStar(int), which the app calls. Only the
 * called members are here. It counts launches and install days in preferences and shows the rate
 * dialog, with the view given to setView, once the conditions set through with(...) are met and
 * showing is still agreed.
 */
package hotchemi.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps one shared instance set up by chained setters; monitor() counts launches and the
 * first-launch time in preferences, and showRateDialogIfMeetsConditions shows the dialog when
 * debug is set or every threshold is met. Cancel stops later showings unless debug is set, and the
 * later button restarts the remind interval.
 */
public final class AppRate {
    private static final String PREFS = "android_rate_pref_file";
    private static final String KEY_INSTALL_DATE = "android_rate_install_date";
    private static final String KEY_LAUNCH_TIMES = "android_rate_launch_times";
    private static final String KEY_REMIND_DATE = "android_rate_remind_interval";
    private static final String KEY_AGREE = "android_rate_is_agree_show_dialog";
    private static final String KEY_STARS = "android_rate_rated_star";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static AppRate singleton;

    private final SharedPreferences prefs;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showLaterButton = true;
    private boolean debug = false;
    private View view;
    private OnClickButtonListener listener;
    private Dialog dialog;

    private AppRate(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate(context);
        }
        return singleton;
    }

    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    public AppRate setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    public AppRate setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AppRate setView(View view) {
        this.view = view;
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
        return this;
    }

    /** Once false, the dialog is never shown again. */
    public AppRate setAgreeShowDialog(boolean agree) {
        prefs.edit().putBoolean(KEY_AGREE, agree).apply();
        return this;
    }

    public AppRate setRatedStar(int stars) {
        prefs.edit().putInt(KEY_STARS, stars).apply();
        return this;
    }

    /** Counts a launch; the first call also records the install date. */
    public void monitor() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public void cancelDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private boolean shouldShowRateDialog() {
        long now = System.currentTimeMillis();
        return prefs.getBoolean(KEY_AGREE, true)
                && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes
                && now - prefs.getLong(KEY_INSTALL_DATE, now) >= installDays * DAY
                && now - prefs.getLong(KEY_REMIND_DATE, 0) >= remindInterval * DAY;
    }

    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate rate = with(activity);
        if (!(rate.debug || rate.shouldShowRateDialog()) || activity.isFinishing()) {
            return false;
        }
        rate.showRateDialog(activity);
        return true;
    }

    private void showRateDialog(Activity activity) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Unlike the library's dialog, this one has no rate button that opens the store: it offers
        // only cancel and, if enabled, later.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    setAgreeShowDialog(false);
                    tell(which);
                });
        if (showLaterButton) {
            builder.setNeutralButton(android.R.string.ok, (d, which) -> {
                prefs.edit().putLong(KEY_REMIND_DATE, System.currentTimeMillis()).apply();
                tell(which);
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    private void tell(int which) {
        if (listener != null) {
            listener.onClickButton(which);
        }
    }
}
