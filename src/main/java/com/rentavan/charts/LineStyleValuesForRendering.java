/*
 * Bundles the line style values (line and fill colours above and below a baseline, gradient
 * settings, dashes, point colours and radii, and four draw flags) into one object that extends
 * SeriesDrawData. Each SeriesDrawData getter returns one field, and each builder setter writes one
 * field, but the setter and getter names that share a field often differ. A maintainer has to
 * follow the field, not the name. build reports every unset property by field name before the
 * private constructor, which rejects null arrays. equals and hashCode cover all twenty fields and
 * accept any SeriesDrawData for comparison.
 */
package com.rentavan.charts;

import java.util.Arrays;

/**
 * The field names describe line styling while the inherited accessor names do not; the one-to-one
 * field each accessor and setter touches is the only link between the two.
 */
final class LineStyleValuesForRendering extends SeriesDrawData {

    /**
     * The twenty getters follow the field declaration order one for one: getStartIndex returns
     * lineColor, getEndIndex returns lineColorBelowBaseline, and so on down to hasAreaPoints
     * returning shouldDrawInnerPoints.
     */
    @Override
    final int getStartIndex() {
        return this.lineColor;
    }

    @Override
    final int getEndIndex() {
        return this.lineColorBelowBaseline;
    }

    @Override
    final int getFirstIndex() {
        return this.fillColor;
    }

    @Override
    final int getLastIndex() {
        return this.fillColorBelowBaseline;
    }

    @Override
    final int getCount() {
        return this.fillGradientColor;
    }

    @Override
    final int getStride() {
        return this.fillGradientBelowBaseline;
    }

    @Override
    final float getWidth() {
        // lineWidth is the only float scalar, and equals and hashCode handle it through its bit
        // pattern.
        return this.lineWidth;
    }

    @Override
    final int getLineCount() {
        return this.gradientStopsCount;
    }

    @Override
    final int[] getDrawOrder() {
        // Returns the stored array, not a copy, so writes through it change this object.
        return this.gradientColors;
    }

    @Override
    final float[] getPoints() {
        return this.gradientLocations;
    }

    @Override
    final int getMode() {
        return this.gradientDirection;
    }

    @Override
    final float[] getBaseline() {
        return this.lineDashes;
    }

    @Override
    final boolean hasLine() {
        return this.shouldDrawLine;
    }

    @Override
    final boolean isFilled() {
        return this.shouldDrawArea;
    }

    @Override
    final int[] getIndices() {
        return this.pointColors;
    }

    @Override
    final int[] getAreaIndices() {
        return this.pointInnerColors;
    }

    @Override
    final float[] getPointRadii() {
        return this.pointRadii;
    }

    @Override
    final float[] getAreaBaseline() {
        return this.pointInnerRadii;
    }

    @Override
    final boolean hasDataPoints() {
        return this.shouldDrawPoints;
    }

    @Override
    final boolean hasAreaPoints() {
        return this.shouldDrawInnerPoints;
    }

    /**
     * The int, float and boolean fields take any value and are never checked. Only the six array
     * fields are guarded against null.
     */
    private final int lineColor;

    private final int lineColorBelowBaseline;

    private final int fillColor;

    private final int fillColorBelowBaseline;

    private final int fillGradientColor;

    private final int fillGradientBelowBaseline;

    private final float lineWidth;

    private final int gradientStopsCount;

    private final int[] gradientColors;

    private final float[] gradientLocations;

    private final int gradientDirection;

    private final float[] lineDashes;

    private final boolean shouldDrawLine;

    private final boolean shouldDrawArea;

    private final int[] pointColors;

    private final int[] pointInnerColors;

    private final float[] pointRadii;

    private final float[] pointInnerRadii;

    private final boolean shouldDrawPoints;

    private final boolean shouldDrawInnerPoints;

    /**
     * Private, reached only from build. The scalars are assigned unchecked, and each array is
     * null-checked just before its assignment, so the first null array in parameter order throws a
     * NullPointerException naming it.
     */
    private LineStyleValuesForRendering(
            int lineColor,
            int lineColorBelowBaseline,
            int fillColor,
            int fillColorBelowBaseline,
            int fillGradientColor,
            int fillGradientBelowBaseline,
            float lineWidth,
            int gradientStopsCount,
            int[] gradientColors,
            float[] gradientLocations,
            int gradientDirection,
            float[] lineDashes,
            boolean shouldDrawLine,
            boolean shouldDrawArea,
            int[] pointColors,
            int[] pointInnerColors,
            float[] pointRadii,
            float[] pointInnerRadii,
            boolean shouldDrawPoints,
            boolean shouldDrawInnerPoints) {
        this.lineColor = lineColor;
        this.lineColorBelowBaseline = lineColorBelowBaseline;
        this.fillColor = fillColor;
        this.fillColorBelowBaseline = fillColorBelowBaseline;
        this.fillGradientColor = fillGradientColor;
        this.fillGradientBelowBaseline = fillGradientBelowBaseline;
        this.lineWidth = lineWidth;
        this.gradientStopsCount = gradientStopsCount;
        if (gradientColors == null) {
            throw new NullPointerException("Null gradientColors");
        }
        this.gradientColors = gradientColors;
        if (gradientLocations == null) {
            throw new NullPointerException("Null gradientLocations");
        }
        this.gradientLocations = gradientLocations;
        this.gradientDirection = gradientDirection;
        if (lineDashes == null) {
            throw new NullPointerException("Null lineDashes");
        }
        this.lineDashes = lineDashes;
        this.shouldDrawLine = shouldDrawLine;
        this.shouldDrawArea = shouldDrawArea;
        if (pointColors == null) {
            throw new NullPointerException("Null pointColors");
        }
        this.pointColors = pointColors;
        if (pointInnerColors == null) {
            throw new NullPointerException("Null pointInnerColors");
        }
        this.pointInnerColors = pointInnerColors;
        if (pointRadii == null) {
            throw new NullPointerException("Null pointRadii");
        }
        this.pointRadii = pointRadii;
        if (pointInnerRadii == null) {
            throw new NullPointerException("Null pointInnerRadii");
        }
        this.pointInnerRadii = pointInnerRadii;
        this.shouldDrawPoints = shouldDrawPoints;
        this.shouldDrawInnerPoints = shouldDrawInnerPoints;
    }

    @Override
    public final String toString() {
        // Prints fields under their own names, not the getter names, with arrays expanded through
        // Arrays.toString.
        return "LineStyleValuesForRendering{"
                + "lineColor=" + lineColor + ", "
                + "lineColorBelowBaseline=" + lineColorBelowBaseline + ", "
                + "fillColor=" + fillColor + ", "
                + "fillColorBelowBaseline=" + fillColorBelowBaseline + ", "
                + "fillGradientColor=" + fillGradientColor + ", "
                + "fillGradientBelowBaseline=" + fillGradientBelowBaseline + ", "
                + "lineWidth=" + lineWidth + ", "
                + "gradientStopsCount=" + gradientStopsCount + ", "
                + "gradientColors=" + Arrays.toString(gradientColors) + ", "
                + "gradientLocations=" + Arrays.toString(gradientLocations) + ", "
                + "gradientDirection=" + gradientDirection + ", "
                + "lineDashes=" + Arrays.toString(lineDashes) + ", "
                + "shouldDrawLine=" + shouldDrawLine + ", "
                + "shouldDrawArea=" + shouldDrawArea + ", "
                + "pointColors=" + Arrays.toString(pointColors) + ", "
                + "pointInnerColors=" + Arrays.toString(pointInnerColors) + ", "
                + "pointRadii=" + Arrays.toString(pointRadii) + ", "
                + "pointInnerRadii=" + Arrays.toString(pointInnerRadii) + ", "
                + "shouldDrawPoints=" + shouldDrawPoints + ", "
                + "shouldDrawInnerPoints=" + shouldDrawInnerPoints
                + "}";
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any SeriesDrawData can match; null and other types give false.
        if (o instanceof SeriesDrawData) {
            SeriesDrawData that = (SeriesDrawData) o;
            // Each field is paired with the getter that returns it, so the comparison follows the
            // getter-to-field mapping. Floats compare by floatToIntBits, so NaN equals NaN while
            // 0.0f and -0.0f differ. Arrays are read directly from this class or through getters
            // from others, and are compared by contents.
            return (this.lineColor == that.getStartIndex())
                 && (this.lineColorBelowBaseline == that.getEndIndex())
                 && (this.fillColor == that.getFirstIndex())
                 && (this.fillColorBelowBaseline == that.getLastIndex())
                 && (this.fillGradientColor == that.getCount())
                 && (this.fillGradientBelowBaseline == that.getStride())
                 && (Float.floatToIntBits(this.lineWidth) == Float.floatToIntBits(that.getWidth()))
                 && (this.gradientStopsCount == that.getLineCount())
                 && Arrays.equals(this.gradientColors, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).gradientColors : that.getDrawOrder())
                 && Arrays.equals(this.gradientLocations, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).gradientLocations : that.getPoints())
                 && (this.gradientDirection == that.getMode())
                 && Arrays.equals(this.lineDashes, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).lineDashes : that.getBaseline())
                 && (this.shouldDrawLine == that.hasLine())
                 && (this.shouldDrawArea == that.isFilled())
                 && Arrays.equals(this.pointColors, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).pointColors : that.getIndices())
                 && Arrays.equals(this.pointInnerColors, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).pointInnerColors : that.getAreaIndices())
                 && Arrays.equals(this.pointRadii, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).pointRadii : that.getPointRadii())
                 && Arrays.equals(this.pointInnerRadii, (that instanceof LineStyleValuesForRendering) ? ((LineStyleValuesForRendering) that).pointInnerRadii : that.getAreaBaseline())
                 && (this.shouldDrawPoints == that.hasDataPoints())
                 && (this.shouldDrawInnerPoints == that.hasAreaPoints());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiply by 1000003 and XOR each field's hash, in field order. Objects that are equal by
        // the rules above produce the same value.
        int h = 1;
        h *= 1000003;
        h ^= lineColor;
        h *= 1000003;
        h ^= lineColorBelowBaseline;
        h *= 1000003;
        h ^= fillColor;
        h *= 1000003;
        h ^= fillColorBelowBaseline;
        h *= 1000003;
        h ^= fillGradientColor;
        h *= 1000003;
        h ^= fillGradientBelowBaseline;
        h *= 1000003;
        // Uses the same bit pattern that equals compares, which keeps hashing consistent with
        // equality for NaN and signed zero.
        h ^= Float.floatToIntBits(lineWidth);
        h *= 1000003;
        h ^= gradientStopsCount;
        h *= 1000003;
        h ^= Arrays.hashCode(gradientColors);
        h *= 1000003;
        h ^= Arrays.hashCode(gradientLocations);
        h *= 1000003;
        h ^= gradientDirection;
        h *= 1000003;
        h ^= Arrays.hashCode(lineDashes);
        h *= 1000003;
        h ^= shouldDrawLine ? 1231 : 1237;
        h *= 1000003;
        h ^= shouldDrawArea ? 1231 : 1237;
        h *= 1000003;
        h ^= Arrays.hashCode(pointColors);
        h *= 1000003;
        h ^= Arrays.hashCode(pointInnerColors);
        h *= 1000003;
        h ^= Arrays.hashCode(pointRadii);
        h *= 1000003;
        h ^= Arrays.hashCode(pointInnerRadii);
        h *= 1000003;
        h ^= shouldDrawPoints ? 1231 : 1237;
        h *= 1000003;
        h ^= shouldDrawInnerPoints ? 1231 : 1237;
        return h;
    }

    /**
     * Setters also fill the fields in declaration order, but under names that often differ from
     * the getters reading those fields back. Each setter's comment below names the getter that
     * returns its value.
     */
    static final class Builder extends SeriesDrawData.Builder {
        /**
         * Boxed types let build tell a never-called setter (null) from an explicit 0, 0f or false.
         */
        private Integer lineColor;
        private Integer lineColorBelowBaseline;
        private Integer fillColor;
        private Integer fillColorBelowBaseline;
        private Integer fillGradientColor;
        private Integer fillGradientBelowBaseline;
        private Float lineWidth;
        private Integer gradientStopsCount;
        private int[] gradientColors;
        private float[] gradientLocations;
        private Integer gradientDirection;
        private float[] lineDashes;
        private Boolean shouldDrawLine;
        private Boolean shouldDrawArea;
        private int[] pointColors;
        private int[] pointInnerColors;
        private float[] pointRadii;
        private float[] pointInnerRadii;
        private Boolean shouldDrawPoints;
        private Boolean shouldDrawInnerPoints;
        @Override
        public final SeriesDrawData.Builder setStartIndex(int startIndex) {
            // Fills lineColor, which getStartIndex returns.
            this.lineColor = startIndex;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setCount(int count) {
            // Fills lineColorBelowBaseline, which getEndIndex returns. For example, setCount(5)
            // followed by build().getEndIndex() gives 5, while getCount returns what setOrder
            // stored.
            this.lineColorBelowBaseline = count;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setStride(int stride) {
            // Fills fillColor, which getFirstIndex returns.
            this.fillColor = stride;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setLineCount(int lineCount) {
            // Fills fillColorBelowBaseline, which getLastIndex returns.
            this.fillColorBelowBaseline = lineCount;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setOrder(int order) {
            // Fills fillGradientColor, which getCount returns.
            this.fillGradientColor = order;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setMode(int mode) {
            // Fills fillGradientBelowBaseline, which getStride returns, not getMode.
            this.fillGradientBelowBaseline = mode;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setWidth(float width) {
            // Fills lineWidth, which getWidth returns.
            this.lineWidth = width;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setEndIndex(int endIndex) {
            // Fills gradientStopsCount, which getLineCount returns, not getEndIndex.
            this.gradientStopsCount = endIndex;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setIndices(int[] indices) {
            // Fills gradientColors, which getDrawOrder returns.
            this.gradientColors = indices;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setPoints(float[] points) {
            // Fills gradientLocations, which getPoints returns.
            this.gradientLocations = points;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setFirstIndex(int firstIndex) {
            // Fills gradientDirection, which getMode returns.
            this.gradientDirection = firstIndex;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setBaseline(float[] baseline) {
            // Fills lineDashes, which getBaseline returns.
            this.lineDashes = baseline;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setFilled(boolean filled) {
            // Fills shouldDrawLine, which hasLine returns, not isFilled.
            this.shouldDrawLine = filled;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setVisible(boolean visible) {
            // Fills shouldDrawArea, which isFilled returns.
            this.shouldDrawArea = visible;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setAreaIndices(int[] areaIndices) {
            // Fills pointColors, which getIndices returns, not getAreaIndices.
            this.pointColors = areaIndices;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setDrawOrder(int[] drawOrder) {
            // Fills pointInnerColors, which getAreaIndices returns.
            this.pointInnerColors = drawOrder;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setAreaPoints(float[] areaPoints) {
            // Fills pointRadii, which getPointRadii returns.
            this.pointRadii = areaPoints;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setAreaBaseline(float[] areaBaseline) {
            // Fills pointInnerRadii, which getAreaBaseline returns.
            this.pointInnerRadii = areaBaseline;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setLine(boolean line) {
            // Fills shouldDrawPoints, which hasDataPoints returns.
            this.shouldDrawPoints = line;
            return this;
        }
        @Override
        public final SeriesDrawData.Builder setAreaLine(boolean areaLine) {
            // Fills shouldDrawInnerPoints, which hasAreaPoints returns.
            this.shouldDrawInnerPoints = areaLine;
            return this;
        }
        @Override
        public final SeriesDrawData build() {
            // Missing properties are reported by field name, not setter name. For example, never
            // calling setCount yields "Missing required properties: lineColorBelowBaseline".
            String missing = "";
            if (lineColor == null) {
                missing += " lineColor";
            }
            if (lineColorBelowBaseline == null) {
                missing += " lineColorBelowBaseline";
            }
            if (fillColor == null) {
                missing += " fillColor";
            }
            if (fillColorBelowBaseline == null) {
                missing += " fillColorBelowBaseline";
            }
            if (fillGradientColor == null) {
                missing += " fillGradientColor";
            }
            if (fillGradientBelowBaseline == null) {
                missing += " fillGradientBelowBaseline";
            }
            if (lineWidth == null) {
                missing += " lineWidth";
            }
            if (gradientStopsCount == null) {
                missing += " gradientStopsCount";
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
            if (lineDashes == null) {
                missing += " lineDashes";
            }
            if (shouldDrawLine == null) {
                missing += " shouldDrawLine";
            }
            if (shouldDrawArea == null) {
                missing += " shouldDrawArea";
            }
            if (pointColors == null) {
                missing += " pointColors";
            }
            if (pointInnerColors == null) {
                missing += " pointInnerColors";
            }
            if (pointRadii == null) {
                missing += " pointRadii";
            }
            if (pointInnerRadii == null) {
                missing += " pointInnerRadii";
            }
            if (shouldDrawPoints == null) {
                missing += " shouldDrawPoints";
            }
            if (shouldDrawInnerPoints == null) {
                missing += " shouldDrawInnerPoints";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The boxed scalars are unboxed here. None can be null at this point, since any unset
            // one has already caused the IllegalStateException above.
            return new LineStyleValuesForRendering(
                    lineColor,
                    lineColorBelowBaseline,
                    fillColor,
                    fillColorBelowBaseline,
                    fillGradientColor,
                    fillGradientBelowBaseline,
                    lineWidth,
                    gradientStopsCount,
                    gradientColors,
                    gradientLocations,
                    gradientDirection,
                    lineDashes,
                    shouldDrawLine,
                    shouldDrawArea,
                    pointColors,
                    pointInnerColors,
                    pointRadii,
                    pointInnerRadii,
                    shouldDrawPoints,
                    shouldDrawInnerPoints);
        }
    }

}
