package com.rentavan.charts;

/**
 * Draws a {@link LineSeries} from the buffers filled by {@link LineStackRenderer}.
 */
class LineSeriesPainter extends SeriesPainter<LineSeriesStyle, LineSeries> {
    /** Points for drawing the data points. */
    private float[] linePoints;
    /** Points for drawing the fill and the line. */
    private float[] fillPoints;
    /** Baseline for a fill with a variable baseline. */
    private float[] baselinePoints;
    /** Indices */
    private int[] indices;
    /** Fill point count */
    private int pointCount;

    /**
     * One scratch array is shared by every drawer call of this painter.
     */
    private final int[] scratchIndices = new int[4];
    private final DrawDataCache cache;

    private final LineStackRenderer.LineBuffer firstBuffer;
    private final LineStackRenderer.LineBuffer secondBuffer;

    LineSeriesPainter(LineSeries series, LineStackRenderer.LineBuffer firstBuffer, LineStackRenderer.LineBuffer secondBuffer) {
        super(series);
        cache = new DrawDataCache(new ValueHolder<>());

        this.firstBuffer = firstBuffer;
        this.secondBuffer = secondBuffer;
    }

    @Override
    void draw(SChartGLDrawer sChartGLDrawer, float[] gradient, float currentDelta) {
        if (series.canDraw()) {
            // References are taken again on every draw, so arrays reallocated by the renderer are
            // picked up.
            copyBuffers(firstBuffer, secondBuffer);
            SeriesDrawData drawData = cache.getDrawData(series, currentDelta, baselineValue);
            // Must run before drawDataPoints, which reads pointData.points after they have been
            // replaced with displayPoints.
            pushPoints();
            drawFill(sChartGLDrawer, pointCount, drawData);
            drawLine(sChartGLDrawer, pointCount, drawData);
            drawDataPoints(sChartGLDrawer, drawData);
        }
    }

    /**
     * Takes references to the buffers' arrays; no data is copied.
     */
    private void copyBuffers(LineStackRenderer.LineBuffer firstBuffer, LineStackRenderer.LineBuffer secondBuffer) {
        // The baseline comes from the first buffer's offset, the fill from the second buffer, and
        // the line points and indices from the first.
        baselineValue = firstBuffer.baselineOffset;
        pointCount = secondBuffer.count;
        fillPoints = secondBuffer.points;
        baselinePoints = secondBuffer.baseline;
        linePoints = firstBuffer.points;
        indices = firstBuffer.indices;
    }

    private void pushPoints() {
        if(series.usesDisplayPoints()) {
            series.pointData.setPoints(series.displayPoints);
        }
    }

    /**
     * Perform drawing of the area fill.
     *
     * @param drawer Series drawer into which to push the primitives for rendering
     * @param length Number of fill points
     * @param data Description of the data we will use to draw the fill
     */
    private void drawFill(SChartGLDrawer drawer, int length, SeriesDrawData data) {
        if (data.isFilled()) {
            // A stacked series fills down to the varying top of the series beneath, and a series
            // without a parent fills to the constant baselineValue.
            if (series.hasStackParent()) {
                drawer.drawFillWithVariableBaseline(
                        series.getDrawHandle(),
                        fillPoints,
                        series,
                        baselinePoints,
                        scratchIndices, length,
                        data.getFirstIndex(),
                        data.getLastIndex(),
                        data.getCount(),
                        data.getStride(),
                        data.getLineCount(),
                        data.getDrawOrder(),
                        data.getPoints(),
                        ((LineSeries)series).orientation.drawerValue(),
                        data.getMode(), drawContext);
            } else {
                drawer.drawFillWithConstantBaseline(
                        series.getDrawHandle(),
                        fillPoints,
                        series,
                        scratchIndices,
                        length,
                        data.getFirstIndex(),
                        data.getLastIndex(),
                        data.getCount(),
                        data.getStride(),
                        baselineValue,
                        data.getLineCount(),
                        data.getDrawOrder(),
                        data.getPoints(),
                        ((LineSeries)series).orientation.drawerValue(),
                        data.getMode(),
                        drawContext);
            }
        }
    }

    /**
     * Perform drawing of the line.
     *
     * @param drawer Series drawer into which to push the primitives for rendering
     * @param length Number of line points
     * @param data Description of the data we will use to draw the line
     */
    private void drawLine(SChartGLDrawer drawer, int length, SeriesDrawData data) {
        if (data.hasLine()) {
            drawer.drawLineStrip(series.getDrawHandle(),
                    fillPoints,
                    series,
                    scratchIndices,
                    length,
                    data.getStartIndex(),
                    data.getEndIndex(),
                    data.getWidth(),
                    baselineValue,
                    data.getBaseline(),
                    data.getBaseline().length,
                    ((LineSeries)series).orientation.drawerValue(),
                    drawContext);

        }
    }

    /**
     * Perform drawing of the data points
     *
     * @param drawer Series drawer into which to push the primitives for rendering
     * @param data Description of the data we will use to draw the data points
     */
    private void drawDataPoints(SChartGLDrawer drawer, SeriesDrawData data) {
        // linePoints is the first buffer's own array, so it is overwritten here and must hold two
        // floats per point.
        final int dataPointCount = ((LineSeries)series).pointData.points.length;
        // Length is in floats: 4 points give 8.
        int length = dataPointCount << 1;

        for (int i = 0; i < dataPointCount; ++i) {
            final InternalDataPoint dataPoint = ((LineSeries)series).pointData.points[i];
            linePoints[i * 2] = (float) dataPoint.displayX;
            linePoints[i*2+1] = (float) dataPoint.displayY;
        }

        if (data.hasDataPoints()) {
            drawer.drawDataPoints(series.getDrawHandle(), linePoints, series, data.getIndices(), data.getAreaPoints(), indices, length, drawContext, scratchIndices);
        }
        if (data.hasAreaPoints()) {
            drawer.drawDataPoints(series.getDrawHandle(), linePoints, series, data.getAreaIndices(), data.getAreaBaseline(), indices, length, drawContext, scratchIndices);
        }
    }
}
