package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Image button that, once long-pressed, calls its RepeatListener every repeatInterval ms while
 * pressed, then once more with a count of -1 on release.
 */
public class RepeatingImageButton extends ImageButton {
    private long startTime;
    private int repeatCount;
    private RepeatListener repeatListener;
    private long repeatInterval = 500;
    /**
     * Reposts itself only while the button is still pressed. If pressed state ends without an up
     * event, the loop stops with no final -1 call.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public final void run() {
            fireRepeat(false);
            if (isPressed()) {
                postDelayed(this, repeatInterval);
            }
        }
    };

    /**
     * RepeatingImageButton constructor
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    /**
     * RepeatingImageButton constructor
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    /**
     * RepeatingImageButton constructor
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    /**
     * Fire the repeating lister
     */
    private void fireRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (repeatListener != null) {
            // Duration is measured from the long press. Each non-final call passes the current
            // count and then increments it; the last call passes -1. Example: with a 500 ms
            // interval, the third call comes at about 1000 ms with count 2.
            repeatListener.onRepeat(this, now - startTime, last ? -1 : repeatCount++);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // For centre and Enter, super's result is ignored, so these keys are always
                // reported as handled.
                super.onKeyDown(keyCode, event);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                removeCallbacks(repeater);
                // A startTime of 0 means no long press is active, so a plain short press never
                // fires the final call. Resetting it stops a later release from firing again.
                if (startTime != 0) {
                    fireRepeat(true);
                    startTime = 0;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            removeCallbacks(repeater);
            // Same rule as for key release: the final call fires only after a long press started
            // the sequence.
            if (startTime != 0) {
                fireRepeat(true);
                startTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        // Super is not called, so an OnLongClickListener on this button never runs. post() makes
        // the first callback come almost at once, with count 0.
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    /**
     * Sets the listener to be called while the button is pressed and
     * the interval in milliseconds with which it will be called.
     *
     * @param l        The RepeatListener that will receive the callbacks.
     * @param interval The interval in milliseconds for the callbacks.
     */
    public void setRepeatListener(final RepeatListener l, final long interval) {
        repeatListener = l;
        // A new interval takes effect at the next repost of the running sequence.
        repeatInterval = interval;
    }

    public interface RepeatListener {
        /**
         * This method will be called repeatedly at roughly the interval
         * specified in setRepeatListener(), for as long as the button
         * is pressed.
         *
         * @param view     The button as a View.
         * @param duration The number of milliseconds the button has been pressed so far.
         * @param repeatCount The number of previous calls in this sequence.
         * If this is going to be the last call in this sequence (i.e. the user
         * just stopped pressing the button), the value will be -1.
         */
        void onRepeat(View view, long duration, int repeatCount);
    }
}
