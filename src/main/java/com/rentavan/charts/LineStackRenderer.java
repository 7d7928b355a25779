package com.rentavan.charts;

import java.util.List;

/**
 * Renders a stack of {@link LineSeries}. Two buffers are kept, one filled from
 * {@link PointSelector#FIRST} and one from {@link PointSelector#SECOND}.
 */
class LineStackRenderer extends PointRenderer {
    private final LineBuffer firstBuffer;
    private final LineBuffer secondBuffer;

    LineStackRenderer(LineSeries series, LineBuffer firstBuffer, LineBuffer secondBuffer) {
        super(true, series);
        this.firstBuffer = firstBuffer;
        this.secondBuffer = secondBuffer;
    }

    @Override
    public void updateSeries(List<CartesianSeries<?>> attachedSeries) {
        // The list must not be empty. Index 0 is the root series, and its renderer and stack
        // buffers receive the combined result; its pointRenderer must be a LineStackRenderer.
        LineSeries rootSeries = (LineSeries) attachedSeries.get(0);
        LineStackRenderer firstRenderer = (LineStackRenderer) rootSeries.pointRenderer;
        // The baseline has to be stored before offsetPoints reads it below. The same six steps
        // then run again for SECOND into the second stack buffer.
        firstRenderer.setBaselineOffset(rootSeries, rootSeries.firstStackBuffer);
        renderAll(attachedSeries, PointSelector.FIRST, BufferAccessor.FIRST_ACCESSOR);
        renderSegments(attachedSeries, PointSelector.FIRST, BufferAccessor.FIRST_ACCESSOR);
        // Only the root series is moved by its baseline here. Stacked series get their displayY
        // from emitSegment during renderSegments.
        firstRenderer.offsetPoints(true, rootSeries.firstStackBuffer.baselineOffset, PointSelector.FIRST);
        firstRenderer.prepareBuffer(rootSeries.firstStackBuffer, PointSelector.FIRST);
        firstRenderer.copyPoints(rootSeries.firstStackBuffer, PointSelector.FIRST);

        firstRenderer.setBaselineOffset(rootSeries, rootSeries.secondStackBuffer);
        renderAll(attachedSeries, PointSelector.SECOND, BufferAccessor.SECOND_ACCESSOR);
        renderSegments(attachedSeries, PointSelector.SECOND, BufferAccessor.SECOND_ACCESSOR);
        firstRenderer.offsetPoints(true, rootSeries.secondStackBuffer.baselineOffset, PointSelector.SECOND);
        firstRenderer.prepareBuffer(rootSeries.secondStackBuffer, PointSelector.SECOND);
        firstRenderer.copyPoints(rootSeries.secondStackBuffer, PointSelector.SECOND);
    }

    /** {@inheritDoc} */
    @Override
    public void renderBuffers() {
        // The first buffer feeds the painter's line points, indices and baselineValue, and the
        // second feeds its fill points and baseline.
        renderBuffer(firstBuffer, PointSelector.FIRST);
        renderBuffer(secondBuffer, PointSelector.SECOND);
    }

    /**
     * Fills a buffer with the points of this series alone, without any stacking offset.
     *
     * @param buffer
     *            The buffer to fill.
     * @param order
     *            Selects which points of the series are used.
     */
    private void renderBuffer(LineBuffer buffer, PointSelector order) {
        // Passing false leaves the points unshifted, but baselineOffset is still stored because
        // the painter reads it as its baselineValue.
        setBaselineOffset(series, buffer);
        offsetPoints(false, buffer.baselineOffset, order);
        prepareBuffer(buffer, order);
        copyPoints(buffer, order);
    }

    /**
     * Stores the baseline of a series in a buffer.
     *
     * @param series
     *            The series whose baseline is read.
     * @param buffer
     *            The buffer receiving the baseline.
     */
    private void setBaselineOffset(CartesianSeries<?> series, LineBuffer buffer) {
        buffer.baselineOffset = (float) series.baselineProvider.getBaseline(series);
    }

    /**
     * Sets the display coordinates of the series' points to their data values plus
     * {@code baselineOffset}, along the series' orientation.
     *
     * @param shouldOffset
     *            <code>true</code> if the points should be offset; <code>false</code> if the display
     *            coordinates should equal the data values.
     * @param baselineOffset
     *            The offset to add to each point in the series.
     * @param order
     *            Selects which points of the series are used.
     */
    private void offsetPoints(boolean shouldOffset, float baselineOffset, PointSelector order) {
        float offset = shouldOffset ? baselineOffset : 0;

        for (InternalDataPoint point : order.getPoints(series)) {
            // Vertical series are stacked along x, all others along y.
            if (series.orientation == Series.Orientation.VERTICAL) {
                point.displayX = point.x + offset;
            } else {
                point.displayY = point.y + offset;
            }
        }
    }

    /**
     * Prepares a buffer for receipt of the final data, ensuring that it is of the correct size.
     *
     * @param buffer
     *            The buffer to prepare for receipt of the data.
     * @param locationId
     *            Selects which points of the series are used.
     */
    private void prepareBuffer(LineBuffer buffer, PointSelector locationId) {
        // The point data is refreshed before the points are counted, and copyPoints then reads the
        // same selection.
        series.pointData.update();

        final int count = locationId.getPoints(series).length;
        // Two floats (x, y) per point; for example 5 points need 10 floats and 5 indices. The
        // arrays are reallocated whenever their length differs, not only when they are too small.
        buffer.ensurePointCapacity(count*2);
        buffer.ensureIndexCapacity(count);
    }

    private void copyPoints(LineBuffer buffer, PointSelector locationId) {
        InternalDataPoint[] points = locationId.getPoints(series);
        int i = 0;
        for (InternalDataPoint point : points) {
            buffer.points[i] = (float) point.displayX;
            buffer.points[i + 1] = (float) point.displayY;
            i += 2;
        }
        // The count is in floats, not points: 5 points give 10.
        buffer.count = i;
    }

    /**
     * Resizes and resets the buffer of every series in the stack that has a series beneath it.
     *
     * @param attachedSeries
     *            The series of the stack.
     * @param order
     *            Selects which points of the series are used.
     * @param accessor
     *            Selects which buffer of each series is reset.
     */
    private static void renderAll(List<CartesianSeries<?>> attachedSeries, PointSelector order, BufferAccessor accessor) {
        // Counted once for the whole stack, so every stacked buffer gets the same size, one x,y
        // pair per segment.
        final int segmentCount = countSegments(attachedSeries, false, order);
        // Runs from the last attached series down through stack parents. A series without a stack
        // parent is not reset here.
        for (LineSeries series = (LineSeries) attachedSeries.get(attachedSeries.size() - 1); series.hasStackParent(); series = (LineSeries) series.getStackParent()) {
            series.pointData.update();
            ((LineStackRenderer)series.pointRenderer).resetBuffer(series, segmentCount, accessor);
        }
    }

    private static int countSegments(List<CartesianSeries<?>> attachedSeries, boolean checkBounds,
                                     PointSelector order) {
        SegmentWalker walker = new SegmentWalker(attachedSeries, checkBounds, order);
        int count = 0;
        while (walker.hasNext()) {
            walker.next();
            ++count;
        }
        return count;
    }

    private void resetBuffer(LineSeries series, int count, BufferAccessor accessor) {
        LineBuffer buffer = accessor.getBuffer(series);
        buffer.ensurePointCapacity(count*2);
        buffer.ensureBaselineCapacity(count*2);
        buffer.ensureIndexCapacity(count);

        // emitSegment appends from writeIndex and to displayPoints, so both must start empty on
        // each pass.
        buffer.count = 0;
        buffer.writeIndex = 0;

        series.displayPoints.clear();
    }

    /**
     * Walks the segments of the stack and, for every series with a series beneath it, writes the
     * stacked point and its baseline at each segment's x value into the series' buffer.
     *
     * @param attachedSeries
     *            The series of the stack.
     * @param order
     *            Selects which points of the series are used.
     * @param accessor
     *            Selects which buffer of each series is written.
     */
    private static void renderSegments(List<CartesianSeries<?>> attachedSeries, PointSelector order,
                                       BufferAccessor accessor) {
        SegmentWalker walker = new SegmentWalker(attachedSeries, false, order);
        while (walker.hasNext()) {
            final SegmentWalker.Cursor cursor = walker.next();
            LineSeries next;
            // The stack is walked top-down for every segment. A series whose points do not span
            // the cursor gets nothing for that segment, so count can stay below capacity.
            LineSeries currentSeries = (LineSeries) attachedSeries.get(attachedSeries.size() - 1);
            while (currentSeries.hasStackParent()) {
                next = (LineSeries) currentSeries.getStackParent();
                SegmentWalker.SeriesIterator currIterator = cursor.iteratorFor(currentSeries);

                if (containsX(currIterator, cursor.xValue, order)) {
                    InternalDataPoint point = order.getPoints(currentSeries)[currIterator.index];

                    final LineBuffer buffer = accessor.getBuffer(currentSeries);

                    LineSeriesPainter painter = (LineSeriesPainter) currentSeries.painter;
                    // emitSegment reads this value as the baseline when no series lies beneath.
                    painter.baselineValue = (float) currentSeries.baselineProvider.getBaseline(currentSeries);

                    ((LineStackRenderer)currentSeries.pointRenderer).emitSegment(painter, point, cursor, next, buffer, order);
                }
                currentSeries = next;
            }
        }
    }

    private void emitSegment(LineSeriesPainter painter, InternalDataPoint point, SegmentWalker.Cursor cursor, LineSeries next, LineBuffer buffer, PointSelector order) {
        final float scaledX = (float) cursor.xValue;
        final float scaledValue;
        final float scaledBaseline;
        // On an exact hit the data point itself takes the stacked value. Its baseline is that
        // value minus its own y: with 3 beneath and y = 2, displayY is 5 and the baseline is 3.
        if (point.x == cursor.xValue) {
            point.displayY = cumulativeValue(this.series, cursor, order);
            scaledValue = (float) point.displayY;
            scaledBaseline = (float) (point.displayY-point.y);
        } else {
            scaledValue = (float) cumulativeValue(this.series, cursor, order);
            scaledBaseline = next != null ? (float) cumulativeValue(this.series.getStackParent(), cursor, order) : painter.baselineValue;
        }

        // Appends one (x, value) pair; resetBuffer sized the arrays for one pair per segment.
        buffer.points[buffer.writeIndex] = scaledX;
        buffer.points[buffer.writeIndex+1] = scaledValue;
        if (this.series.orientation == Series.Orientation.VERTICAL) {
            buffer.baseline[buffer.writeIndex] = scaledX;
            buffer.baseline[buffer.writeIndex+1] = scaledBaseline;
        } else {
            buffer.baseline[buffer.writeIndex] = scaledX;
            buffer.baseline[buffer.writeIndex+1] = scaledBaseline;
        }
        buffer.writeIndex += 2;
        buffer.count = buffer.writeIndex;

        LineSeries series = (LineSeries) this.series;
        if (series.usesDisplayPoints()) {
            // An exact hit copies the data point with its new displayY; otherwise a point is made
            // at the interpolated position.
            InternalDataPoint seriesDisplayPoint = point.x == cursor.xValue ? new InternalDataPoint(point) : new InternalDataPoint(scaledX, scaledValue);
            series.displayPoints.add(seriesDisplayPoint);
        }
    }

    /**
     * Linearly interpolates between two points the value at {@code xValue}, along the given
     * orientation.
     *
     * @param from
     *            The point before {@code xValue}.
     * @param to
     *            The point after {@code xValue}.
     * @return The interpolated value.
     */
    private static double interpolate(InternalDataPoint from, InternalDataPoint to, double xValue, Series.Orientation orientation) {
        // Horizontal interpolates y across x, vertical interpolates x across y. For example, from
        // (0,2) to (4,6) at x = 1: 2 + 4*1/4 = 3.
        return orientation == Series.Orientation.HORIZONTAL
                ? from.y + (to.y - from.y) * (xValue - from.x) / (to.x - from.x)
                : from.x + (to.x - from.x) * (xValue - from.y) / (to.y - from.y);
    }

    /**
     * Computes the stacked value of a series at the cursor: the baseline of the bottom series of
     * the stack plus the value at the cursor of this series and of every series beneath it. Values
     * between data points are interpolated linearly.
     */
    private static double cumulativeValue(CartesianSeries<?> series, SegmentWalker.Cursor cursor, PointSelector order) {
        CartesianSeries<?> parent = series.getStackParent();
        // Recurses down the stack parents, so the bottom series adds its baseline. With a baseline
        // of 1, 2 beneath and 3 here, the result is 6.
        double baseline = parent == null ? series.baselineProvider.getBaseline(series) : cumulativeValue(parent, cursor, order);

        SegmentWalker.SeriesIterator iterator = cursor.iteratorFor(series);

        // A series whose points do not span the cursor adds nothing, but the value still includes
        // the series beneath it.
        if (containsX(iterator, cursor.xValue, order)) {
            InternalDataPoint[] dataPoints = order.getPoints(series);
            InternalDataPoint point = dataPoints[iterator.index];
            double primary = series.orientation == Series.Orientation.HORIZONTAL ? point.x : point.y;
            double secondary = series.orientation == Series.Orientation.HORIZONTAL ? point.y : point.x;
            // Between points this reads the point at index - 1, so the iterator index must be past
            // the first point.
            primary = primary == cursor.xValue ? secondary : interpolate(dataPoints[iterator.index - 1], dataPoints[iterator.index], cursor.xValue, series.orientation);
            baseline += primary;
        }
        return baseline;
    }

    @Override
    void extendRange(List<CartesianSeries<?>> attachedSeries, SegmentWalker.Cursor narrowedCursor,
                     NumberRange range, PointSelector order) {
        CartesianSeries<?> series = attachedSeries.get(attachedSeries.size() - 1);
        do {
            // Every level of the stack is included, not only the top. Series marked
            // excludedFromRange are skipped here, unlike in extendFullRange.
            if (!series.excludedFromRange && containsX(narrowedCursor.iteratorFor(series), narrowedCursor.xValue, order)) {
                range.include(cumulativeValue(series, narrowedCursor, order));
            };
            series = series.getStackParent();
        } while (series != null);
    }

    @Override
    void extendFullRange(List<CartesianSeries<?>> attachedSeries, SegmentWalker.Cursor fullCursor,
                         NumberRange range, PointSelector order) {
        CartesianSeries<?> series = attachedSeries.get(attachedSeries.size() - 1);
        do {
            if (containsX(fullCursor.iteratorFor(series), fullCursor.xValue, order)) {
                range.include(cumulativeValue(series, fullCursor, order));
            };
            series = series.getStackParent();
        } while (series != null);
    }

    private static boolean containsX(SegmentWalker.SeriesIterator it, double xValue, PointSelector order) {
        boolean result = false;
        if (it.hasCurrent()) {
            InternalDataPoint[] dataPoints = order.getPoints(it.series);
            // Only the first and last x are compared, so the points are taken to be in ascending x
            // order whatever the orientation.
            if (dataPoints[0].x <= xValue && dataPoints[dataPoints.length - 1].x >= xValue) {
                result = true;
            };
        }
        return result;
    }

    /**
     * Buffers that store processed data ready for rendering.
     */
    static class LineBuffer {
        float baselineOffset;
        float[] points;
        float[] baseline;
        int[] indices;
        int count = 0;
        int writeIndex;

        /**
         * Any length change reallocates, whether growing or shrinking, and the old contents are
         * lost.
         */
        void ensurePointCapacity(int capacity) {
            if (points == null || points.length != capacity) {
                points = new float[capacity];
            }
        }

        void ensureBaselineCapacity(int capacity) {
            if (baseline == null || baseline.length != capacity) {
                baseline = new float[capacity];
            }
        }

        /**
         * Ensures the indices array has exactly the given capacity.
         *
         * @param capacity
         *            The required length of the indices array.
         */
        void ensureIndexCapacity(int capacity) {
            if (indices == null || indices.length != capacity) {
                indices = new int[capacity];
            }
        }
    }
}
