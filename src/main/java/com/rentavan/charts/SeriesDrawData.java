/*
 * Read-only bundle of the indices, counts, arrays and flags a painter needs to draw a series'
 * fill, line and data points. builder() hands out a SeriesDrawDataValues.Builder, whose setters
 * return a Builder for chaining until build(). In LineSeriesPainter, isFilled, hasLine,
 * hasDataPoints and hasAreaPoints each decide whether their draw call runs at all.
 */
package com.rentavan.charts;

/**
 * Values needed to draw the fill, the line and the data points of a series.
 */
abstract class SeriesDrawData {

    static Builder builder() {
        return new SeriesDrawDataValues.Builder();
    }

    /**
     * LineSeriesPainter passes start and end indices, width and baseline to the line-strip call.
     */
    abstract int getStartIndex();

    abstract int getEndIndex();

    /**
     * First index, last index, count, stride, line count, draw order, points and mode feed the
     * fill calls instead.
     */
    abstract int getFirstIndex();

    abstract int getLastIndex();

    abstract int getCount();

    abstract int getStride();

    abstract float getWidth();

    abstract int getLineCount();

    abstract float[] getPoints();

    /**
     * The length of this array is passed alongside it as the baseline element count.
     */
    abstract float[] getBaseline();

    /** Whether the line should be drawn at all */
    abstract boolean hasLine();

    /**
     * Drawn together with getAreaPoints in the first data-point pass.
     */
    abstract int[] getIndices();

    /**
     * Drawn together with getAreaBaseline in the second data-point pass.
     */
    abstract int[] getAreaIndices();

    abstract float[] getAreaPoints();

    abstract float[] getAreaBaseline();

    abstract boolean hasDataPoints();

    abstract boolean hasAreaPoints();

    abstract int getMode();

    /** Whether the fill should be drawn at all */
    abstract boolean isFilled();

    abstract int[] getDrawOrder();

    /**
     * Builds a {@link SeriesDrawData}.
     */
    static abstract class Builder {
        abstract SeriesDrawData build();

        abstract Builder setStartIndex(int startIndex);

        abstract Builder setWidth(float width);

        abstract Builder setEndIndex(int endIndex);

        abstract Builder setPoints(float[] points);

        abstract Builder setFirstIndex(int firstIndex);

        abstract Builder setBaseline(float[] baseline);

        abstract Builder setLastIndex(int lastIndex);

        abstract Builder setHasLine(boolean hasLine);

        abstract Builder setAreaPoints(float[] areaPoints);

        abstract Builder setCount(int count);

        abstract Builder setHasDataPoints(boolean hasDataPoints);

        abstract Builder setAreaBaseline(float[] areaBaseline);

        abstract Builder setStride(int stride);

        abstract Builder setHasAreaPoints(boolean hasAreaPoints);

        abstract Builder setLineCount(int lineCount);

        abstract Builder setFilled(boolean filled);

        abstract Builder setMode(int mode);

        abstract Builder setIndices(int[] indices);

        abstract Builder setAreaIndices(int[] areaIndices);

        abstract Builder setDrawOrder(int[] drawOrder);
    }
}
