// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a series: its data, title, legend flag, style, and the axes it is drawn against.
package com.rentavan.charts;

public abstract class Series<T extends SeriesStyle> {
    private final T style;
    DataAdapter<?, ?> dataAdapter;
    String title;
    boolean shownInLegend = true;
    Axis<?, ?> xAxis;
    Axis<?, ?> yAxis;

    Series(T style) {
        this.style = style;
    }

    public T getStyle() {
        return style;
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        dataAdapter = adapter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShownInLegend(boolean shown) {
        shownInLegend = shown;
    }
}
