// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the chart view. It keeps the axes (the first of each direction is the primary one), the series
// and the annotations, draws them plainly with a Canvas, reports double taps, long touches and
// swipes to the gesture listener, and makes snapshot bitmaps.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Holds axes, series and annotations and turns touches and drawing into plain Canvas calls. The
 * first axis in each list is primary, and addSeries ties a non-pie series to the primaries of that
 * moment. A touch down posts a long-touch runnable after the timeout; moving past the touch slop
 * cancels it and starts a swipe. The up then reports a long-touch up, a swipe end (horizontal when
 * x travel is at least y travel) or a single touch up. onDraw paints backgrounds, then only pies
 * when any pie series exists; otherwise the primary axes, annotations behind, lines, annotations
 * in front, and the two axis lines.
 */
public class ChartView extends FrameLayout implements ShinobiChart {
    final List<Axis<?, ?>> xAxes = new NonNullList<Axis<?, ?>>();
    final List<Axis<?, ?>> yAxes = new NonNullList<Axis<?, ?>>();
    final List<Series<?>> series = new NonNullList<Series<?>>();
    private final Crosshair crosshair = new Crosshair();
    private final ChartStyle style = new ChartStyle();
    private final AnnotationsManager annotationsManager = new AnnotationsManager();
    private final Legend legend;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;
    private final int touchSlop;

    private OnGestureListener gestureListener;
    private OnSnapshotDoneListener snapshotListener;
    private int longTouchTimeout = ViewConfiguration.getLongPressTimeout();
    private PointF touchStart;
    private boolean longTouched;
    private boolean swiped;

    private final Runnable longTouch = new Runnable() {
        @Override
        public void run() {
            longTouched = true;
            if (gestureListener != null) {
                gestureListener.onLongTouchDown(ChartView.this, touchStart);
            }
        }
    };

    public ChartView(Context context) {
        super(context);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        legend = new Legend(context, this);
        addView(legend, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                if (gestureListener != null) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        gestureListener.onDoubleTapDown(ChartView.this, new PointF(e.getX(), e.getY()));
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        gestureListener.onDoubleTapUp(ChartView.this, new PointF(e.getX(), e.getY()));
                    }
                }
                return true;
            }
        });
        detector.setIsLongpressEnabled(false);
    }

    // ----- ShinobiChart

    @Override
    public Crosshair getCrosshair() {
        return crosshair;
    }

    @Override
    public void setLongTouchTimeout(int milliseconds) {
        longTouchTimeout = milliseconds;
    }

    @Override
    public void setOnSnapshotDoneListener(OnSnapshotDoneListener listener) {
        snapshotListener = listener;
    }

    @Override
    public Legend getLegend() {
        return legend;
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public void addXAxis(Axis<?, ?> axis) {
        axis.horizontal = true;
        xAxes.add(axis);
        invalidate();
    }

    @Override
    public void addYAxis(Axis<?, ?> axis) {
        axis.horizontal = false;
        yAxes.add(axis);
        invalidate();
    }

    /** Makes the axis the primary x axis. */
    @Override
    public void setXAxis(Axis<?, ?> axis) {
        axis.horizontal = true;
        xAxes.remove(axis);
        xAxes.add(0, axis);
        invalidate();
    }

    @Override
    public Axis<?, ?> getXAxis() {
        return xAxes.isEmpty() ? null : xAxes.get(0);
    }

    @Override
    public Axis<?, ?> getYAxis() {
        return yAxes.isEmpty() ? null : yAxes.get(0);
    }

    /** A line series is drawn against the primary axes of the moment it is added. */
    @Override
    public void addSeries(Series<?> s) {
        if (!(s instanceof PieSeries)) {
            s.xAxis = getXAxis();
            s.yAxis = getYAxis();
            if (s.xAxis != null) {
                s.xAxis.series.add(s);
            }
            if (s.yAxis != null) {
                s.yAxis.series.add(s);
            }
        }
        series.add(s);
        legend.update();
        invalidate();
    }

    @Override
    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    @Override
    public void redrawChart() {
        legend.update();
        invalidate();
    }

    /** The plot area inside the room left for the axes' labels and titles. */
    @Override
    public Rect getPlotAreaRect() {
        if (hasPie()) {
            return new Rect((int) dp(8), (int) dp(8), Math.max(getWidth() - (int) dp(8), 0), Math.max(getHeight() - (int) dp(8), 0));
        }
        return new Rect((int) dp(52), (int) dp(8), Math.max(getWidth() - (int) dp(12), 0), Math.max(getHeight() - (int) dp(40), 0));
    }

    /** Draws the chart into a bitmap and hands it to the snapshot listener. */
    @Override
    public void requestSnapshot() {
        post(new Runnable() {
            @Override
            public void run() {
                final Bitmap snapshot = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
                draw(new Canvas(snapshot));
                if (snapshotListener != null) {
                    snapshotListener.onSnapshotDone(snapshot);
                }
            }
        });
    }

    // ----- layout and touch

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final Rect plot = getPlotAreaRect();
        final int x = plot.left + (int) dp(4);
        final int y = plot.top + (int) dp(4);
        legend.layout(x, y, x + legend.getMeasuredWidth(), y + legend.getMeasuredHeight());
    }

    /** A long click (from accessibility, or on a legend row) is a long touch at the plot centre. */
    @Override
    public boolean performLongClick() {
        if (gestureListener != null) {
            final Rect plot = getPlotAreaRect();
            gestureListener.onLongTouchDown(this, new PointF(plot.exactCenterX(), plot.exactCenterY()));
            return true;
        }
        return super.performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        final PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStart = point;
                longTouched = false;
                swiped = false;
                postDelayed(longTouch, longTouchTimeout);
                if (gestureListener != null) {
                    gestureListener.onSingleTouchDown(this, point);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStart != null && !longTouched
                        && Math.hypot(point.x - touchStart.x, point.y - touchStart.y) > touchSlop) {
                    removeCallbacks(longTouch);
                    swiped = true;
                }
                if (swiped && gestureListener != null) {
                    gestureListener.onSwipe(this, touchStart, point);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longTouch);
                if (gestureListener != null) {
                    if (longTouched) {
                        gestureListener.onLongTouchUp(this, point);
                    } else if (swiped) {
                        gestureListener.onSwipeEnd(this, touchStart, Math.abs(point.x - touchStart.x) >= Math.abs(point.y - touchStart.y), point);
                    } else {
                        gestureListener.onSingleTouchUp(this, point);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longTouch);
                break;
            default:
                break;
        }
        return true;
    }

    // ----- drawing

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private boolean hasPie() {
        for (Series<?> s : series) {
            if (s instanceof PieSeries) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.backgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(style.canvasBackgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        final Rect plot = getPlotAreaRect();
        paint.setColor(style.plotAreaBackgroundColor);
        canvas.drawRect(plot, paint);

        if (hasPie()) {
            for (Series<?> s : series) {
                if (s instanceof PieSeries) {
                    drawPie(canvas, plot, (PieSeries) s);
                }
            }
            return;
        }

        final Axis<?, ?> xAxis = getXAxis();
        final Axis<?, ?> yAxis = getYAxis();
        drawAxis(canvas, plot, xAxis, true);
        drawAxis(canvas, plot, yAxis, false);

        canvas.save();
        canvas.clipRect(plot);
        drawAnnotations(canvas, plot, Annotation.Position.BEHIND_DATA);
        for (Series<?> s : series) {
            if (s instanceof LineSeries) {
                drawLine(canvas, plot, (LineSeries) s);
            }
        }
        drawAnnotations(canvas, plot, Annotation.Position.IN_FRONT_OF_DATA);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(0xff000000);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
    }

    /** Maps an axis value to a pixel along the plot area; NaN when the axis shows nothing. */
    private static float toPixel(Axis<?, ?> axis, double value, Rect plot) {
        final double[] range = axis == null ? null : axis.displayedRange();
        if (range == null) {
            return Float.NaN;
        }
        final double f = (value - range[0]) / (range[1] - range[0]);
        return axis.horizontal ? (float) (plot.left + f * plot.width()) : (float) (plot.bottom - f * plot.height());
    }

    private void drawAxis(Canvas canvas, Rect plot, Axis<?, ?> axis, boolean horizontal) {
        if (axis == null) {
            return;
        }
        final AxisStyle axisStyle = axis.getStyle();
        final double[] range = axis.displayedRange();
        if (range != null) {
            final double[] ticks = axis.ticks(range[0], range[1]);
            paint.setTextSize(dp(axisStyle.getTickStyle().labelTextSize));
            for (int i = 0; i < ticks.length; i++) {
                final float p = toPixel(axis, ticks[i], plot);
                if (axisStyle.getGridStripeStyle().gridStripesShown && i % 2 == 0 && i + 1 < ticks.length) {
                    final float q = toPixel(axis, ticks[i + 1], plot);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x0c000000);
                    canvas.drawRect(horizontal ? new RectF(p, plot.top, q, plot.bottom) : new RectF(plot.left, q, plot.right, p), paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                if (axisStyle.getGridlineStyle().gridlinesShown) {
                    paint.setColor(axisStyle.getGridlineStyle().lineColor);
                    if (horizontal) {
                        canvas.drawLine(p, plot.top, p, plot.bottom, paint);
                    } else {
                        canvas.drawLine(plot.left, p, plot.right, p, paint);
                    }
                }
                paint.setColor(axisStyle.getTickStyle().lineColor);
                paint.setStyle(Paint.Style.FILL);
                final String label = axis.formatLabel(ticks[i]);
                if (horizontal) {
                    canvas.drawLine(p, plot.bottom, p, plot.bottom + dp(4), paint);
                    paint.setColor(0xff000000);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, p, plot.bottom + dp(4) + paint.getTextSize(), paint);
                } else {
                    canvas.drawLine(plot.left - dp(4), p, plot.left, p, paint);
                    paint.setColor(0xff000000);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, plot.left - dp(6), p + paint.getTextSize() / 3, paint);
                }
            }
        }
        if (axis.title != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            paint.setTextSize(dp(axisStyle.getTitleStyle().textSize));
            paint.setTextAlign(Paint.Align.CENTER);
            if (horizontal) {
                canvas.drawText(axis.title, plot.centerX(), getHeight() - dp(4), paint);
            } else {
                canvas.save();
                canvas.rotate(-90, dp(4) + paint.getTextSize(), plot.centerY());
                canvas.drawText(axis.title, dp(4) + paint.getTextSize(), plot.centerY(), paint);
                canvas.restore();
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawAnnotations(Canvas canvas, Rect plot, Annotation.Position position) {
        paint.setStyle(Paint.Style.FILL);
        for (Annotation a : annotationsManager.annotations) {
            if (a.position != position) {
                continue;
            }
            final float left = toPixel(a.xAxis, a.xAxis.toDouble(a.xRange.getMinimum()), plot);
            final float right = toPixel(a.xAxis, a.xAxis.toDouble(a.xRange.getMaximum()), plot);
            final float bottom = toPixel(a.yAxis, a.yAxis.toDouble(a.yRange.getMinimum()), plot);
            final float top = toPixel(a.yAxis, a.yAxis.toDouble(a.yRange.getMaximum()), plot);
            if (Float.isNaN(left) || Float.isNaN(top)) {
                continue;
            }
            paint.setColor(a.getStyle().getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    private void drawLine(Canvas canvas, Rect plot, LineSeries s) {
        if (s.dataAdapter == null || s.xAxis == null || s.yAxis == null) {
            return;
        }
        final LineSeriesStyle lineStyle = s.getStyle();
        final PointStyle pointStyle = lineStyle.getPointStyle();
        final Path path = new Path();
        boolean started = false;
        final List<? extends Data<?, ?>> points = s.dataAdapter.getDataPointsForDisplay();
        final float[] xs = new float[points.size()];
        final float[] ys = new float[points.size()];
        for (int i = 0; i < points.size(); i++) {
            final Data<?, ?> d = points.get(i);
            xs[i] = d.getX() == null ? Float.NaN : toPixel(s.xAxis, s.xAxis.toDouble(d.getX()), plot);
            ys[i] = d.getY() == null ? Float.NaN : toPixel(s.yAxis, s.yAxis.toDouble(d.getY()), plot);
            if (Float.isNaN(xs[i]) || Float.isNaN(ys[i])) {
                continue;
            }
            if (started) {
                path.lineTo(xs[i], ys[i]);
            } else {
                path.moveTo(xs[i], ys[i]);
                started = true;
            }
        }
        if (lineStyle.lineShown) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(lineStyle.lineWidth));
            paint.setColor(lineStyle.lineColor);
            canvas.drawPath(path, paint);
        }
        if (pointStyle != null && pointStyle.pointsShown) {
            // The renderer doubles the radius it is given the scale for, so half the density gives dp.
            final float scale = getResources().getDisplayMetrics().density / 2f;
            final PointStyleRenderer renderer = PointStyleRenderer.NORMAL;
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < xs.length; i++) {
                if (Float.isNaN(xs[i]) || Float.isNaN(ys[i])) {
                    continue;
                }
                if (renderer.hasOuter(pointStyle, scale)) {
                    paint.setColor(renderer.getColor(pointStyle));
                    canvas.drawCircle(xs[i], ys[i], renderer.getRadius(pointStyle, scale), paint);
                }
                if (renderer.hasInner(pointStyle, scale)) {
                    paint.setColor(renderer.getInnerColor(pointStyle));
                    canvas.drawCircle(xs[i], ys[i], renderer.getInnerRadius(pointStyle, scale), paint);
                }
            }
        }
    }

    private void drawPie(Canvas canvas, Rect plot, PieSeries pie) {
        if (pie.dataAdapter == null) {
            return;
        }
        double total = 0;
        for (int i = 0; i < pie.dataAdapter.size(); i++) {
            final Object y = pie.dataAdapter.get(i).getY();
            total += y == null ? 0 : Math.max(0, ((Number) y).doubleValue());
        }
        if (total <= 0) {
            return;
        }
        final float radius = Math.min(plot.width(), plot.height()) * 0.4f;
        final RectF oval = new RectF(plot.centerX() - radius, plot.centerY() - radius, plot.centerX() + radius, plot.centerY() + radius);
        float start = -90f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < pie.dataAdapter.size(); i++) {
            final Object y = pie.dataAdapter.get(i).getY();
            final float sweep = (float) (360d * (y == null ? 0 : Math.max(0, ((Number) y).doubleValue())) / total);
            paint.setColor(pie.sliceColor(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
