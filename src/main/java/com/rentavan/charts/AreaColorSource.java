/*
 * Supplies the four area fill colours (above and below the baseline, each with a gradient end)
 * from an AreaStyle, in three fixed variants, plus a test for whether any fill is drawn.
 * WITH_GRADIENT reads all four style values. SOLID reuses the plain colours as the gradient ends,
 * so the fill has no visible gradient. NONE returns 0 throughout. A colour of 0 counts as absent
 * in every hasAreaColor test.
 */
package com.rentavan.charts;

interface AreaColorSource {

    AreaColorSource WITH_GRADIENT = new AreaColorSource() {
        @Override
        public final int getAreaColor(AreaStyle style) {
            return style.getAreaColor();
        }

        @Override
        public final int getAreaColorBelowBaseline(AreaStyle style) {
            return style.getAreaColorBelowBaseline();
        }

        @Override
        public final int getAreaColorGradient(AreaStyle style) {
            return style.getAreaColorGradient();
        }

        @Override
        public final int getAreaColorGradientBelowBaseline(AreaStyle style) {
            return style.getAreaColorGradientBelowBaseline();
        }

        @Override
        public final boolean hasAreaColor(AreaStyle style) {
            // True if any of the four colours is non-zero; for example, a style with only a
            // gradient colour set still has an area fill.
            return getAreaColor(style) != 0
                    || getAreaColorBelowBaseline(style) != 0
                    || getAreaColorGradient(style) != 0
                    || getAreaColorGradientBelowBaseline(style) != 0;
        }
    };

    AreaColorSource SOLID = new AreaColorSource() {
        @Override
        public final int getAreaColor(AreaStyle style) {
            return style.getAreaColor();
        }

        @Override
        public final int getAreaColorBelowBaseline(AreaStyle style) {
            return style.getAreaColorBelowBaseline();
        }

        @Override
        public final int getAreaColorGradient(AreaStyle style) {
            // Returns the plain area colour instead of the gradient colour, so both ends of the
            // fill match and the style's gradient value is ignored.
            return style.getAreaColor();
        }

        @Override
        public final int getAreaColorGradientBelowBaseline(AreaStyle style) {
            return style.getAreaColorBelowBaseline();
        }

        @Override
        public final boolean hasAreaColor(AreaStyle style) {
            // Only the two plain colours are checked, since the gradient getters here return
            // copies of them.
            return getAreaColor(style) != 0
                    || getAreaColorBelowBaseline(style) != 0;
        }
    };

    AreaColorSource NONE = new AreaColorSource() {

        @Override
        public final int getAreaColor(AreaStyle style) {
            return 0;
        }

        @Override
        public final int getAreaColorBelowBaseline(AreaStyle style) {
            return 0;
        }

        @Override
        public final int getAreaColorGradient(AreaStyle style) {
            return 0;
        }

        @Override
        public final int getAreaColorGradientBelowBaseline(AreaStyle style) {
            return 0;
        }

        @Override
        public final boolean hasAreaColor(AreaStyle style) {
            // Always false, matching the zero colours returned above.
            return false;
        }
    };

    int getAreaColor(AreaStyle style);
    int getAreaColorBelowBaseline(AreaStyle style);
    int getAreaColorGradient(AreaStyle style);
    int getAreaColorGradientBelowBaseline(AreaStyle style);

    boolean hasAreaColor(AreaStyle style);

}
