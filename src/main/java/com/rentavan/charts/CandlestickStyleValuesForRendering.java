/*
 * Bundles the candlestick style values (fill, gradient, outline and stick colour arrays, outline
 * and stick width arrays, and two draw flags) into one value object with a builder. The Builder
 * collects the eight properties through chained setters. build lists every unset property in one
 * IllegalStateException, then passes the values to a private constructor that rejects null arrays.
 * The result serves the CandlestickStyleValues getters from its fields and compares by array
 * contents with any CandlestickStyleValues.
 */
package com.rentavan.charts;

import java.util.Arrays;

/**
 * Fields are final, but the arrays are stored and returned by reference without copying, so later
 * writes into them change this object's equality and hash.
 */
final class CandlestickStyleValuesForRendering extends CandlestickStyleValues {
    private final int[] colors;

    private final int[] gradientColors;

    private final int[] outlineColors;

    private final int[] stickColors;

    private final float[] outlineWidths;

    private final float[] stickWidths;

    private final boolean shouldDrawOutlines;

    private final boolean shouldDrawSticks;

    @Override
    final int[] getColors() {
        // Returns the stored array itself, not a copy.
        return colors;
    }

    @Override
    final int[] getGradientColors() {
        return gradientColors;
    }

    @Override
    final int[] getOutlineColors() {
        return outlineColors;
    }

    @Override
    final int[] getStickColors() {
        return stickColors;
    }

    @Override
    final float[] getOutlineWidths() {
        return outlineWidths;
    }

    @Override
    final float[] getStickWidths() {
        return stickWidths;
    }

    @Override
    final boolean getShouldDrawOutlines() {
        return shouldDrawOutlines;
    }

    @Override
    final boolean getShouldDrawSticks() {
        return shouldDrawSticks;
    }


    /**
     * Private, so it is reached only through build. The six arrays are checked in parameter order,
     * and the first null throws a NullPointerException naming it.
     */
    private CandlestickStyleValuesForRendering(
            int[] colors,
            int[] gradientColors,
            int[] outlineColors,
            int[] stickColors,
            float[] outlineWidths,
            float[] stickWidths,
            boolean shouldDrawOutlines,
            boolean shouldDrawSticks) {
        if (colors == null) {
            throw new NullPointerException("Null colors");
        }
        this.colors = colors;
        if (gradientColors == null) {
            throw new NullPointerException("Null gradientColors");
        }
        this.gradientColors = gradientColors;
        if (outlineColors == null) {
            throw new NullPointerException("Null outlineColors");
        }
        this.outlineColors = outlineColors;
        if (stickColors == null) {
            throw new NullPointerException("Null stickColors");
        }
        this.stickColors = stickColors;
        if (outlineWidths == null) {
            throw new NullPointerException("Null outlineWidths");
        }
        this.outlineWidths = outlineWidths;
        if (stickWidths == null) {
            throw new NullPointerException("Null stickWidths");
        }
        this.stickWidths = stickWidths;
        // The booleans are primitives and need no check.
        this.shouldDrawOutlines = shouldDrawOutlines;
        this.shouldDrawSticks = shouldDrawSticks;
    }

    @Override
    public final String toString() {
        return "CandlestickStyleValuesForRendering{"
                + "colors=" + Arrays.toString(colors) + ", "
                + "gradientColors=" + Arrays.toString(gradientColors) + ", "
                + "outlineColors=" + Arrays.toString(outlineColors) + ", "
                + "stickColors=" + Arrays.toString(stickColors) + ", "
                + "outlineWidths=" + Arrays.toString(outlineWidths) + ", "
                + "stickWidths=" + Arrays.toString(stickWidths) + ", "
                + "shouldDrawOutlines=" + shouldDrawOutlines + ", "
                + "shouldDrawSticks=" + shouldDrawSticks
                + "}";
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any CandlestickStyleValues implementation can be equal to this one, and null or other
        // types give false.
        if (o instanceof CandlestickStyleValues) {
            CandlestickStyleValues that = (CandlestickStyleValues) o;
            // When the other object is this same class its fields are read directly, otherwise
            // through its getters. Arrays.equals then compares by length and elements, so a
            // separate array holding the same values still matches.
            return Arrays.equals(this.colors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).colors : that.getColors())
                && Arrays.equals(this.gradientColors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).gradientColors : that.getGradientColors())
                && Arrays.equals(this.outlineColors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).outlineColors : that.getOutlineColors())
                && Arrays.equals(this.stickColors, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).stickColors : that.getStickColors())
                && Arrays.equals(this.outlineWidths, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).outlineWidths : that.getOutlineWidths())
                && Arrays.equals(this.stickWidths, (that instanceof CandlestickStyleValuesForRendering) ? ((CandlestickStyleValuesForRendering) that).stickWidths : that.getStickWidths())
                && this.shouldDrawOutlines == that.getShouldDrawOutlines()
                && this.shouldDrawSticks == that.getShouldDrawSticks();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Same fold as equals' field order: multiply by 1000003, then XOR each field's hash.
        // Arrays.hashCode depends only on contents, so objects equal by contents hash alike.
        int h = 1;
        h *= 1000003;
        h ^= Arrays.hashCode(colors);
        h *= 1000003;
        h ^= Arrays.hashCode(gradientColors);
        h *= 1000003;
        h ^= Arrays.hashCode(outlineColors);
        h *= 1000003;
        h ^= Arrays.hashCode(stickColors);
        h *= 1000003;
        h ^= Arrays.hashCode(outlineWidths);
        h *= 1000003;
        h ^= Arrays.hashCode(stickWidths);
        h *= 1000003;
        // 1231 and 1237 are Boolean.hashCode's values for true and false.
        h ^= shouldDrawOutlines ? 1231 : 1237;
        h *= 1000003;
        h ^= shouldDrawSticks ? 1231 : 1237;
        return h;
    }

    static final class Builder extends CandlestickStyleValues.Builder {
        private int[] colors;
        private int[] gradientColors;
        private int[] outlineColors;
        private int[] stickColors;
        private float[] outlineWidths;
        private float[] stickWidths;
        /**
         * Boxed so that build can tell "never set" (null) apart from an explicit false.
         */
        private Boolean shouldDrawOutlines;
        private Boolean shouldDrawSticks;
        Builder() {
        }
        @Override
        public final CandlestickStyleValues.Builder setColors(int[] colors) {
            // Keeps the reference as given. null is allowed here and counts as unset at build
            // time. A repeated call overwrites the earlier value.
            this.colors = colors;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setGradientColors(int[] gradientColors) {
            this.gradientColors = gradientColors;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setOutlineColors(int[] outlineColors) {
            this.outlineColors = outlineColors;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setStickColors(int[] stickColors) {
            this.stickColors = stickColors;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setOutlineWidths(float[] outlineWidths) {
            this.outlineWidths = outlineWidths;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setStickWidths(float[] stickWidths) {
            this.stickWidths = stickWidths;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setShouldDrawOutlines(boolean shouldDrawOutlines) {
            this.shouldDrawOutlines = shouldDrawOutlines;
            return this;
        }
        @Override
        public final CandlestickStyleValues.Builder setShouldDrawSticks(boolean shouldDrawSticks) {
            this.shouldDrawSticks = shouldDrawSticks;
            return this;
        }
        @Override
        public final CandlestickStyleValues build() {
            // Every unset property adds " name" to the message. For example, missing colors and
            // stickWidths gives "Missing required properties: colors stickWidths".
            String missing = "";
            if (colors == null) {
                missing += " colors";
            }
            if (gradientColors == null) {
                missing += " gradientColors";
            }
            if (outlineColors == null) {
                missing += " outlineColors";
            }
            if (stickColors == null) {
                missing += " stickColors";
            }
            if (outlineWidths == null) {
                missing += " outlineWidths";
            }
            if (stickWidths == null) {
                missing += " stickWidths";
            }
            if (shouldDrawOutlines == null) {
                missing += " shouldDrawOutlines";
            }
            if (shouldDrawSticks == null) {
                missing += " shouldDrawSticks";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The two Boolean fields are unboxed here, which is safe because build has already
            // rejected null for both.
            return new CandlestickStyleValuesForRendering(
                    colors,
                    gradientColors,
                    outlineColors,
                    stickColors,
                    outlineWidths,
                    stickWidths,
                    shouldDrawOutlines,
                    shouldDrawSticks);
        }
    }

}
