/*
 * Draws a knob from three drawables stretched over the whole view: a fixed stator and, on top of
 * it, one of two rotor images chosen by the on/off state and rotated about the centre. Dragging a
 * finger sets the rotor angle from the touch point and reports the matching 0 to 100 percentage;
 * lifting the finger after no accepted drag flips the state and reports it. Angles are kept in
 * degrees with 0 straight up.
 */
package com.solvalor.plyr.mp3.black.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A knob: a fixed stator with a rotor turned by touch through 300 degrees, from -150 (0%) at
 * the lower left to +150 (100%) at the lower right. A tap switches its state.
 */
public class roundbutton extends View {
    private static final float MAX_ANGLE = 150f;
    private final Drawable stator;
    private final Drawable rotorOn;
    private final Drawable rotorOff;
    private boolean state = false;
    /**
     * Set only when a move actually turned the rotor; a gesture whose moves all fell outside the
     * range still counts as a tap on release.
     */
    private boolean moved = false;
    /**
     * The rotor starts at 0%.
     */
    private float angle = -MAX_ANGLE;
    private RoundKnobButtonListener listener;

    public interface RoundKnobButtonListener {
        void onStateChange(boolean newstate);

        void onRotate(roundbutton v, int percentage);
    }

    public roundbutton(Context context, int back, int rotoron, int rotoroff, int w, int h) {
        super(context);
        stator = ContextCompat.getDrawable(context, back);
        rotorOn = ContextCompat.getDrawable(context, rotoron);
        rotorOff = ContextCompat.getDrawable(context, rotoroff);
        setLayoutParams(new ViewGroup.LayoutParams(w, h));
    }

    public void SetListener(RoundKnobButtonListener l) {
        listener = l;
    }

    /** Turns the rotor without telling the listener. */
    public void setRotorPercentage(int percentage) {
        // Clamps to 0..100 first, then maps linearly: 25 gives -150 + 300 * 0.25 = -75 degrees.
        angle = -MAX_ANGLE + 2 * MAX_ANGLE * Math.max(0, Math.min(100, percentage)) / 100f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        stator.setBounds(0, 0, getWidth(), getHeight());
        stator.draw(canvas);
        // Picks the rotor image from the current state, so a tap shows the other image on the next
        // draw.
        Drawable rotor = state ? rotorOn : rotorOff;
        rotor.setBounds(0, 0, getWidth(), getHeight());
        canvas.save();
        // Rotates about the view's centre; restore below undoes it so later drawing on this canvas
        // is not turned.
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        rotor.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                // Stops parents such as a scrolling container from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // 0 degrees at the top, growing clockwise
                float a = (float) Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                        getHeight() / 2f - event.getY()));
                // Touches in the 60-degree wedge at the bottom (beyond ±150) are ignored, so the
                // rotor never jumps across the gap between 100% and 0%.
                if (Math.abs(a) <= MAX_ANGLE) {
                    moved = true;
                    angle = a;
                    invalidate();
                    if (listener != null) {
                        // Straight up (0 degrees) gives (0 + 150) * 100 / 300 = 50%, and -75
                        // degrees gives 25%.
                        listener.onRotate(this, Math.round((a + MAX_ANGLE) * 100f / (2 * MAX_ANGLE)));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A release after no accepted move is taken as a tap.
                if (!moved) {
                    state = !state;
                    invalidate();
                    if (listener != null) {
                        listener.onStateChange(state);
                    }
                }
                return true;
        }
        // Any other action, such as a cancel, gets View's default handling.
        return super.onTouchEvent(event);
    }
}
