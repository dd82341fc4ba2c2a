/*
 * Turns a horizontal touch position into a temperature share from 0 to 1 and draws it as a marker
 * over a warm-to-cool gradient bar. onSizeChanged lays out the bar, inset from the view's edges,
 * and builds its gradient. onDraw and onTouchEvent both rely on that bar, so it has no size until
 * the first layout. Each down, move or up event recomputes the share from the bar's left edge and
 * width, redraws, and tells the listener with fromUser true.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.util.color.ColorMath;

/**
 * A bar from warm (left, 2800 K) to cool (right, 6500 K). A touch or drag sets the temperature,
 * 0 at the warm end and 1 at the cool end, and reports it. Starts in the middle.
 */
public class CCTTemperatureView extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private TemperatureListener listener;
    /**
     * Only onTouchEvent writes this after construction, always clamped to 0..1.
     */
    private float temperature = 0.5f;

    public interface TemperatureListener {
        /**
         * temperature runs 0 (warm) to 1 (cool).
         */
        void onTemperatureChanged(float temperature, boolean fromUser);
    }

    public CCTTemperatureView(Context context) {
        this(context, null);
    }

    public CCTTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.BLACK);
    }

    public void setOnTemperatureListener(TemperatureListener listener) {
        this.listener = listener;
    }

    public float getTemperature() {
        return temperature;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The inset is three marker stroke widths, and the marker reaches two stroke widths on
        // each side of its x, so it stays inside the view at either end of the bar. The max keeps
        // the bar at least 1 pixel wide and tall, so width() is never 0 in the touch division.
        // Example: at density 2 the stroke is 4 and the inset 12.
        float inset = markerPaint.getStrokeWidth() * 3;
        bar.set(inset, inset, Math.max(inset + 1, w - inset), Math.max(inset + 1, h - inset));
        // The gradient spans only the bar's own x range, so 0 falls on the 2800 K colour at
        // bar.left and 1 on the 6500 K colour at bar.right, matching where onDraw puts the marker.
        barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0,
                ColorMath.colorFromTemperature(2800), ColorMath.colorFromTemperature(6500), Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = bar.height() / 4f;
        canvas.drawRoundRect(bar, radius, radius, barPaint);
        // The reverse of the touch mapping: for a bar running from 12 to 212, temperature 0.5
        // draws at x 112.
        float x = bar.left + temperature * bar.width();
        canvas.drawRect(x - markerPaint.getStrokeWidth() * 2, 0, x + markerPaint.getStrokeWidth() * 2, getHeight(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag; the down event then falls
                // through to the shared update below.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Example: with bar.left 12 and width 200, a touch at x 62 gives 0.25, while
                // touches left of the bar give 0 and touches right of it give 1.
                temperature = Math.max(0f, Math.min(1f, (event.getX() - bar.left) / bar.width()));
                invalidate();
                if (listener != null) {
                    listener.onTemperatureChanged(temperature, true);
                }
                // performClick runs once per gesture, on release, so the view's click listener
                // fires once rather than on every move.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
