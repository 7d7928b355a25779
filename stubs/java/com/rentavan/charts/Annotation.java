// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a box between two ranges of a pair of axes, drawn behind or in front of the data.
package com.rentavan.charts;

public class Annotation {
    public enum Position {
        BEHIND_DATA,
        IN_FRONT_OF_DATA
    }

    private final AnnotationStyle style = new AnnotationStyle();
    final Range<?> xRange;
    final Range<?> yRange;
    final Axis<?, ?> xAxis;
    final Axis<?, ?> yAxis;
    Position position = Position.IN_FRONT_OF_DATA;

    Annotation(Range<?> xRange, Range<?> yRange, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        this.xRange = xRange;
        this.yRange = yRange;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public AnnotationStyle getStyle() {
        return style;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
