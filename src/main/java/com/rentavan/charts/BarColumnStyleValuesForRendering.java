/*
 * Bundles the bar and column style values (colour and gradient int arrays, line widths, gradient
 * stop counts, two lists of per-gradient arrays, a gradient direction and two draw flags) into one
 * value object, together with the builder that assembles it. Callers fill a Builder through
 * chained setters and then call build. build reports every property left unset in one
 * IllegalStateException before it reaches the private constructor, which rejects null arrays and
 * lists. The finished object answers the BarColumnStyleValues getters straight from its fields and
 * defines equality and hashing over all thirteen properties, so it can be compared with other
 * BarColumnStyleValues.
 */
package com.rentavan.charts;

import java.util.Arrays;
import java.util.List;

/**
 * Every field is final and set once in the constructor, but arrays and lists are kept by reference
 * and nothing here copies them. A caller that later writes into an array it passed to the builder
 * changes what the getters return and what equals and hashCode see.
 */
final class BarColumnStyleValuesForRendering extends BarColumnStyleValues {
    private final int[] areaColors;

    private final int[] areaColorsBelowBaseline;

    private final int[] areaColorGradients;

    private final int[] areaColorGradientsBelowBaseline;

    private final int[] lineColors;

    private final int[] lineColorsBelowBaseline;

    private final float[] lineWidths;

    private final int[] gradientStopsCounts;

    private final List<int[]> gradientColors;

    private final List<float[]> gradientLocations;

    /**
     * A primitive, so the constructor stores it without a null check; the builder tracks whether
     * it was set through a boxed Integer instead.
     */
    private final int gradientDirection;

    private final boolean shouldDrawLines;

    private final boolean shouldDrawArea;

    @Override
    final int[] getAreaColors() {
        // Returns the stored array itself, so writes made through the returned reference land in
        // this object's state.
        return areaColors;
    }

    @Override
    final int[] getAreaColorsBelowBaseline() {
        return areaColorsBelowBaseline;
    }

    @Override
    final int[] getAreaColorGradients() {
        return areaColorGradients;
    }

    @Override
    final int[] getAreaColorGradientsBelowBaseline() {
        return areaColorGradientsBelowBaseline;
    }

    @Override
    final int[] getLineColors() {
        return lineColors;
    }

    @Override
    final int[] getLineColorsBelowBaseline() {
        return lineColorsBelowBaseline;
    }

    @Override
    final float[] getLineWidths() {
        return lineWidths;
    }

    @Override
    final int[] getGradientStopsCounts() {
        return gradientStopsCounts;
    }

    @Override
    final List<int[]> getGradientColors() {
        return gradientColors;
    }

    @Override
    final List<float[]> getGradientLocations() {
        return gradientLocations;
    }

    @Override
    final int getGradientDirection() {
        return gradientDirection;
    }

    @Override
    final boolean getShouldDrawLines() {
        return shouldDrawLines;
    }

    @Override
    final boolean getShouldDrawArea() {
        return shouldDrawArea;
    }


    /**
     * Private, so build is the only way to create an instance. The reference parameters are
     * checked in declaration order: the first null one throws a NullPointerException naming it,
     * and the later ones are not examined.
     */
    private BarColumnStyleValuesForRendering(
            int[] areaColors,
            int[] areaColorsBelowBaseline,
            int[] areaColorGradients,
            int[] areaColorGradientsBelowBaseline,
            int[] lineColors,
            int[] lineColorsBelowBaseline,
            float[] lineWidths,
            int[] gradientStopsCounts,
            List<int[]> gradientColors,
            List<float[]> gradientLocations,
            int gradientDirection,
            boolean shouldDrawLines,
            boolean shouldDrawArea) {
        if (areaColors == null) {
            throw new NullPointerException("Null areaColors");
        }
        this.areaColors = areaColors;
        if (areaColorsBelowBaseline == null) {
            throw new NullPointerException("Null areaColorsBelowBaseline");
        }
        this.areaColorsBelowBaseline = areaColorsBelowBaseline;
        if (areaColorGradients == null) {
            throw new NullPointerException("Null areaColorGradients");
        }
        this.areaColorGradients = areaColorGradients;
        if (areaColorGradientsBelowBaseline == null) {
            throw new NullPointerException("Null areaColorGradientsBelowBaseline");
        }
        this.areaColorGradientsBelowBaseline = areaColorGradientsBelowBaseline;
        if (lineColors == null) {
            throw new NullPointerException("Null lineColors");
        }
        this.lineColors = lineColors;
        if (lineColorsBelowBaseline == null) {
            throw new NullPointerException("Null lineColorsBelowBaseline");
        }
        this.lineColorsBelowBaseline = lineColorsBelowBaseline;
        if (lineWidths == null) {
            throw new NullPointerException("Null lineWidths");
        }
        this.lineWidths = lineWidths;
        if (gradientStopsCounts == null) {
            throw new NullPointerException("Null gradientStopsCounts");
        }
        this.gradientStopsCounts = gradientStopsCounts;
        if (gradientColors == null) {
            throw new NullPointerException("Null gradientColors");
        }
        this.gradientColors = gradientColors;
        if (gradientLocations == null) {
            throw new NullPointerException("Null gradientLocations");
        }
        this.gradientLocations = gradientLocations;
        // The three primitives need no check; any int, negative values included, is accepted for
        // gradientDirection.
        this.gradientDirection = gradientDirection;
        this.shouldDrawLines = shouldDrawLines;
        this.shouldDrawArea = shouldDrawArea;
    }

    @Override
    public final String toString() {
        // Arrays go through Arrays.toString so that their elements print, for example
        // "areaColors=[1, 2]". The two lists print through their own toString.
        return "BarColumnStyleValuesForRendering{"
                + "areaColors=" + Arrays.toString(areaColors) + ", "
                + "areaColorsBelowBaseline=" + Arrays.toString(areaColorsBelowBaseline) + ", "
                + "areaColorGradients=" + Arrays.toString(areaColorGradients) + ", "
                + "areaColorGradientsBelowBaseline=" + Arrays.toString(areaColorGradientsBelowBaseline) + ", "
                + "lineColors=" + Arrays.toString(lineColors) + ", "
                + "lineColorsBelowBaseline=" + Arrays.toString(lineColorsBelowBaseline) + ", "
                + "lineWidths=" + Arrays.toString(lineWidths) + ", "
                + "gradientStopsCounts=" + Arrays.toString(gradientStopsCounts) + ", "
                + "gradientColors=" + gradientColors + ", "
                + "gradientLocations=" + gradientLocations + ", "
                + "gradientDirection=" + gradientDirection + ", "
                + "shouldDrawLines=" + shouldDrawLines + ", "
                + "shouldDrawArea=" + shouldDrawArea
                + "}";
    }

    @Override
    public final boolean equals(Object o) {
        // Identity shortcut: an object is equal to itself without any field comparison.
        if (o == this) {
            return true;
        }
        // Accepts any BarColumnStyleValues, not only this class, so equality is by value across
        // implementations. null fails instanceof and falls through to false.
        if (o instanceof BarColumnStyleValues) {
            BarColumnStyleValues that = (BarColumnStyleValues) o;
            // For each array property, the other object's field is read directly when it is this
            // same class, and through its getter otherwise. Arrays.equals compares length and
            // elements, so [1, 2] equals a separate [1, 2] but not [2, 1]. The lists use
            // List.equals and the scalars use ==, and the && chain stops at the first mismatch.
            return Arrays.equals(this.areaColors, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColors : that.getAreaColors())
                && Arrays.equals(this.areaColorsBelowBaseline, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColorsBelowBaseline : that.getAreaColorsBelowBaseline())
                && Arrays.equals(this.areaColorGradients, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColorGradients : that.getAreaColorGradients())
                && Arrays.equals(this.areaColorGradientsBelowBaseline, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).areaColorGradientsBelowBaseline : that.getAreaColorGradientsBelowBaseline())
                && Arrays.equals(this.lineColors, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).lineColors : that.getLineColors())
                && Arrays.equals(this.lineColorsBelowBaseline, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).lineColorsBelowBaseline : that.getLineColorsBelowBaseline())
                && Arrays.equals(this.lineWidths, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).lineWidths : that.getLineWidths())
                && Arrays.equals(this.gradientStopsCounts, (that instanceof BarColumnStyleValuesForRendering) ? ((BarColumnStyleValuesForRendering) that).gradientStopsCounts : that.getGradientStopsCounts())
                && this.gradientColors.equals(that.getGradientColors())
                && this.gradientLocations.equals(that.getGradientLocations())
                && this.gradientDirection == that.getGradientDirection()
                && this.shouldDrawLines == that.getShouldDrawLines()
                && this.shouldDrawArea == that.getShouldDrawArea();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order as equals: for each field, multiply the running value
        // by 1000003 and XOR in that field's hash, letting int overflow wrap. For example, with a
        // first field hashing to 7: 1 * 1000003 = 1000003, and 1000003 ^ 7 = 1000004.
        int h = 1;
        h *= 1000003;
        h ^= Arrays.hashCode(areaColors);
        h *= 1000003;
        h ^= Arrays.hashCode(areaColorsBelowBaseline);
        h *= 1000003;
        h ^= Arrays.hashCode(areaColorGradients);
        h *= 1000003;
        h ^= Arrays.hashCode(areaColorGradientsBelowBaseline);
        h *= 1000003;
        h ^= Arrays.hashCode(lineColors);
        h *= 1000003;
        h ^= Arrays.hashCode(lineColorsBelowBaseline);
        h *= 1000003;
        h ^= Arrays.hashCode(lineWidths);
        h *= 1000003;
        h ^= Arrays.hashCode(gradientStopsCounts);
        h *= 1000003;
        h ^= gradientColors.hashCode();
        h *= 1000003;
        h ^= gradientLocations.hashCode();
        h *= 1000003;
        // The direction is XORed in raw and serves as its own hash.
        h ^= gradientDirection;
        h *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        h ^= shouldDrawLines ? 1231 : 1237;
        h *= 1000003;
        h ^= shouldDrawArea ? 1231 : 1237;
        return h;
    }

    /**
     * A mutable, chained builder: each setter stores its argument and returns this, and build
     * requires all thirteen properties to be set.
     */
    static final class Builder extends BarColumnStyleValues.Builder {
        private int[] areaColors;
        private int[] areaColorsBelowBaseline;
        private int[] areaColorGradients;
        private int[] areaColorGradientsBelowBaseline;
        private int[] lineColors;
        private int[] lineColorsBelowBaseline;
        private float[] lineWidths;
        private int[] gradientStopsCounts;
        private List<int[]> gradientColors;
        private List<float[]> gradientLocations;
        /**
         * The scalars are boxed so that null can mean "never set". A primitive would default to 0
         * or false, and build could not tell an explicit zero from a missing value.
         */
        private Integer gradientDirection;
        private Boolean shouldDrawLines;
        private Boolean shouldDrawArea;
        /**
         * Package-private, so only code in this package creates builders.
         */
        Builder() {
        }
        @Override
        public final BarColumnStyleValues.Builder setAreaColors(int[] areaColors) {
            // Stores the reference as given. Passing null is accepted and leaves the property
            // unset, which build then reports. Calling a setter twice keeps the last value.
            this.areaColors = areaColors;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setAreaColorsBelowBaseline(
                int[] areaColorsBelowBaseline) {
            this.areaColorsBelowBaseline = areaColorsBelowBaseline;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setAreaColorGradients(int[] areaColorGradients) {
            this.areaColorGradients = areaColorGradients;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setAreaColorGradientsBelowBaseline(
                int[] areaColorGradientsBelowBaseline) {
            this.areaColorGradientsBelowBaseline = areaColorGradientsBelowBaseline;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setLineColors(int[] lineColors) {
            this.lineColors = lineColors;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setLineColorsBelowBaseline(
                int[] lineColorsBelowBaseline) {
            this.lineColorsBelowBaseline = lineColorsBelowBaseline;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setLineWidths(float[] lineWidths) {
            this.lineWidths = lineWidths;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setGradientStopsCounts(int[] gradientStopsCounts) {
            this.gradientStopsCounts = gradientStopsCounts;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setGradientColors(List<int[]> gradientColors) {
            this.gradientColors = gradientColors;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setGradientLocations(List<float[]> gradientLocations) {
            this.gradientLocations = gradientLocations;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setGradientDirection(int gradientDirection) {
            // Autoboxed into the Integer field; once set, even to 0, the property counts as
            // present.
            this.gradientDirection = gradientDirection;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setShouldDrawLines(boolean shouldDrawLines) {
            this.shouldDrawLines = shouldDrawLines;
            return this;
        }
        @Override
        public final BarColumnStyleValues.Builder setShouldDrawArea(boolean shouldDrawArea) {
            this.shouldDrawArea = shouldDrawArea;
            return this;
        }
        @Override
        public final BarColumnStyleValues build() {
            // Collects the name of every unset property, each prefixed by a space, so one failure
            // lists them all. For example, with lineWidths and shouldDrawArea unset the message
            // reads "Missing required properties: lineWidths shouldDrawArea".
            String missing = "";
            if (areaColors == null) {
                missing += " areaColors";
            }
            if (areaColorsBelowBaseline == null) {
                missing += " areaColorsBelowBaseline";
            }
            if (areaColorGradients == null) {
                missing += " areaColorGradients";
            }
            if (areaColorGradientsBelowBaseline == null) {
                missing += " areaColorGradientsBelowBaseline";
            }
            if (lineColors == null) {
                missing += " lineColors";
            }
            if (lineColorsBelowBaseline == null) {
                missing += " lineColorsBelowBaseline";
            }
            if (lineWidths == null) {
                missing += " lineWidths";
            }
            if (gradientStopsCounts == null) {
                missing += " gradientStopsCounts";
            }
            if (gradientColors == null) {
                missing += " gradientColors";
            }
            if (gradientLocations == null) {
                missing += " gradientLocations";
            }
            if (gradientDirection == null) {
                missing += " gradientDirection";
            }
            if (shouldDrawLines == null) {
                missing += " shouldDrawLines";
            }
            if (shouldDrawArea == null) {
                missing += " shouldDrawArea";
            }
            // Construction goes ahead only when no name was collected.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // gradientDirection, shouldDrawLines and shouldDrawArea are unboxed here, which cannot
            // meet null because the checks above would already have thrown.
            return new BarColumnStyleValuesForRendering(
                    areaColors,
                    areaColorsBelowBaseline,
                    areaColorGradients,
                    areaColorGradientsBelowBaseline,
                    lineColors,
                    lineColorsBelowBaseline,
                    lineWidths,
                    gradientStopsCounts,
                    gradientColors,
                    gradientLocations,
                    gradientDirection,
                    shouldDrawLines,
                    shouldDrawArea);
        }
    }

}
