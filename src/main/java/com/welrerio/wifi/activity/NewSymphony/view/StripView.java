package com.welrerio.wifi.activity.NewSymphony.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of an LED strip: one round pixel for each colour it is given, in a row across its width.
 * An effect (view.effect.EffectBase) recolours it frame by frame.
 */
public class StripView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];

    public StripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pixels' colours from left to right; the array is copied.
     */
    public void setColors(int[] colors) {
        this.colors = colors.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) Math.max(1, colors.length);
        float radius = Math.min(cell, getHeight()) * 0.4f;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawCircle(cell * (i + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
