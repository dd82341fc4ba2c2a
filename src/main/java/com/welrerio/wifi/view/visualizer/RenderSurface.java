package com.welrerio.wifi.view.visualizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * What the visualizer draws on: a picture the size of the view, where an audio frame becomes a
 * row of bars rising from the bottom, coloured from red at the left through the hues to the
 * right.
 */
public class RenderSurface {
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;

    public RenderSurface(Context context, int width, int height) {
        bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        gap = context.getResources().getDisplayMetrics().density;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Draws the frame as columns bars, each the level of the samples that fall into it; no frame
     * clears the picture.
     */
    public void render(AudioBuffer buffer, int columns) {
        canvas.drawColor(Color.BLACK);
        if (buffer == null || buffer.getLength() == 0 || columns <= 0) {
            return;
        }
        int count = Math.min(columns, buffer.getLength());
        float barWidth = bitmap.getWidth() / (float) count;
        float[] hsv = {0f, 1f, 1f};
        for (int i = 0; i < count; i++) {
            int from = i * buffer.getLength() / count;
            int to = Math.max(from + 1, (i + 1) * buffer.getLength() / count);
            float level = 0f;
            for (int s = from; s < to; s++) {
                level = Math.max(level, buffer.getLevel(s));
            }
            hsv[0] = 300f * i / count;
            barPaint.setColor(Color.HSVToColor(hsv));
            float top = bitmap.getHeight() * (1f - level);
            canvas.drawRect(i * barWidth, top, (i + 1) * barWidth - gap, bitmap.getHeight(), barPaint);
        }
    }
}
