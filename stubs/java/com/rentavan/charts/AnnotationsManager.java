// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the annotations of a chart, in the order added.
package com.rentavan.charts;

import java.util.List;

public class AnnotationsManager {
    final List<Annotation> annotations = new NonNullList<Annotation>();

    AnnotationsManager() {
    }

    public Annotation addBoxAnnotation(Range<?> xRange, Range<?> yRange, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        final Annotation box = new Annotation(xRange, yRange, xAxis, yAxis);
        annotations.add(box);
        return box;
    }
}
