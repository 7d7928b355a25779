package com.rentavan.charts;

/**
 * Selects one of the two stack buffers of a {@link LineSeries}.
 */
interface BufferAccessor {
    /** Get the buffer for a particular series. */
    LineStackRenderer.LineBuffer getBuffer(LineSeries series);

    /**
     * Lets the same stacking code fill either buffer. updateSeries pairs it with
     * PointSelector.FIRST, and SECOND_ACCESSOR with PointSelector.SECOND.
     */
    BufferAccessor FIRST_ACCESSOR = new BufferAccessor() {
        @Override
        public final LineStackRenderer.LineBuffer getBuffer(LineSeries series) {
            return series.firstStackBuffer;
        }
    };
    BufferAccessor SECOND_ACCESSOR = new BufferAccessor() {
        @Override
        public final LineStackRenderer.LineBuffer getBuffer(LineSeries series) {
            return series.secondStackBuffer;
        }
    };
}
