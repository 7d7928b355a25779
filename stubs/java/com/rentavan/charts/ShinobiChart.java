// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the chart as the app drives it. ChartView implements it.
package com.rentavan.charts;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

public interface ShinobiChart {

    /** Touch callbacks; points are in the chart view's coordinates, like getPlotAreaRect(). */
    interface OnGestureListener {
        void onSingleTouchDown(ShinobiChart chart, PointF point);

        void onSingleTouchUp(ShinobiChart chart, PointF point);

        void onDoubleTapDown(ShinobiChart chart, PointF point);

        void onDoubleTapUp(ShinobiChart chart, PointF point);

        void onLongTouchDown(ShinobiChart chart, PointF point);

        void onLongTouchUp(ShinobiChart chart, PointF point);

        void onSwipe(ShinobiChart chart, PointF start, PointF finish);

        void onSwipeEnd(ShinobiChart chart, PointF start, boolean horizontal, PointF finish);

        void onSecondTouchDown(ShinobiChart chart, PointF point1, PointF point2);

        void onSecondTouchUp(ShinobiChart chart, PointF point1, PointF point2);

        void onPinch(ShinobiChart chart, PointF point1, PointF point2, PointF center);

        void onPinchEnd(ShinobiChart chart, PointF center, boolean horizontal, PointF scale);
    }

    interface OnSnapshotDoneListener {
        void onSnapshotDone(Bitmap snapshot);
    }

    Crosshair getCrosshair();

    void setLongTouchTimeout(int milliseconds);

    void setOnSnapshotDoneListener(OnSnapshotDoneListener listener);

    Legend getLegend();

    ChartStyle getStyle();

    void setOnGestureListener(OnGestureListener listener);

    void addXAxis(Axis<?, ?> axis);

    void addYAxis(Axis<?, ?> axis);

    void setXAxis(Axis<?, ?> axis);

    Axis<?, ?> getXAxis();

    Axis<?, ?> getYAxis();

    Rect getPlotAreaRect();

    void requestSnapshot();

    void addSeries(Series<?> series);

    AnnotationsManager getAnnotationsManager();

    void redrawChart();
}
