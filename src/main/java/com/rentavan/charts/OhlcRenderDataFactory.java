/*
 * Builds OhlcRenderData for an OHLC series at a given canvas scale. It first derives one trunk
 * width and one arm width from the series' default style through the series' width selectors. It
 * then walks the internal points, taking each point's style by its data index and a rising or
 * falling colour policy to fill the colour arrays, while every point gets the same two widths. All
 * four arrays are sized to the internal point count and handed to the builder.
 */
package com.rentavan.charts;

import java.util.List;

class OhlcRenderDataFactory {
    private final StyleSource<OHLCSeriesStyle> styleProvider;

    OhlcRenderDataFactory(StyleSource<OHLCSeriesStyle> styleProvider) {
        this.styleProvider = styleProvider;
    }

    OhlcRenderData build(OHLCSeries series, float canvasScale) {
        OhlcRenderData.Builder builder = OhlcRenderData.builder();
        // Zero internal points gives four empty arrays.
        int numPoints = series.internalData.points.length;
        ScaleSizes scaleSizes = computeScales(series, canvasScale);
        fillBuffers(builder, series, numPoints, scaleSizes);
        return builder.build();
    }

    private ScaleSizes computeScales(OHLCSeries series, float canvasScale) {
        // Widths come from the default style only, so per-point styles never change them.
        final OHLCSeriesStyle defaultStyle = styleProvider.getStyle(series);
        TrunkWidthPolicy trunkScale = series.trunkWidthSelector.select(defaultStyle.getTrunkWidth());
        ArmWidthPolicy armScale = series.armWidthSelector.select(defaultStyle.getArmWidth());
        return new ScaleSizes(trunkScale.scaleWidth(defaultStyle, canvasScale),
                              armScale.scaleWidth(defaultStyle, canvasScale));
    }

    private void fillBuffers(OhlcRenderData.Builder builder, OHLCSeries series, int numPoints, ScaleSizes scaleSizes) {
        List<? extends Data<?, ?>> data = series.getDataAdapter().getDataPointsForDisplay();
        InternalDataPoint[] points = series.internalData.points;

        SeriesStyleProvider<OHLCSeriesStyle> styleProvider = series.getSeriesStyleProvider();
        int[] colors = new int[numPoints];
        int[] outlineColors = new int[numPoints];
        float[] trunkWidths = new float[numPoints];
        float[] armWidths = new float[numPoints];

        for (int i = 0; i < numPoints; ++i) {
            InternalDataPoint point = points[i];
            // The point's own index, not the loop counter, picks the data item and style, so it
            // must be a valid position in the display data list.
            int index = point.index;
            OHLCSeriesStyle style = styleProvider.provide(data.get(index), index, series);

            // Rising or falling chooses the colour policy, which then reads both colours from this
            // point's style.
            OhlcColorPolicy style2 = series.colorSelector.select(point.isRising());

            colors[i] = style2.getColor(style);
            outlineColors[i] = style2.getOutlineColor(style);
            trunkWidths[i] = scaleSizes.trunkSize;
            armWidths[i] = scaleSizes.armSize;
        }

        builder.colors(colors)
                .outlineColors(outlineColors)
                .trunkWidths(trunkWidths)
                .armWidths(armWidths);
    }

    /**
     * Pairs the two scaled widths that every point shares.
     */
    private static class ScaleSizes {
        final float trunkSize;
        final float armSize;

        public ScaleSizes(float trunkSize, float armSize) {
            this.trunkSize = trunkSize;
            this.armSize = armSize;
        }
    }
}
