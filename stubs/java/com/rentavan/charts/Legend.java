// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the legend, a child view of the chart with one row (a colour symbol and a label) for each series
// shown in it, or for each slice of a pie.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Legend extends LinearLayout {
    public enum Placement {
        INSIDE_PLOT_AREA
    }

    public enum Position {
        TOP_LEFT
    }

    public enum SymbolAlignment {
        LEFT
    }

    /** A row of the legend; a long click on it is a long touch on the chart. */
    static final class Row extends TextView {
        private final ChartView chart;

        Row(Context context, ChartView chart) {
            super(context);
            this.chart = chart;
        }

        @Override
        public boolean performLongClick() {
            return chart.performLongClick();
        }
    }

    private final ChartView chart;
    private final LegendStyle style = new LegendStyle();
    Placement placement = Placement.INSIDE_PLOT_AREA;
    Position position = Position.TOP_LEFT;
    int maxSeriesPerRow;

    Legend(Context context, ChartView chart) {
        super(context);
        this.chart = chart;
        setOrientation(VERTICAL);
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setMaxSeriesPerRow(int max) {
        maxSeriesPerRow = max;
    }

    public LegendStyle getStyle() {
        return style;
    }

    /** Rebuilds the rows from the chart's series and the current style. */
    void update() {
        removeAllViews();
        setBackgroundColor(style.backgroundColor);
        for (Series<?> s : chart.series) {
            if (!s.shownInLegend) {
                continue;
            }
            if (s instanceof PieSeries) {
                if (s.dataAdapter != null) {
                    for (int i = 0; i < s.dataAdapter.size(); i++) {
                        addRow(String.valueOf(s.dataAdapter.get(i).getX()), ((PieSeries) s).sliceColor(i));
                    }
                }
            } else if (s instanceof LineSeries) {
                addRow(s.title == null ? "" : s.title, ((LineSeries) s).getStyle().lineColor);
            }
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void addRow(String label, int color) {
        final TextView row = new Row(getContext(), chart);
        final GradientDrawable symbol = new GradientDrawable();
        symbol.setColor(color);
        symbol.setCornerRadius(dp(style.symbolCornerRadius));
        symbol.setSize((int) dp(style.symbolWidth), (int) dp(style.symbolWidth));
        row.setCompoundDrawablesWithIntrinsicBounds(symbol, null, null, null);
        row.setCompoundDrawablePadding((int) dp(style.symbolLabelGap));
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.textSize);
        row.setTextColor(0xff000000);
        row.setGravity(style.textAlignment | android.view.Gravity.CENTER_VERTICAL);
        final int pad = (int) dp(style.padding);
        row.setPadding(pad, (int) dp(style.rowVerticalMargin) / 2, pad, (int) dp(style.rowVerticalMargin) / 2);
        row.setText(label);
        addView(row);
    }
}
