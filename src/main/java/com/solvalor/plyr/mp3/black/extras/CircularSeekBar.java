/*
 * Draws a full grey ring and a coloured arc whose sweep is progress/max of 360 degrees, starting
 * at the top. A touch sets the progress directly from the angle of the touch point around the
 * centre of the square that fits the view, so a tap jumps there rather than dragging a thumb.
 * Every change, from setProgress or from a touch, is clamped to 0..max and then redrawn. Only
 * touches notify the listener, and always with fromUser true.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: the progress runs clockwise from the top; a touch on the ring sets it by
 * its angle.
 */
public class CircularSeekBar extends View {
    private int max = 100;
    private int progress = 0;
    private OnCircularSeekBarChangeListener listener;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 8 dp in pixels, for example 16 px at density 2.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.GRAY);
        // Copies the style and width from ringPaint so the arc lies exactly on the ring; only the
        // colour differs.
        arcPaint.set(ringPaint);
        arcPaint.setColor(Color.parseColor("#009cc2"));
    }

    public void setMax(int max) {
        // Call this before setProgress, since setProgress clamps against whatever max is current.
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // With max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the full stroke width keeps the stroke, which is centred on the oval's
        // edge, inside the top-left square of side min(width, height).
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        ring.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(ring, 0, 360, false, ringPaint);
        // The sweep is proportional: progress 25 of 100 is 90 degrees, from -90 (the top) round to
        // 0 (the right).
        canvas.drawArc(ring, -90, 360f * progress / max, false, arcPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture while the finger circles the
                // ring.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point sets the progress
            case MotionEvent.ACTION_MOVE:
                float size = Math.min(getWidth(), getHeight());
                // 0 degrees at the top, growing clockwise to 360
                double a = Math.toDegrees(Math.atan2(event.getX() - size / 2, size / 2 - event.getY()));
                // atan2 returns -180..180, and this shifts the left half up: a touch just left of
                // the top gives about -1, which becomes 359.
                if (a < 0) {
                    a += 360;
                }
                // A touch straight right of the centre gives 90 degrees, so with max 100 the
                // progress is round(25) = 25; a touch at the top gives 0.
                setProgress((int) Math.round(a / 360 * max));
                if (listener != null) {
                    listener.onProgressChanged(this, progress, true);
                }
                return true;
            // UP and CANCEL both end tracking and leave the progress where the last DOWN or MOVE
            // put it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
