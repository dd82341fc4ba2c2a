/*
 * Draws a list of colour stops as a horizontal gradient bar over the top three quarters of the
 * view, with a grey tick for each stop in the lower quarter. setItems copies the stops and sorts
 * them by position, because the gradient shader needs its positions in increasing order. onDraw
 * then builds a new shader from the sorted copy on every draw.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A horizontal bar showing the colour stops of a static colourful effect: a gradient through the
 * stops at their positions, with a tick under each stop.
 */
public class GradientSettingView extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A private copy kept sorted by position; changes to the caller's list after setItems do not
     * reach it.
     */
    private final List<GradientItem> items = new ArrayList<>();

    /**
     * One stop: an ARGB colour at a position from 0 (left) to 1 (right).
     */
    public static class GradientItem {
        public final int color;
        public final float position;

        public GradientItem(int color, float position) {
            this.color = color;
            this.position = position;
        }
    }

    public GradientSettingView(Context context) {
        this(context, null);
    }

    public GradientSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(Color.GRAY);
        tickPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the stops shown, as StaticColorfulViewModel.gradientItems publishes them.
     */
    public void setItems(List<GradientItem> stops) {
        items.clear();
        if (stops != null) {
            items.addAll(stops);
        }
        // Collections.sort is stable, so stops at the same position keep the order they were given
        // in.
        Collections.sort(items, (a, b) -> Float.compare(a.position, b.position));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float barBottom = getHeight() * 0.75f;
        if (items.size() == 1) {
            // A single stop cannot form a gradient, so the shader is cleared and the bar is filled
            // with that one colour.
            barPaint.setShader(null);
            barPaint.setColor(items.get(0).color);
        } else {
            int[] colors = new int[items.size()];
            float[] positions = new float[items.size()];
            for (int i = 0; i < items.size(); i++) {
                colors[i] = items.get(i).color;
                // Positions are clamped to 0..1 for the shader only; the ticks below are drawn at
                // the stored value.
                positions[i] = Math.max(0f, Math.min(1f, items.get(i).position));
            }
            barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, positions, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, getWidth(), barBottom, barPaint);
        for (GradientItem item : items) {
            float x = item.position * getWidth();
            canvas.drawLine(x, barBottom, x, getHeight(), tickPaint);
        }
    }
}
