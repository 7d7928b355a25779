package com.rentavan.charts;

/**
 * A function object allowing us to resolve the style controlling the behaviour of the stroke.
 */
interface StrokeStyleResolver {
    LineStrokeStyle resolve(boolean separateStyleAvailable, SeriesStyle.FillStyle fillStyle);

    /**
     * Returns {@link LineStrokeStyle#WIDE_LINE} or {@link LineStrokeStyle#NO_LINE}; the fill style
     * is ignored.
     */
    StrokeStyleResolver SIMPLE_STROKE = new StrokeStyleResolver() {
        @Override
        public final LineStrokeStyle resolve(boolean separateStyleAvailable, SeriesStyle.FillStyle fillStyle) {
            // The fill style is never read here.
            return separateStyleAvailable ? LineStrokeStyle.WIDE_LINE : LineStrokeStyle.NO_LINE;
        }
    };

    /**
     * Returns {@link LineStrokeStyle#AREA_LINE} for filled styles and {@link LineStrokeStyle#LINE}
     * for unfilled ones.
     */
    StrokeStyleResolver STYLED_STROKE = new StrokeStyleResolver() {
        @Override
        public final LineStrokeStyle resolve(boolean separateStyleAvailable, SeriesStyle.FillStyle fillStyle) {
            LineStrokeStyle result;
            // Checked before the switch, so fillStyle is not read when no separate style is
            // available. A null enum in a switch throws NullPointerException.
            if (!separateStyleAvailable) {
                result = LineStrokeStyle.NO_LINE;
            } else {
                switch (fillStyle) {
                    case GRADIENT:
                    case FLAT:
                        result = LineStrokeStyle.AREA_LINE;
                        break;
                    case NONE:
                        result = LineStrokeStyle.LINE;
                        break;
                    // Any FillStyle constant not listed above ends up here and throws.
                    default: throw new IllegalArgumentException("Unrecognized FillStyle.");
                }
            }
            return result;
        }
    };
}
