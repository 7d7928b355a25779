/*
 * Two fixed outline behaviours: NONE reports no outline and colour 0 whatever the style holds,
 * while OUTLINED reports an outline and reads its colour from the style.
 */
package com.rentavan.charts;

interface OutlineMode {

    OutlineMode NONE = new OutlineMode() {
        @Override
        public final boolean hasOutline() {
            return false;
        }

        @Override
        public final int colorFor(OutlineStyle style) {
            return 0;
        }
    };

    OutlineMode OUTLINED = new OutlineMode() {
        @Override
        public final boolean hasOutline() {
            return true;
        }

        @Override
        public final int colorFor(OutlineStyle style) {
            return style.getOutlineColor();
        }
    };

    boolean hasOutline();
    int colorFor(OutlineStyle style);
}
