/*
 * Configures a chart series that draws candlesticks through CandlestickSeriesDrawer and
 * CandlestickPointRenderer, reports both data directions as horizontal and uses a horizontal
 * crosshair. The package-level constructor assigns the drawer, the renderer, the plain and
 * selected styles, and vertical grow animations; the public one supplies default
 * CandlestickSeriesOptions. The X axis range is extended by the axis padding, and the Y axis range
 * is scaled by this class's padRange. The Y baseline follows the animation origin when one is set,
 * and setBaseline only logs a warning, so the baseline cannot be changed through it.
 */
package com.rentavan.charts;

import android.graphics.drawable.Drawable;

/**
 * A series that plots financial data as candlesticks, drawn with the style's rising and outline colors.
 */
public class CandlestickSeries extends BarColumnSeries {

    @Override
    SeriesStyle createStyle(StyleFactory styleFactory, int factoryIndex, boolean factorySelected) {
        return createCandlestickStyle(styleFactory, factoryIndex, factorySelected);
    }

    @Override
    public SeriesStyleProvider createDefaultSeriesStyleProvider() {
        return super.createDefaultSeriesStyleProvider();
    }

    /**
     * Creates a CandlestickSeries with default style options
     */
    public CandlestickSeries() {
        this(new CandlestickSeriesOptions());
    }

    CandlestickSeries(SeriesOptions seriesOptions) {
        // HORIZONTAL orientation points the inherited baseline logic at the Y axis.
        super(Orientation.HORIZONTAL, seriesOptions);
        this.seriesDrawer = new CandlestickSeriesDrawer(this);
        this.pointRenderer = new CandlestickPointRenderer(this);
        setStyle(seriesOptions.newStyle());
        setSelectedStyle(seriesOptions.newStyle());
        this.entryAnimation = SeriesAnimation.createGrowVerticalAnimation();
        this.exitAnimation = SeriesAnimation.createGrowVerticalAnimation();
    }

    CandlestickSeriesStyle createCandlestickStyle(StyleFactory styleFactory, int factoryIndex, boolean factorySelected) {
        return styleFactory.getCandlestickSeriesStyle(factoryIndex, factorySelected);
    }


    /**
     * @return the Icon to be displayed as a graphical representation of the series in the legend
     */
    @Override
    Drawable createIcon(float emWidth) {
        Drawable icon;
        // The selected style is used only when one exists and the series is selected; otherwise
        // the plain style drives the legend icon.
        CandlestickSeriesStyle seriesStyle = (this.selectedStyle == null || !isSelected()) ? (CandlestickSeriesStyle) this.style : (CandlestickSeriesStyle) this.selectedStyle;
        // A hidden style yields an EmptyLegendIcon instead of null, so this method never returns
        // null.
        if (seriesStyle.isHidden()) {
            icon = new EmptyLegendIcon();
        } else {
            icon = new CandlestickLegendIcon(seriesStyle.getRisingColor(), seriesStyle.getOutlineColor(), emWidth);
        }
        return icon;
    }


    @Override
    NumberRange getAxisRange(Axis axis) {
        // X uses the primary range extended by the axis padding; Y uses the secondary range passed
        // through the padRange override below.
        return axis.isXAxis() ? extendRange(axis.getRangePadding(), getPrimaryRange()) : padRange(getSecondaryRange());
    }

    @Override
    NumberRange padRange(NumberRange range) {
        // Both ends are multiplied by 1.01 rather than offset: 50 to 200 becomes 50.5 to 202, and
        // -10 to 40 becomes -10.1 to 40.4. An undefined range is returned unchanged.
        return !Range.isUndefined(range) ? new NumberRange(Double.valueOf(range.minimum * 1.01d), Double.valueOf(range.maximum * 1.01d)) : range;
    }


    @Override
    SeriesDirection getPrimaryDirection() {
        return SeriesDirection.HORIZONTAL;
    }


    @Override
    SeriesDirection getSecondaryDirection() {
        return SeriesDirection.HORIZONTAL;
    }


    /**
     * @param baseline This does nothing.
     */
    @Override
    public void setBaseline(Object baseline) {
        // The inherited setter is not called, so the baseline field, the drawer and the axis range
        // all stay as they were. The message comes from the string resource when chartView is set,
        // otherwise from the literal.
        ChartLog.warning(this.chartView != null ? this.chartView.getContext().getString(R.string.CandlestickSeriesBaselineNotApplicable) : "Baseline not applicable for CandlestickSeries.");
    }

    @Override
    CrosshairSettings createCrosshairSettings() {
        // This runs from the CartesianSeries constructor, before this class's constructor body.
        return new CrosshairSettings.HorizontalCrosshair();
    }

    @Override
    double getBaselineY() {
        // The baseline is interpolated across the Y axis's current range by the origin's Y
        // fraction; for example, minimum 10, maximum 50 and fraction 0.5 give 30. Otherwise the
        // series group's default baseline is used.
        if (this.animationOrigin.yFraction != null) {
            return (getYAxis().currentRange.minimum * (1.0d - ((double) this.animationOrigin.yFraction.floatValue()))) + (getYAxis().currentRange.maximum * ((double) this.animationOrigin.yFraction.floatValue()));
        }
        return this.seriesGroup.defaultBaseline(this);
    }

    @Override
    public SeriesStyleProvider<CandlestickSeriesStyle> getSeriesStyleProvider() {
        return super.getSeriesStyleProvider();
    }

    @Override
    public void setSeriesStyleProvider(SeriesStyleProvider seriesStyleProvider) {
        super.setSeriesStyleProvider(seriesStyleProvider);
    }
}
