// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the legend's look (sizes in dp).
package com.rentavan.charts;

import android.graphics.Color;
import android.view.Gravity;

public class LegendStyle {
    int backgroundColor = Color.TRANSPARENT;
    float symbolCornerRadius;
    float symbolWidth = 12f;
    float textSize = 12f;
    int textAlignment = Gravity.START;
    float symbolLabelGap = 4f;
    float rowVerticalMargin = 2f;
    float borderWidth = 1f;
    float padding = 4f;
    Legend.SymbolAlignment symbolAlignment = Legend.SymbolAlignment.LEFT;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setSymbolCornerRadius(float radius) {
        symbolCornerRadius = radius;
    }

    public void setSymbolWidth(float width) {
        symbolWidth = width;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextAlignment(int alignment) {
        textAlignment = alignment;
    }

    public void setSymbolLabelGap(float gap) {
        symbolLabelGap = gap;
    }

    public void setRowVerticalMargin(float margin) {
        rowVerticalMargin = margin;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setSymbolAlignment(Legend.SymbolAlignment alignment) {
        symbolAlignment = alignment;
    }
}
