// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// an axis title's text.
package com.rentavan.charts;

public class TitleStyle {
    float textSize = 12f;
    float padding;
    float margin;
    Title.Position position = Title.Position.CENTER;

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setPosition(Title.Position position) {
        this.position = position;
    }
}
