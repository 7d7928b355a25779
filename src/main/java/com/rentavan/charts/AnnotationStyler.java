/*
 * Three shared stylers copy an annotation's style onto its view. FULL_STYLER sets background, text
 * color, text size and typeface, BACKGROUND_STYLER sets only the background, and NO_OP_STYLER
 * leaves the view untouched. Both real stylers do nothing when the annotation has no style.
 */
package com.rentavan.charts;

import android.widget.TextView;

abstract class AnnotationStyler {

    /**
     * Apply the annotation's style to its view.
     * @param annotation The annotation to style.
     */
    abstract void apply(Annotation annotation);

    static AnnotationStyler FULL_STYLER = new AnnotationStyler() {
        @Override
        final void apply(Annotation annotation) {
            AnnotationStyle style = annotation.getStyle();
            if (style != null) {
                // The cast needs the annotation's view to be a TextView, because the text setters
                // below exist only there; any other view type throws ClassCastException here.
                TextView annotationView = (TextView)annotation.getView();
                annotationView.setBackgroundColor(style.getBackgroundColor());
                annotationView.setTextColor(style.getTextColor());
                annotationView.setTextSize(style.getTextSize());
                annotationView.setTypeface(style.getTypeface());
            }

        }
    };

    static AnnotationStyler BACKGROUND_STYLER = new AnnotationStyler() {
        @Override
        final void apply(Annotation annotation) {
            AnnotationStyle style = annotation.getStyle();
            if (style != null) {
                // Only the background is set, so no cast is needed and any view type works.
                annotation.getView().setBackgroundColor(style.getBackgroundColor());
            }
        }
    };

    /**
     * Use this when annotation views must keep their own look.
     */
    static AnnotationStyler NO_OP_STYLER = new AnnotationStyler() {
        @Override
        final void apply(Annotation annotation) {
            // no op
        }
    };
}
