package com.rentavan.charts;

import android.graphics.Color;

/**
 * Style settings shared by bar, column and candlestick series: line and area colors, line width,
 * whether the line is shown and the fill style.
 */
abstract class BarColumnSeriesStyle extends SeriesStyle implements AreaStyleAccess, LineStyleAccess {

    /**
     * Defaults for a style built without a source: black colors, line width 1, line hidden,
     * gradient fill.
     */
    final StyleProperty<Integer> areaColorStore = new StyleProperty<Integer>(Color.BLACK);

    final StyleProperty<Integer> areaColorBelowBaselineStore = new StyleProperty<Integer>(Color.BLACK);

    final StyleProperty<Integer> areaColorGradientBelowBaselineStore = new StyleProperty<Integer>(Color.BLACK);

    final StyleProperty<Integer> areaColorGradientStore = new StyleProperty<Integer>(Color.BLACK);

    final StyleProperty<Integer> lineColorStore = new StyleProperty<Integer>(Color.BLACK);

    final StyleProperty<Integer> lineColorBelowBaselineStore = new StyleProperty<Integer>(Color.BLACK);

    final StyleProperty<Float> lineWidthStore = new StyleProperty<Float>(1f);

    final StyleProperty<Boolean> lineShownStore = new StyleProperty<Boolean>(Boolean.FALSE);

    final StyleProperty<FillStyle> fillStyleStore = new StyleProperty<FillStyle>(FillStyle.GRADIENT);

    /**
     * Holds the orientation's id rather than the enum. It is seeded by the constructor and never
     * given a default of its own.
     */
    final StyleProperty<Integer> orientationStore;

    BufferSnapshot pointStyle = new BufferSnapshot();

    /**
     * Copy constructor. With a non-null source, each store takes the source's value and its
     * explicitlySet flag, so the copy still knows which settings were set by hand. With null, only
     * the orientation is set and every other store keeps its default.
     */
    BarColumnSeriesStyle(Series.Orientation orientation, BarColumnSeriesStyle seriesStyle) {
        // The orientation passed in is overridden by the source style's orientation when a source
        // is given.
        orientationStore = new StyleProperty(orientation.getId());
        if (seriesStyle != null) {
            this.areaColorStore.init(seriesStyle.getAreaColor(), seriesStyle.areaColorStore.explicitlySet);
            this.areaColorBelowBaselineStore.init(seriesStyle.getAreaColorBelowBaseline(), seriesStyle.areaColorBelowBaselineStore.explicitlySet);
            this.areaColorGradientBelowBaselineStore.init(seriesStyle.getAreaColorGradientBelowBaseline(), seriesStyle.areaColorGradientBelowBaselineStore.explicitlySet);
            this.areaColorGradientStore.init(seriesStyle.getAreaColorGradient(), seriesStyle.areaColorGradientStore.explicitlySet);
            this.lineColorStore.init(seriesStyle.getLineColor(), seriesStyle.lineColorStore.explicitlySet);
            this.lineColorBelowBaselineStore.init(seriesStyle.getLineColorBelowBaseline(), seriesStyle.lineColorBelowBaselineStore.explicitlySet);
            this.lineWidthStore.init(seriesStyle.getLineWidth(), seriesStyle.lineWidthStore.explicitlySet);
            this.lineShownStore.init(seriesStyle.isLineShown(), seriesStyle.lineShownStore.explicitlySet);
            this.fillStyleStore.init(seriesStyle.getFillStyle(), seriesStyle.fillStyleStore.explicitlySet);
            // Builds a new BufferSnapshot object from the source's, so the two styles do not hold
            // the same snapshot instance.
            this.pointStyle = new BufferSnapshot(seriesStyle.pointStyle);
            this.orientationStore.init(seriesStyle.getOrientationValue(), seriesStyle.orientationStore.explicitlySet);
        }
    }

    BarColumnSeriesStyle(Series.Orientation orientation) {
        this(orientation, null);
    }

    /**
     * The argument is cast to BarColumnSeriesStyle, so any other SeriesStyle subtype throws
     * ClassCastException. Everything, including the superclass copy, runs under ChartLock.lock, so
     * a reader holding the lock never sees a half-copied style.
     */
    @Override
    void copyFrom(SeriesStyle seriesStyle) {
        synchronized (ChartLock.lock) {
            super.copyFrom(seriesStyle);
            BarColumnSeriesStyle barColumnSeriesStyle = (BarColumnSeriesStyle) seriesStyle;
            this.areaColorStore.apply(barColumnSeriesStyle.getAreaColor());
            this.areaColorBelowBaselineStore.apply(barColumnSeriesStyle.getAreaColorBelowBaseline());
            this.areaColorGradientBelowBaselineStore.apply(barColumnSeriesStyle.getAreaColorGradientBelowBaseline());
            this.areaColorGradientStore.apply(barColumnSeriesStyle.getAreaColorGradient());
            this.lineColorStore.apply(barColumnSeriesStyle.getLineColor());
            this.lineColorBelowBaselineStore.apply(barColumnSeriesStyle.getLineColorBelowBaseline());
            this.lineWidthStore.apply(barColumnSeriesStyle.getLineWidth());
            this.lineShownStore.apply(barColumnSeriesStyle.isLineShown());
            this.fillStyleStore.apply(barColumnSeriesStyle.getFillStyle());
            // Point sizes and offsets are copied as two separate buffers of the snapshot.
            this.pointStyle.floatBuffer.apply(barColumnSeriesStyle.getPointSizes());
            this.pointStyle.intBuffer.apply(barColumnSeriesStyle.getPointOffsets());
            this.orientationStore.apply(barColumnSeriesStyle.getOrientationValue());
        }
    }

    /**
     * Replaces both point buffers and notifies once, under the lock, so listeners never see sizes
     * and offsets from different states.
     */
    private void restorePoints(float[] pointSizes, int[] pointOffsets) {
        synchronized (ChartLock.lock) {
            this.pointStyle.floatBuffer.set(pointSizes);
            this.pointStyle.intBuffer.set(pointOffsets);
            notifyChanged();
        }
    }

    /**
     * Stores the orientation as its id, matching what getOrientationValue returns.
     */
    private void updateOrientation(Series.Orientation orientation) {
        synchronized (ChartLock.lock) {
            this.orientationStore.set(orientation.getId());
            notifyChanged();
        }
    }

    /**
     * Returns the style's area color.
     * @return The area color
     */
    @Override
    public int getAreaColor() {
        // Getters read without taking ChartLock.lock and unbox the stored value.
        return this.areaColorStore.value.intValue();
    }

    /**
     * Sets the style's area color. Default color is black.
     * @param color An ARGB packed integer color value.
     */
    public void setAreaColor(int color) {
        // Every setter stores the value and then calls notifyChanged inside the lock, so listeners
        // always observe the new value.
        synchronized (ChartLock.lock) {
            this.areaColorStore.set(color);
            notifyChanged();
        }
    }

    /**
     * Returns the style's area color below baseline.
     * @return The area color below baseline.
     */
    @Override
    public int getAreaColorBelowBaseline() {
        return this.areaColorBelowBaselineStore.value.intValue();
    }

    /**
     * Sets the style's color that displays below the series baseline. Default color is black.
     * @param color An ARGB packed integer color value.
     */
    public void setAreaColorBelowBaseline(int color) {
        synchronized (ChartLock.lock) {
            this.areaColorBelowBaselineStore.set(color);
            notifyChanged();
        }
    }

    /**
     * Returns the style's area color gradient.
     * @return The area color gradient.
     */
    @Override
    public int getAreaColorGradient() {
        return this.areaColorGradientStore.value.intValue();
    }

    /**
     * Sets the style's color gradient, used when the fill style is <code>FillStyle.GRADIENT</code>.
     * Default color is black.
     * @param color An ARGB packed integer color value.
     */
    public void setAreaColorGradient(int color) {
        synchronized (ChartLock.lock) {
            this.areaColorGradientStore.set(color);
            notifyChanged();
        }
    }

    /**
     * Returns the style's area color gradient below the baseline.
     * @return The area color gradient below the baseline.
     */
    @Override
    public int getAreaColorGradientBelowBaseline() {
        return this.areaColorGradientBelowBaselineStore.value.intValue();
    }

    /**
     * Sets the style's color gradient that displays below the series baseline, used when the fill style
     * is <code>FillStyle.GRADIENT</code>.
     * Default color is black.
     * @param color An ARGB packed integer color value.
     */
    public void setAreaColorGradientBelowBaseline(int color) {
        synchronized (ChartLock.lock) {
            this.areaColorGradientBelowBaselineStore.set(color);
            notifyChanged();
        }
    }

    /**
     * Returns the style's line color.
     * @return The line color
     */
    @Override
    public int getLineColor() {
        return this.lineColorStore.value.intValue();
    }

    /**
     * Sets the style's line color. Default color is black.
     * @param color An ARGB packed integer color value.
     */
    public void setLineColor(int color) {
        synchronized (ChartLock.lock) {
            this.lineColorStore.set(color);
            notifyChanged();
        }
    }

    /**
     * Returns the style's line color below baseline.
     * @return The line color below baseline.
     */
    @Override
    public int getLineColorBelowBaseline() {
        return this.lineColorBelowBaselineStore.value.intValue();
    }

    /**
     * Sets the style's line color for the part of the series that lies below the baseline. Default color is black.
     * @param color An ARGB packed integer color value.
     */
    public void setLineColorBelowBaseline(int color) {
        synchronized (ChartLock.lock) {
            this.lineColorBelowBaselineStore.set(color);
            notifyChanged();
        }
    }

    /**
     * Returns the style's line width.
     * @return The line width
     */
    @Override
    public float getLineWidth() {
        return this.lineWidthStore.value.floatValue();
    }

    /**
     * Sets the style's line width. Default line width is 1.
     * @param lineWidth The line width
     */
    public void setLineWidth(float lineWidth) {
        synchronized (ChartLock.lock) {
            this.lineWidthStore.set(lineWidth);
            notifyChanged();
        }
    }

    /**
     * Query if the line is shown for the series. The default is <code>false</code>.
     * @return Is the line shown
     */
    public boolean isLineShown() {
        return this.lineShownStore.value.booleanValue();
    }

    /**
     * Sets whether the line is shown, this is <code>false</code> by default.
     * @param lineShown The line is shown
     */
    public void setLineShown(boolean lineShown) {
        synchronized (ChartLock.lock) {
            this.lineShownStore.set(lineShown);
            notifyChanged();
        }
    }

    /**
     * Get the series color fill style.
     * Example use is Gradient filling of a series.
     *
     * @return <code>this.fillStyle</code>
     */
    public FillStyle getFillStyle() {
        return this.fillStyleStore.value;
    }

    /**
     * Set the series color fill style.  Changes behavior of
     * Series fill color, used for instance to implement gradient fills.
     *
     * @param style to apply see {@link FillStyle}
     */
    public void setFillStyle(final FillStyle style) {
        synchronized (ChartLock.lock) {
            this.fillStyleStore.set(style);
            notifyChanged();
        }
    }

    /**
     * Used by copyFrom to read the source's point sizes.
     */
    float[] getPointSizes() {
        return this.pointStyle.getFloatValues();
    }

    /**
     * Used by copyFrom to read the source's point offsets.
     */
    int[] getPointOffsets() {
        return this.pointStyle.getIntValues();
    }

    int getOrientationValue() {
        return this.orientationStore.value.intValue();
    }
}
