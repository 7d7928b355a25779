package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the crosshair position on the polyline through the data points. Scratch fields are reused,
 * and every call returns the same result instance, overwritten by the next call. It is not for
 * concurrent use.
 */
class PointInterpolator {
    private final DoublePoint startPoint;
    private final DoublePoint endPoint;
    private final List<Segment> segments;
    private final DoublePoint result;

    PointInterpolator() {
        startPoint = new DoublePoint();
        endPoint = new DoublePoint();
        segments = new ArrayList<Segment>();
        result = new DoublePoint();
    }

    /**
     * With horizontal set, x is the major axis: the touch x selects segments and the touch y picks
     * the nearest one. Otherwise the roles swap.
     */
    DoublePoint interpolate(final InternalDataPoint currentTouch, final DoublePoint touchPoint, final InternalDataPoint[] internalPoints, final boolean horizontal) {
        // Clears the segments and result left by the previous call.
        reset();

        double crossHairValue;
        double crossHairLimit;
        if (horizontal) {
            crossHairValue = touchPoint.x;
            crossHairLimit = touchPoint.y;
        } else {
            crossHairValue = touchPoint.y;
            crossHairLimit = touchPoint.x;
        }

        // cache the range of data points which bound the cross hair value.
        collectSegments(internalPoints, crossHairValue, horizontal);

        // loop through the range of bounding data points and
        // calculate the minimum distance.
        final boolean interpolatePoints = findNearestSegment(horizontal, crossHairValue, crossHairLimit);

        if (!interpolatePoints) {
            // if no segment bounds the cross hair value then
            // fall back to the given data point.
            useDataPoint(currentTouch);
        }

        return result;
    }

    private void reset() {
        startPoint.x = 0.0;
        startPoint.y = 0.0;
        endPoint.x = 0.0;
        endPoint.y = 0.0;
        segments.clear();
        result.x = 0.0;
        result.y = 0.0;
    }

    /**
     * Walks adjacent pairs. Fewer than two points yields no segments, so the result falls back to
     * the given point. Bounds are inclusive, so a value on a shared end matches both neighbouring
     * segments.
     */
    private void collectSegments(final InternalDataPoint[] points, final double crossHairValue, final boolean horizontal) {
        int i = 0;
        final int len = points.length;

        while (i < len - 1) {
            startPoint.x = points[i].x;
            startPoint.y = points[i].y;
            endPoint.x = points[i + 1].x;
            endPoint.y = points[i + 1].y;

            // make sure the start point is always to the left/top of the end point.
            orderSegmentEnds(horizontal);

            // lower bound of the segment on the major axis.
            final double segmentStart = horizontal ? startPoint.x : startPoint.y;

            // upper bound of the segment on the major axis.
            final double segmentEnd = horizontal ? endPoint.x : endPoint.y;

            if (crossHairValue >= segmentStart && crossHairValue <= segmentEnd) {
                // bounded!
                // add the segment to the cache.
                segments.add(Segment.of(startPoint, endPoint));
            }

            i++;
        }
    }

    /**
     * Puts start before end on the major axis, which the bounds check in collectSegments relies
     * on.
     */
    private void orderSegmentEnds(final boolean horizontal) {
        final boolean shouldSwap = horizontal ? startPoint.x > endPoint.x : startPoint.y > endPoint.y;

        if (shouldSwap) {
            final double tempX = startPoint.x;
            final double tempY = startPoint.y;
            startPoint.x = endPoint.x;
            startPoint.y = endPoint.y;
            endPoint.x = tempX;
            endPoint.y = tempY;
        }
    }

    /**
     * Uses a strict "less than", so on equal deltas the earliest segment wins.
     */
    private boolean findNearestSegment(final boolean horizontal, final double crossHairValue, final double crossHairLimit) {
        double nearestDelta = Double.MAX_VALUE;
        boolean nearestSegmentFound = false;
        final Object[] cells = segments.toArray();

        for (Object obj : cells) {
            final Segment segment = (Segment) obj;
            // linear interpolation is used to calculate the actual cross hair
            // point. First calculate the fraction the crosshair falls across the
            // segment on the major axis.
            final double fraction = segmentFraction(segment, horizontal, crossHairValue);

            // use the fraction calculated above to interpolate the y value.
            final double y = segment.startY + (fraction * (segment.endY - segment.startY));

            // use the fraction calculated above to interpolate the x value.
            final double x = segment.startX + (fraction * (segment.endX - segment.startX));

            // pick the interpolated value on the minor axis,
            // depending on the horizontal flag.
            final double minorValue = horizontal ? y : x;

            // calculate the minor axis delta.
            final double delta = Math.abs(crossHairLimit - minorValue);

            // keep the x,y values of the segment with the minimum delta.
            if (delta < nearestDelta) {
                nearestDelta = delta;
                result.x = x;
                result.y = y;
                nearestSegmentFound = true;
            }
        }

        return nearestSegmentFound;
    }

    private double segmentFraction(final Segment segment, final boolean horizontal, final double value) {
        final double start = horizontal ? segment.startX : segment.startY;
        final double end = horizontal ? segment.endX : segment.endY;
        // A segment of zero length on the major axis gives fraction 1, so its end point is used.
        // For example, start 2, end 6 and value 3 give 0.25.
        return end != start ? Math.abs((value - start) / (end - start)) : 1.0;
    }

    /**
     * Uses the coordinates of the given {@link InternalDataPoint} as the result.
     */
    private void useDataPoint(final InternalDataPoint point) {
        result.x = point.x;
        result.y = point.y;
    }

    /**
     * A line segment between two points.
     */
    private static class Segment {
        double startX;
        double startY;
        double endX;
        double endY;

        /**
         * Copies the coordinates because startPoint and endPoint are scratch objects overwritten
         * for the next pair.
         */
        static Segment of(final DoublePoint startPoint, final DoublePoint endPoint) {
            Segment segment = new Segment();

            segment.startX = startPoint.x;
            segment.startY = startPoint.y;
            segment.endX = endPoint.x;
            segment.endY = endPoint.y;

            return segment;
        }
    }
}
