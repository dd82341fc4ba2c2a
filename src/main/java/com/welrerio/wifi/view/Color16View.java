package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The 16 colour slots of a custom mode, drawn as a row of equal cells. An unset slot is black
 * (0), drawn as a grey outline only.
 */
public class Color16View extends View {
    private static final int SLOT_COUNT = 16;

    private final int[] colors = new int[SLOT_COUNT];
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Color16View(Context context) {
        this(context, null);
    }

    public Color16View(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * A copy of the slots, one per cell, in cell order.
     */
    public int[] getColors() {
        return colors.clone();
    }

    /**
     * Sets slot index (0..15) to the colour, drawn opaque.
     */
    public void setColorAt(int index, int color) {
        colors[index] = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) SLOT_COUNT;
        float gap = cell / 8f;
        for (int i = 0; i < SLOT_COUNT; i++) {
            float left = i * cell + gap;
            float right = (i + 1) * cell - gap;
            if (colors[i] != 0) {
                fillPaint.setColor(colors[i] | 0xFF000000);
                canvas.drawRect(left, gap, right, getHeight() - gap, fillPaint);
            }
            canvas.drawRect(left, gap, right, getHeight() - gap, borderPaint);
        }
    }
}
