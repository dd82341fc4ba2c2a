/*
 * Connects a TextureView's surface lifecycle to the bar drawing. Texture callbacks record the view
 * size and open a Surface, and each size change asks the attached RenderSurfaceListener for a new
 * RenderSurface. A new RenderSurface or a new audio frame triggers a redraw: the frame is rendered
 * into the RenderSurface's bitmap, which is then copied onto a locked canvas of the Surface and
 * posted. The methods that change state are synchronized on the renderer, so a frame arriving from
 * another thread cannot draw while the surface or size changes.
 */
package com.welrerio.wifi.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Draws audio frames into a TextureView: set it as the view's SurfaceTextureListener, and each
 * frame given to setAudioBuffer is drawn as columns bars on the RenderSurface its listener makes
 * for the view's size.
 */
public class TextureRenderer implements TextureView.SurfaceTextureListener {
    private final Context context;
    private final int columns;
    private RenderSurfaceListener surfaceListener;
    private RenderSurface renderSurface;
    private Surface surface;
    private AudioBuffer audioBuffer;
    private int width;
    private int height;

    public TextureRenderer(Context context, int columns) {
        this.context = context;
        this.columns = columns;
    }

    public void setSurfaceListener(RenderSurfaceListener listener) {
        this.surfaceListener = listener;
        // The listener needs this back reference before createSurface runs, because its setSurface
        // reaches the renderer through it; if the view already has a size, a surface is requested
        // at once.
        listener.attach(this);
        requestSurface();
    }

    synchronized void setRenderSurface(RenderSurface surface) {
        this.renderSurface = surface;
        draw();
    }

    public synchronized void setAudioBuffer(AudioBuffer buffer) {
        this.audioBuffer = buffer;
        draw();
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        surface = new Surface(surfaceTexture);
        onSurfaceTextureSizeChanged(surfaceTexture, w, h);
    }

    /**
     * The surface texture may be null: a layout change passes only the new size.
     */
    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
        // This returns early only when the size is unchanged and a RenderSurface already exists;
        // otherwise a surface is requested for the new size.
        if (w == width && h == height && renderSurface != null) {
            return;
        }
        width = w;
        height = h;
        requestSurface();
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true tells the TextureView that it releases the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private void requestSurface() {
        if (surfaceListener != null && width > 0 && height > 0) {
            surfaceListener.createSurface(context, width, height);
        }
    }

    private void draw() {
        if (surface == null || !surface.isValid() || renderSurface == null) {
            return;
        }
        renderSurface.render(audioBuffer, columns);
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(renderSurface.getBitmap(), 0, 0, null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
