package com.welrerio.wifi.view.visualizer;

import android.content.Context;

/**
 * Makes the surface a TextureRenderer draws on: the renderer calls createSurface with the view's
 * size whenever it gets or changes size, and the implementation hands a RenderSurface back with
 * setSurface.
 */
public abstract class RenderSurfaceListener {
    private TextureRenderer renderer;

    public abstract void createSurface(Context context, int width, int height);

    /**
     * Gives the renderer this listener is set on the surface to draw on.
     */
    public void setSurface(RenderSurface surface) {
        if (renderer != null) {
            renderer.setRenderSurface(surface);
        }
    }

    void attach(TextureRenderer renderer) {
        this.renderer = renderer;
    }
}
