/*
 * Draws one line through an array of values. setChartData copies the values and asks for a redraw.
 * onDraw then maps each index to an evenly spaced x and each value to a y.
 */
package com.solvalor.plyr.mp3.black.sangethamTune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The equalizer chart: points on a 0 to 100 scale (50 is level 0), spread evenly across the
 * width and joined by a line.
 */
public class lineVaraKazhcha extends View {
    /**
     * Starts empty, so nothing is drawn until setChartData is called.
     */
    private float[] data = new float[0];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public lineVaraKazhcha(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        // A stroke of 3 density-independent pixels, scaled to the screen's density.
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setChartData(float[] points) {
        // The array is cloned, so later writes to the caller's array don't change the chart until
        // the next call.
        data = points.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A line needs at least two points; this check also keeps the step below from dividing by
        // zero.
        if (data.length < 2) {
            return;
        }
        // The Path object is reused between draws, so it is cleared first.
        path.reset();
        // Example: width 300 with 4 points gives a step of 100, so x is 0, 100, 200 and 300.
        float step = getWidth() / (float) (data.length - 1);
        for (int i = 0; i < data.length; i++) {
            // A value of 100 lands at the top and 0 at the bottom; for example, height 200 and
            // value 75 give y 50.
            float y = getHeight() * (100f - data[i]) / 100f;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(i * step, y);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
