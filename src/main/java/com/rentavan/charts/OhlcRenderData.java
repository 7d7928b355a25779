/*
 * AutoValue immutable holder of the per-point arrays an OHLC series draws with: trunk widths, arm
 * widths, fill colours and outline colours. All four properties must be set on the builder before
 * build().
 */
package com.rentavan.charts;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class OhlcRenderData {

    abstract float[] getTrunkWidths();
    abstract float[] getArmWidths();

    abstract int[] getColors();
    abstract int[] getOutlineColors();

    static Builder builder() {
        return new AutoValue_OhlcRenderData.Builder();
    }

    @AutoValue.Builder
    static abstract class Builder {

        abstract Builder trunkWidths(float[] trunkWidths);
        abstract Builder armWidths(float[] armWidths);

        abstract Builder colors(int[] colors);
        abstract Builder outlineColors(int[] outlineColor);

        abstract OhlcRenderData build();
    }
}
