package com.rentavan.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.View;

/**
 *
 * Implementation of {@link View} that displays an {@link Series} using OpenGL. This implementation
 * uses a {@link GLTextureView}.
 *
 */
class GlTextureSeriesView extends GLTextureView implements ChartSeriesView, SnapshotSource {
    /**
     * Created in the constructor so it can be handed to setRenderer before the view is used.
     */
    private final SeriesRenderer renderer;

    @SuppressLint("NewApi")
    GlTextureSeriesView(Context context, RenderContext resources) {
        super(context);

        renderer = new SeriesRenderer(resources, false, getResources());

        // tell the view to use GLES2
        setEGLContextClientVersion(2);

        // The config chooser is set before the renderer is attached.
        setEGLConfigChooser(new EglConfigChooser());

        // specify the renderer class to do the work
        setRenderer(renderer);

        // render only when told to
        setRenderMode(0);

        // draw on a transparent background
        setOpaque(false);

        // The background is set on the renderer here, because this view's setBackgroundColor
        // override ignores calls.
        renderer.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface) {
        // release the renderer's previous surface first
        renderer.destroySurface();

        // The old surface is released before the super call hands over the new texture, so the
        // renderer never holds both.
        super.onSurfaceTextureAvailable(surface);
    }

    // --------------------------- start of ChartSeriesView implementation

    @Override
    public void setBackgroundColor(int color) {
        // Intentionally not implemented
    }

    @Override
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
    private int borderColor;

    @Override
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }
    private float borderWidth;

    @Override
    public View getView() {
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public void requestRedraw() {
        // The render mode is set to draw only on request, so this is what produces a new frame.
        requestRender();
    }

    @Override
    public void onResume() {
        renderer.onResume();
    }

    @Override
    public void requestSnapshot() {
        // The snapshot is taken by the renderer, which owns the GL surface.
        renderer.requestSnapshot();
    }

    // --------------------------- end of ChartSeriesView implementation

}
