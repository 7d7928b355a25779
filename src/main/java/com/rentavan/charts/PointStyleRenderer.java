/*
 * Reads point marker colours and sizes from a PointStyle in three fixed variants. NORMAL uses the
 * style's main colours, BELOW_BASELINE uses its below-baseline colours with the same sizes, and
 * NO_OP returns zeros. Each marker has an outer part and an inner part. A part counts as present
 * only when its colour is non-zero and its scaled radius is positive.
 */
package com.rentavan.charts;

interface PointStyleRenderer {

    PointStyleRenderer NO_OP = new PointStyleRenderer() {
        @Override
        public final int getColor(PointStyle style) {
            return 0;
        }

        @Override
        public final int getInnerColor(PointStyle style) {
            return 0;
        }

        @Override
        public final float getRadius(PointStyle style, float canvasScale) {
            return 0f;
        }

        @Override
        public final float getInnerRadius(PointStyle style, float canvasScale) {
            return 0f;
        }

        @Override
        public final boolean hasOuter(PointStyle style, float canvasScale) {
            // NO_OP reports neither part, so a caller that checks these draws nothing.
            return false;
        }

        @Override
        public final boolean hasInner(PointStyle style, float canvasScale) {
            return false;
        }
    };

    PointStyleRenderer NORMAL = new PointStyleRenderer() {
        @Override
        public final int getColor(PointStyle style) {
            return style.getColor();
        }

        @Override
        public final int getInnerColor(PointStyle style) {
            return style.getInnerColor();
        }
        @Override
        public final float getRadius(PointStyle style, float canvasScale) {
            // Scales and then doubles the style radius; for example, radius 4 at canvas scale 1.5
            // gives 4 × 1.5 × 2 = 12.
            return style.getRadius() * canvasScale * 2f;
        }

        @Override
        public final float getInnerRadius(PointStyle style, float canvasScale) {
            return style.getInnerRadius() * canvasScale * 2f;
        }

        @Override
        public final boolean hasOuter(PointStyle style, float canvasScale) {
            // Both checks must pass: a coloured marker of radius 0, or a sized marker with colour
            // 0, has no outer part.
            return getColor(style) != 0 && getRadius(style, canvasScale) > 0f;
        }

        @Override
        public final boolean hasInner(PointStyle style, float canvasScale) {
            return getInnerColor(style) != 0 && getInnerRadius(style, canvasScale) > 0f;
        }
    };

    PointStyleRenderer BELOW_BASELINE = new PointStyleRenderer() {
        @Override
        public final int getColor(PointStyle style) {
            return style.getColorBelowBaseline();
        }

        @Override
        public final int getInnerColor(PointStyle style) {
            return style.getInnerColorBelowBaseline();
        }

        @Override
        public final float getRadius(PointStyle style, float canvasScale) {
            // Same sizing as NORMAL; only the colours differ below the baseline.
            return style.getRadius() * canvasScale * 2f;
        }

        @Override
        public final float getInnerRadius(PointStyle style, float canvasScale) {
            return style.getInnerRadius() * canvasScale * 2f;
        }

        @Override
        public final boolean hasOuter(PointStyle style, float canvasScale) {
            return getColor(style) != 0 && getRadius(style, canvasScale) > 0f;
        }

        @Override
        public final boolean hasInner(PointStyle style, float canvasScale) {
            return getInnerColor(style) != 0 && getInnerRadius(style, canvasScale) > 0f;
        }
    };

    float getRadius(PointStyle style, float canvasScale);
    int getColor(PointStyle style);

    float getInnerRadius(PointStyle style, float canvasScale);
    int getInnerColor(PointStyle style);

    boolean hasOuter(PointStyle style, float canvasScale);
    boolean hasInner(PointStyle style, float canvasScale);
}
