package com.rentavan.charts;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

/**
 *
 * Implementation of {@link View} that displays an {@link Series} using OpenGL. This implementation
 * uses a {@link GLSurfaceView}.
 *
 */
class GlSurfaceSeriesView extends GLSurfaceView implements ChartSeriesView, SnapshotSource {
    private final SeriesRenderer renderer;

    GlSurfaceSeriesView(Context context, RenderContext resources) {
        super(context);

        // Created before setRenderer so the same instance is attached and later driven by
        // requestRedraw and requestSnapshot.
        renderer = new SeriesRenderer(resources, false, getResources());

        // tell the GLSurfaceView to use GLES2
        setEGLContextClientVersion(2);

        // The config chooser is set before the renderer is attached.
        setEGLConfigChooser(new EglConfigChooser());

        // keep the surface from being drawn on top of other surfaces
        setZOrderOnTop(false);

        // specify the renderer class to do the work
        setRenderer(renderer);

        // render only when told to
        setRenderMode(0);

        // A translucent format lets alpha in the rendered frame show whatever is behind the
        // surface.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // release the renderer's surface before the holder is destroyed
        renderer.destroySurface();

        // The renderer's surface is released before the holder is destroyed.
        super.surfaceDestroyed(holder);
    }

    // --------------------------- start of ChartSeriesView implementation

    @Override
    public void setBackgroundColor(int color) {
        // Unlike the texture-backed view, the background colour is forwarded to the renderer.
        renderer.setBackgroundColor(color);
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

    @Override
    public void requestRedraw() {
        requestRender();
    }

    @Override
    public void onResume() {
        renderer.onResume();
    }

    @Override
    public void requestSnapshot() {
        renderer.requestSnapshot();
    }

    // --------------------------- end of ChartSeriesView implementation
}
