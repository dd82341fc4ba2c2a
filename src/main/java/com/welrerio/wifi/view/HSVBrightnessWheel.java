/*
 * Maps a touch around the view's centre to a whole-degree angle with 0 at the top, and draws a
 * ring shaded by a sweep gradient with a circle marker at that angle. onSizeChanged fixes the
 * centre, radius and shader that onDraw and onTouchEvent share, so touch angles are only
 * meaningful after the first layout. Touches report on every down, move and up event, while
 * setAngle clamps its input before reporting.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring picked by angle, 0..360 degrees counted clockwise from the top. The ring is dark at 0
 * and 360 and brightest at 180, the way the warm white picker reads it. setAngle and touches both
 * report the new angle; only touches report it as from the user.
 */
public class HSVBrightnessWheel extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnAngleChangedListener listener;
    /**
     * Touches can also yield 360, when an angle just under it rounds up, so both 0 and 360 sit at
     * the top.
     */
    private int angle = 0;
    private float radius;
    private float centerX;
    private float centerY;

    public interface OnAngleChangedListener {
        void onAngleChanged(int angle, boolean fromUser);
    }

    public HSVBrightnessWheel(Context context) {
        this(context, null);
    }

    public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(24 * density);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.BLACK);
    }

    public void setListener(OnAngleChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the marker; the angle is kept within 0..360.
     */
    public void setAngle(int angle) {
        this.angle = Math.max(0, Math.min(360, angle));
        invalidate();
        if (listener != null) {
            listener.onAngleChanged(this.angle, false);
        }
    }

    public int getAngle() {
        return angle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // Subtracting the full stroke width rather than half leaves half a stroke of space outside
        // the ring, and the max keeps the radius at least 1. Example: for a 200 by 300 view at
        // density 2, the stroke is 48 and the radius is 100 - 48 = 52.
        radius = Math.max(1f, Math.min(w, h) / 2f - ringPaint.getStrokeWidth());
        // The gradient starts at the right (0 degrees of the shader); it is rotated to the top
        // in onDraw.
        int dark = Color.rgb(40, 40, 0);
        int warm = Color.rgb(255, 255, 0);
        // With null positions the three colours are spread evenly, so the ring is dark at the
        // shader's start, brightest halfway round, and dark again at the end.
        ringPaint.setShader(new SweepGradient(centerX, centerY, new int[]{dark, warm, dark}, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Rotating by -90 moves the shader's start from the right to the top, which puts the
        // brightest point at the bottom, angle 180. restore keeps this rotation from also applying
        // to the marker.
        canvas.rotate(-90, centerX, centerY);
        canvas.drawCircle(centerX, centerY, radius, ringPaint);
        canvas.restore();
        // The marker applies the same quarter turn by subtracting 90: angle 0 gives -pi/2, a point
        // straight above the centre, and angle 90 gives the right side.
        double rad = Math.toRadians(angle - 90);
        float x = centerX + (float) (Math.cos(rad) * radius);
        float y = centerY + (float) (Math.sin(rad) * radius);
        canvas.drawCircle(x, y, ringPaint.getStrokeWidth() / 2f, markerPaint);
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
                // atan2 counts from the right in screen coordinates, where y grows downward, so
                // adding 90 makes the top 0. Example: a touch directly left of the centre gives
                // 180 + 90 = 270.
                double degrees = Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX)) + 90;
                // atan2 plus 90 lies in -90..270; adding 360 before the modulo turns the -90..0
                // part, the upper-left quarter, into 270..360.
                angle = (int) Math.round((degrees + 360) % 360);
                invalidate();
                if (listener != null) {
                    listener.onAngleChanged(angle, true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Called once per gesture, on release, so the view's click listener does not
                    // fire on every move.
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
