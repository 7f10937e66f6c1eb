/*
 * Makes the stock horizontal SeekBar work upright. Width and height are swapped when the bar is
 * measured and sized, and the canvas is rotated before the base class draws, so the track runs
 * bottom to top. Touches are not left to the base class: the vertical position is turned into a
 * progress value by hand.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically: the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sizes swapped lets the base class lay its track out along the view's height
        // instead of its width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured with the specs swapped, so its result is swapped back to give
        // the real upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and then shifting by the height puts the start of the horizontal
        // track at the bottom edge of the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed in onSizeChanged
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Stops scrolling parents from taking over the drag partway through.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Example: max 100, height 200, touch at y 50 gives 100 - 25 = 75. A touch above
                // or below the view gives a value outside 0..max, which the next line clamps.
                int p = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(Math.max(0, Math.min(getMax(), p)));
                break;
        }
        return true;
    }
}
