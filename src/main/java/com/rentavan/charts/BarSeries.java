/*
 * Configures a chart series that draws bars through BarSeriesDrawer and BarPointRenderer, reports
 * both data directions as vertical and uses a vertical crosshair. The package-level constructor
 * assigns the drawer, the renderer, the plain and selected styles, and horizontal grow animations;
 * the public constructor supplies default BarSeriesOptions. Style creation goes to the
 * StyleFactory's bar style. The X axis range is padded, while the Y axis range is extended by the
 * axis padding. The X baseline follows the animation origin when one is set.
 */
package com.rentavan.charts;

/**
 * A bar series that is rendered horizontally.
 * @see Series
 */
public final class BarSeries extends BarColumnSeries {


    /**
     * Creates a BarSeries with default style options
     */
    public BarSeries() {
        this(new BarSeriesOptions());
    }

    BarSeries(SeriesOptions seriesOptions) {
        // VERTICAL orientation makes the inherited setBaseline recalculate the X axis. barStyled
        // is set here because the CartesianSeries constructor resets it to false.
        super(Orientation.VERTICAL, seriesOptions);
        this.barStyled = true;
        this.seriesDrawer = new BarSeriesDrawer(this);
        this.pointRenderer = new BarPointRenderer(this);
        setStyle(seriesOptions.newStyle());
        setSelectedStyle(seriesOptions.newStyle());
        this.entryAnimation = SeriesAnimation.createGrowHorizontalAnimation();
        this.exitAnimation = SeriesAnimation.createGrowHorizontalAnimation();
    }


    @Override
    final SeriesStyle createStyle(StyleFactory styleFactory, int factoryIndex, boolean factorySelected) {
        return createBarStyle(styleFactory, factoryIndex, factorySelected);
    }


    final BarSeriesStyle createBarStyle(StyleFactory styleFactory, int factoryIndex, boolean factorySelected) {
        return styleFactory.getBarSeriesStyle(factoryIndex, factorySelected);
    }


    @Override
    final NumberRange getAxisRange(Axis axis) {
        // The X axis gets padRange applied to the primary range; any other axis gets the secondary
        // range extended by that axis's own range padding.
        if (axis.isXAxis()) {
            return padRange(getPrimaryRange());
        }
        return extendRange(axis.getRangePadding(), getSecondaryRange());
    }


    @Override
    final android.graphics.drawable.Drawable createIcon(float emWidth) {
        android.graphics.drawable.Drawable icon = null;
        // Only the plain style's hidden flag is checked, never the selected style. A hidden series
        // yields a null icon rather than an empty one.
        if (!((BarSeriesStyle) this.style).isHidden()) {
            icon = createDefaultIcon(emWidth);
        }
        return icon;
    }


    @Override
    final void renderSeries(Series.Direction direction, Transform transform, boolean animate, SeriesRenderer.DataPointOptions styleOptions) {
        SeriesRenderer.renderBars(this, direction, transform, animate, getDataPoints(styleOptions));
    }


    @Override
    final SeriesDirection getPrimaryDirection() {
        return SeriesDirection.VERTICAL;
    }


    @Override
    final SeriesDirection getSecondaryDirection() {
        return SeriesDirection.VERTICAL;
    }


    @Override
    final CrosshairSettings createCrosshairSettings() {
        // This runs from the CartesianSeries constructor, before this class's constructor body, so
        // it must not rely on fields set there.
        return new CrosshairSettings.VerticalCrosshair();
    }


    @Override
    final double getBaselineX() {
        // With an animation origin, the baseline is interpolated across the X axis's current
        // range: minimum 0, maximum 100 and fraction 0.25 give 0 × 0.75 + 100 × 0.25 = 25. Without
        // one, the series group supplies the default baseline.
        if (this.animationOrigin.xFraction != null) {
            return (getXAxis().currentRange.minimum * (1.0d - ((double) this.animationOrigin.xFraction.floatValue()))) + (getXAxis().currentRange.maximum * ((double) this.animationOrigin.xFraction.floatValue()));
        }
        return this.seriesGroup.defaultBaseline(this);
    }

    @Override
    public final SeriesStyleProvider createDefaultSeriesStyleProvider() {
        return super.createDefaultSeriesStyleProvider();
    }

    @Override
    public final SeriesStyleProvider<BarSeriesStyle> getSeriesStyleProvider() {
        return super.getSeriesStyleProvider();
    }

    @Override
    public final void setSeriesStyleProvider(SeriesStyleProvider seriesStyleProvider) {
        super.setSeriesStyleProvider(seriesStyleProvider);
    }
}
