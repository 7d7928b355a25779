// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// how the points of a line series are marked.
package com.rentavan.charts;

import android.graphics.Color;

public class PointStyle {
    boolean pointsShown;
    int color = Color.BLACK;
    int innerColor = Color.BLACK;
    float radius = 2f;

    public PointStyle() {
    }

    public void setPointsShown(boolean shown) {
        pointsShown = shown;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setInnerColor(int color) {
        innerColor = color;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getColor() {
        return color;
    }

    public int getInnerColor() {
        return innerColor;
    }

    public float getRadius() {
        return radius;
    }

    /** The inner mark is half the outer one. */
    public float getInnerRadius() {
        return radius / 2f;
    }

    /** No separate colours below a baseline are kept: the point colours serve. */
    public int getColorBelowBaseline() {
        return color;
    }

    public int getInnerColorBelowBaseline() {
        return innerColor;
    }
}
