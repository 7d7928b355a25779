/*
 * Picks OUTLINED when the style's outline colour is non-zero, and NONE when it is 0.
 */
package com.rentavan.charts;

interface OutlineModeSelector {

    OutlineModeSelector DEFAULT = new OutlineModeSelector() {
        @Override
        public final OutlineMode select(OutlineStyle style) {
            return style.getOutlineColor() != 0 ? OutlineMode.OUTLINED : OutlineMode.NONE;
        }
    };

    OutlineMode select(OutlineStyle style);

}
