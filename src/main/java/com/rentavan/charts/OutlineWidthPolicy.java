/*
 * Default outline width rule: a width counts only when positive, and the drawn width is the style
 * width times the canvas scale; for example, 1.5 at scale 2 gives 3.
 */
package com.rentavan.charts;

interface OutlineWidthPolicy {

    OutlineWidthPolicy DEFAULT = new OutlineWidthPolicy() {
        @Override
        public final boolean hasOutlineWidth(OutlineStyle style) {
            return style.getOutlineWidth() > 0;
        }

        @Override
        public final float scaleOutlineWidth(OutlineStyle style, float canvasScale) {
            return style.getOutlineWidth() * canvasScale;
        }
    };

    boolean hasOutlineWidth(OutlineStyle style);
    float scaleOutlineWidth(OutlineStyle style, float canvasScale);

}
