// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the styles of one axis, each made once and changed in place by the app.
package com.rentavan.charts;

public class AxisStyle {
    private final GridlineStyle gridlineStyle = new GridlineStyle();
    private final TickStyle tickStyle = new TickStyle();
    private final TitleStyle titleStyle = new TitleStyle();
    private final GridStripeStyle gridStripeStyle = new GridStripeStyle();

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public TitleStyle getTitleStyle() {
        return titleStyle;
    }

    public GridStripeStyle getGridStripeStyle() {
        return gridStripeStyle;
    }
}
