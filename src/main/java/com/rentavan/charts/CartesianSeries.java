package com.rentavan.charts;

/**
 * Base class for series that are plotted against an X and a Y axis.
 */
public abstract class CartesianSeries<T extends SeriesStyle> extends Series<T> {

    enum SeriesDirection {
        CROW_FLIES,
        HORIZONTAL,
        VERTICAL
    }

    boolean animating;

    CrosshairSettings crosshairSettings;

    boolean dirty;

    boolean needsLayout;

    final Orientation orientation;

    PointRenderer pointRenderer;

    boolean selected;

    boolean visible;

    private CartesianSeries<?> stackParent;

    private NumberRange primaryRange;

    private NumberRange secondaryRange;

    private int stackIndex;

    Object baseline = null;

    Integer stackId = null;

    boolean barStyled = false;


    /**
     * All state flags start false. createCrosshairSettings is abstract and runs from this
     * constructor, before subclass fields are initialised, so overrides must not read subclass
     * instance fields.
     */
    CartesianSeries(Orientation orientation, SeriesOptions<T> seriesOptions) {
        super(seriesOptions);
        this.dirty = false;
        this.needsLayout = false;
        this.animating = false;
        this.visible = false;
        this.barStyled = false;
        this.primaryRange = new NumberRange();
        this.secondaryRange = new NumberRange();
        this.orientation = orientation;
        this.crosshairSettings = createCrosshairSettings();
    }

    /**
     * stackCount is accepted but not stored.
     */
    void setStackInfo(int stackIndex, int stackCount, CartesianSeries<?> stackParent) {
        this.stackIndex = stackIndex;
        this.stackParent = stackParent;
    }


    int getStackIndex() {
        return this.stackIndex;
    }


    CartesianSeries<?> getStackParent() {
        return this.stackParent;
    }

    /**
     * Getter for the <code>baseline</code> property of this series, if present.
     * @return <code>baseline</code> object representing the baseline. Could be either an X or Y
     * value depending on the series orientation
     */
    public Object getBaseline() {
        return this.baseline;
    }

    /**
     * Setter for the <code>baseline</code> property of this series
     * @param baseline object corresponding to the <code>baseline</code> value
     */
    public void setBaseline(Object baseline) {
        // A horizontal series keeps its baseline on the Y axis, any other orientation on the X
        // axis. That axis's range is recalculated only when the axis is set.
        this.baseline = baseline;
        this.seriesDrawer.invalidate();
        Axis axis = this.orientation == Orientation.HORIZONTAL ? getYAxis() : getXAxis();
        if (axis != null) {
            axis.rangeCalculator.recalculate();
        }
    }

    /**
     * Method to invalidate layout for the series and trigger redraw-
     */
    @Override
    void invalidateLayout() {
        super.invalidateLayout();
        this.seriesDrawer.invalidate();
    }

    /**
     * Method to use by subclasses to react to attachment to a chart view model.
     */
    @Override
    void onSeriesAttached(ChartModel chartModel) {
        super.onSeriesAttached(chartModel);
        this.seriesDrawer.invalidate();
    }

    /**
     * Set an ID for this series that can be used by other series on the same axis to stack with this series.
     * A null value means it cannot be stacked with other series.
     * @param stackId An id that can be used to stack with other series using the same id
     */
    public void setStackId(Integer stackId) {
        // Null means the series is not stackable. Stacks are rebuilt only when the series belongs
        // to a group, and the update handler fires while the lock is still held.
        synchronized (ChartLock.lock) {
            this.stackId = stackId;
            this.seriesDrawer.invalidate();
            if (this.seriesGroup != null) {
                this.seriesGroup.updateStacks();
            }
            fireUpdateHandler();
        }
    }


    boolean hasStackParent() {
        return this.stackParent != null;
    }


    public Integer getStackId() {
        return this.stackId;
    }


    final NumberRange getPrimaryRange() {
        return this.primaryRange;
    }


    final NumberRange getSecondaryRange() {
        return this.secondaryRange;
    }


    /**
     * Returns copy() results, not the stored ranges.
     */
    NumberRange getAxisRange(Axis<?, ?> axis) {
        return (NumberRange) (axis.isXAxis() ? this.primaryRange.copy() : this.secondaryRange.copy());
    }

    final NumberRange computeAxisRange(Axis<?, ?> axis) {
        return (NumberRange) (axis.isXAxis() ? this.primaryRange.copy() : this.secondaryRange.copy());
    }

    /**
     * Query the selection state of the series. If the value of the flag is <code>false</code>
     * then this series is not selected.
     * @return <code>this.selected</code>
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Set the new state of selection for this Series and apply it to each of its points.
     * @param selected if the Series is selected or not
     */
    @Override
    public void setSelected(boolean selected) {
        // An unchanged value returns early with no redraw. Points are marked under the lock. The
        // redraw happens after the lock is released and only when attached to a chart view.
        if (this.selected != selected) {
            synchronized (ChartLock.lock) {
                this.selected = selected;
                if (this.pointStore != null) {
                    int length = this.pointStore.points.length;
                    int i = 0;
                    while (i < length) {
                        InternalDataPoint internalDataPoint = this.pointStore.points[i];
                        this.pointStore.setPointSelected(selected, internalDataPoint.index);
                        i++;
                    }
                }
            }
            if (this.chartView != null) {
                this.seriesDrawer.invalidate();
                this.chartView.redraw(this);
            }
        }
    }

    void renderSeries(Series.Direction direction, Transform direct, boolean animate, SeriesRenderer.DataPointOptions styleOptions) {
        SeriesRenderer.renderPoints(this, direction, direct, animate, getDataPoints(styleOptions));
    }


    /**
     * styleOptions is ignored here, and the store's own array is returned.
     */
    InternalDataPoint[] getDataPoints(SeriesRenderer.DataPointOptions styleOptions) {
        return this.pointStore.points;
    }


    SeriesDirection getPrimaryDirection() {
        return SeriesDirection.CROW_FLIES;
    }


    SeriesDirection getSecondaryDirection() {
        return SeriesDirection.HORIZONTAL;
    }

    /**
     * Always clears the transform, whatever is passed in.
     */
    void applyDirection(Series.Direction direction, Transform direct) {
        direction.setTransform((Transform) null);
    }

    /**
     * Visibility of CrosshairSettings for the Series
     * @return visibility
     */
    public boolean isCrosshairEnabled() {
        return this.crosshairSettings.enabled;
    }

    /**
     * Set the visibility of CrosshairSettings for the Series. When
     * a Series is not visible, the Crosshair point data will not display for this series.
     * @param crosshairEnabled <code>true</code> this series is displayed in the Crosshair of the Chart
     * <code>false</code> otherwise
     */
    public void setCrosshairEnabled(boolean crosshairEnabled) {
        // Changes the flag only; no lock is taken and no redraw is triggered.
        this.crosshairSettings.enabled = crosshairEnabled;
    }


    public Orientation getOrientation() {
        return this.orientation;
    }


    @Override
    double getBaselineX() {
        if (this.animationOrigin.xFraction != null) {
            // Interpolates between the X range ends by xFraction. For example, range 0..10 with
            // fraction 0.2 gives 2. Without a fraction, the midpoint is used, which is 5 for that
            // range.
            return (getXAxis().currentRange.minimum * (1.0d - ((double) this.animationOrigin.xFraction.floatValue()))) + (getXAxis().currentRange.maximum * ((double) this.animationOrigin.xFraction.floatValue()));
        }
        return 0.5d * (getXAxis().currentRange.minimum + getXAxis().currentRange.maximum);
    }


    @Override
    double getBaselineY() {
        if (this.animationOrigin.yFraction != null) {
            return (getYAxis().currentRange.minimum * (1.0d - ((double) this.animationOrigin.yFraction.floatValue()))) + (getYAxis().currentRange.maximum * ((double) this.animationOrigin.yFraction.floatValue()));
        }
        return 0.5d * (getYAxis().currentRange.minimum + getYAxis().currentRange.maximum);
    }


    /**
     * Stacking is off by default for Cartesian series.
     */
    boolean supportsStacking() {
        return false;
    }


    boolean isLabelLayoutNeeded() {
        return this.seriesGroup.isLabelLayoutNeeded(this);
    }

    abstract CrosshairSettings createCrosshairSettings();
}
