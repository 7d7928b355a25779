package com.rentavan.charts;

/**
 * Reads the values controlling the stroke of a line from a {@link LineStyleSource}.
 */
interface LineStrokeStyle {
    /**
     * The color for the line.
     */
    int lineColor(LineStyleSource data);

    /**
     * The width of the line.
     *
     * @param scale
     *            A scaling factor applied to the configured width.
     */
    float lineWidth(LineStyleSource data, float scale);

    /**
     * Whether a line with these values would be visible.
     */
    boolean isVisible(LineStyleSource data, float scale);

    /**
     * The color for the line below the baseline.
     */
    int lineColorBelowBaseline(LineStyleSource data);

    /**
     * The line color and width of the style.
     */
    LineStrokeStyle LINE = new LineStrokeStyle() {
        @Override
        public final int lineColor(LineStyleSource data) {
            return data.getLineColor();
        }

        @Override
        public final int lineColorBelowBaseline(LineStyleSource data) {
            return data.getLineColorBelowBaseline();
        }

        @Override
        public final float lineWidth(LineStyleSource data, float scale) {
            // The configured width times the scale, for example 2 at scale 1.5 gives 3.
            return data.getLineWidth() * scale;
        }

        @Override
        public final boolean isVisible(LineStyleSource data, float scale) {
            // Visibility depends on both colors and the scaled width, as judged by
            // StrokeVisibility.DEFAULT.
            return StrokeVisibility.DEFAULT.isVisible(lineColor(data), lineColorBelowBaseline(data), lineWidth(data, scale));
        }
    };

    /**
     * As {@link #LINE}, with twice the width.
     */
    LineStrokeStyle WIDE_LINE = new LineStrokeStyle() {
        @Override
        public final int lineColor(LineStyleSource data) {
            return data.getLineColor();
        }

        @Override
        public final int lineColorBelowBaseline(LineStyleSource data) {
            return data.getLineColorBelowBaseline();
        }

        @Override
        public final float lineWidth(LineStyleSource data, float scale) {
            // Doubled after scaling: a width of 1.5 at scale 2 gives 6.
            return data.getLineWidth() * scale * 2.0f;
        }

        @Override
        public final boolean isVisible(LineStyleSource data, float scale) {
            return StrokeVisibility.DEFAULT.isVisible(lineColor(data), lineColorBelowBaseline(data), lineWidth(data, scale));
        }
    };

    /**
     * No line: zero colors and width, never visible.
     */
    LineStrokeStyle NO_LINE = new LineStrokeStyle() {
        @Override
        public final int lineColor(LineStyleSource data) {
            return 0;
        }

        @Override
        public final int lineColorBelowBaseline(LineStyleSource data) {
            return 0;
        }

        @Override
        public final float lineWidth(LineStyleSource data, float scale) {
            return 0.0f;
        }

        @Override
        public final boolean isVisible(LineStyleSource data, float scale) {
            // Never visible, whatever the data.
            return false;
        }
    };

    /**
     * The area line color and width of an {@link AreaLineStyleSource}.
     */
    LineStrokeStyle AREA_LINE = new LineStrokeStyle() {
        @Override
        public final int lineColor(LineStyleSource data) {
            // The cast means AREA_LINE only works with an AreaLineStyleSource; any other source
            // throws ClassCastException.
            return ((AreaLineStyleSource)data).getAreaLineColor();
        }

        @Override
        public final int lineColorBelowBaseline(LineStyleSource data) {
            return ((AreaLineStyleSource)data).getAreaLineColorBelowBaseline();
        }

        @Override
        public final float lineWidth(LineStyleSource data, float scale) {
            return ((AreaLineStyleSource)data).getAreaLineWidth() * scale;
        }

        @Override
        public final boolean isVisible(LineStyleSource data, float scale) {
            return StrokeVisibility.DEFAULT.isVisible(lineColor(data), lineColorBelowBaseline(data), lineWidth(data, scale));
        }
    };
}
