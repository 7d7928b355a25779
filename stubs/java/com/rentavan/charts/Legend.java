// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the legend, a child view of the chart listing the series shown in it (slices, for a pie).
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Legend extends View {
    public enum Placement {
        INSIDE_PLOT_AREA
    }

    public enum Position {
        TOP_LEFT
    }

    public enum SymbolAlignment {
        LEFT
    }

    private final ChartView chart;
    private final LegendStyle style = new LegendStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Placement placement = Placement.INSIDE_PLOT_AREA;
    Position position = Position.TOP_LEFT;
    int maxSeriesPerRow;

    Legend(Context context, ChartView chart) {
        super(context);
        this.chart = chart;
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

    /** The rows shown: label and symbol colour of each series (or pie slice) shown in the legend. */
    List<Object[]> entries() {
        final List<Object[]> rows = new ArrayList<Object[]>();
        for (Series<?> s : chart.series) {
            if (!s.shownInLegend) {
                continue;
            }
            if (s instanceof PieSeries) {
                if (s.dataAdapter != null) {
                    for (int i = 0; i < s.dataAdapter.size(); i++) {
                        rows.add(new Object[] { String.valueOf(s.dataAdapter.get(i).getX()), ((PieSeries) s).sliceColor(i) });
                    }
                }
            } else if (s instanceof LineSeries) {
                rows.add(new Object[] { s.title == null ? "" : s.title, ((LineSeries) s).getStyle().lineColor });
            }
        }
        return rows;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(dp(style.textSize));
        final List<Object[]> rows = entries();
        float width = 0;
        for (Object[] row : rows) {
            width = Math.max(width, paint.measureText((String) row[0]));
        }
        final float pad = dp(style.padding);
        final float rowHeight = paint.getFontSpacing() + dp(style.rowVerticalMargin);
        final int w = rows.isEmpty() ? 0 : (int) Math.ceil(2 * pad + dp(style.symbolWidth) + dp(style.symbolLabelGap) + width);
        final int h = rows.isEmpty() ? 0 : (int) Math.ceil(2 * pad + rows.size() * rowHeight);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final List<Object[]> rows = entries();
        if (rows.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.backgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setTextSize(dp(style.textSize));
        final float pad = dp(style.padding);
        final float rowHeight = paint.getFontSpacing() + dp(style.rowVerticalMargin);
        final float symbol = dp(style.symbolWidth);
        float top = pad;
        for (Object[] row : rows) {
            final float middle = top + rowHeight / 2;
            paint.setColor((Integer) row[1]);
            canvas.drawRoundRect(new RectF(pad, middle - symbol / 2, pad + symbol, middle + symbol / 2),
                    dp(style.symbolCornerRadius), dp(style.symbolCornerRadius), paint);
            paint.setColor(0xff000000);
            canvas.drawText((String) row[0], pad + symbol + dp(style.symbolLabelGap), middle - (paint.ascent() + paint.descent()) / 2, paint);
            top += rowHeight;
        }
    }
}
