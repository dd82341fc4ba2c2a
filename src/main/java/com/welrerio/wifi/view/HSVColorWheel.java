package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import common.util.color.ColorMath;

/**
 * A colour disc: the angle around the centre is the hue (0 at the right, growing clockwise) and
 * the distance from the centre the saturation, at full value. A touch or drag picks the colour
 * under the finger and reports it; setColor only moves the marker.
 */
public class HSVColorWheel extends View {
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    private float hue = 0f;
    private float saturation = 0f;
    private float radius;
    private float centerX;
    private float centerY;

    public interface OnColorChangeListener {
        /**
         * color is opaque, at full HSV value.
         */
        void onColorChanged(int color, boolean fromUser);
    }

    public HSVColorWheel(Context context) {
        this(context, null);
    }

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.BLACK);
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the marker to the colour's hue and saturation; its brightness is not shown by the
     * wheel. The listener is not called.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        invalidate();
    }

    /**
     * The colour at the marker, at full value.
     */
    public int getColor() {
        return ColorMath.hsvToColor(hue, saturation, 1.0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.max(1f, Math.min(w, h) / 2f - markerPaint.getStrokeWidth() * 4);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = ColorMath.hsvToColor(i * 60, 1.0, 1.0);
        }
        Shader sweep = new SweepGradient(centerX, centerY, hues, null);
        Shader radial = new RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        double angle = Math.toRadians(hue);
        float x = centerX + (float) (Math.cos(angle) * saturation * radius);
        float y = centerY + (float) (Math.sin(angle) * saturation * radius);
        canvas.drawCircle(x, y, markerPaint.getStrokeWidth() * 4, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                // Touches outside the disc pick the colour on its rim in that direction.
                saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
                hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(getColor(), true);
                }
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
