/*
 * Draws the progress fill in onDraw, over the background and under the button's text. setProgress
 * stores the value and invalidates the view so the fill is redrawn.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose background fills from the left with its progress, 0 to 100.
 */
public class ProgressButton extends Button {
    private final Paint progressPaint = new Paint();
    private int progress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.parseColor("#ff1e88e5"));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses float math: for example, width 200 and progress 30 give 60 px. Values outside 0 to
        // 100 are not clamped.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        super.onDraw(canvas);
    }
}
