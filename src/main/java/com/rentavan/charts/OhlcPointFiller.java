package com.rentavan.charts;

/**
 *
 * Implementation of {@link PointFiller} that fills the Point Buffer of an OHLC series.
 *
 */

class OhlcPointFiller extends PointFiller {
    OhlcPointFiller(OHLCSeries series) {
        super(false, series);
    }

    @Override
    void fillPoints() {
        // Each point writes five consecutive floats (x, high, open, close, low), so point i starts
        // at fx = 5 * i.
        int fx = 0;
        ArrayPointBuffer pointBuffer = (ArrayPointBuffer) series.pointBuffer;
        pointBuffer.allocate(series.internalData.points.length);
        for (int i = 0; i < series.internalData.points.length; i++) {
            InternalDataPoint p = series.internalData.points[i];
            // x is narrowed from double to float for the buffer.
            pointBuffer.points[fx++] = (float)p.x;
            // Fill in the high, open, close and low values, in that order.
            pointBuffer.points[fx++] = p.values.get("High").floatValue();
            pointBuffer.points[fx++] = p.values.get("Open").floatValue();
            pointBuffer.points[fx++] = p.values.get("Close").floatValue();
            pointBuffer.points[fx++] = p.values.get("Low").floatValue();
            // Set the mid y value to average of high and low
            p.y = (p.values.get("High").doubleValue() + p.values.get("Low").floatValue()) / 2.0;
        }
    }
}
