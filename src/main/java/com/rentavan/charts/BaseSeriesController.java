/*
 * Abstract SeriesController base that returns a default collaborator from each factory hook: a
 * delegating layout provider, point selection, no pre-update action, a default post-update
 * callback, animator, hit tester and snapshotter, standard render mode, and an invalidator.
 * Subclasses can override any hook whose default does not fit their series.
 */
package com.rentavan.charts;

/**
 * An implementation of {@link SeriesController} that
 * configures many common objects that are required by most series.
 */
abstract class BaseSeriesController<T extends SeriesStyle> extends SeriesController<T> {

    @Override
    public LayoutProvider createLayoutProvider() {
        return new DelegatingLayoutProvider(new LayoutStrategy());
    }

    @Override
    public SelectionHandler createSelectionHandler() {
        return new PointSelectionHandler();
    }

    @Override
    public InternalDataSeriesUpdater.PreUpdateCallback getPreUpdateCallback() {
        // Returns a shared constant, whereas the create methods build a new object on each call.
        return InternalDataSeriesUpdater.PreUpdateCallback.NO_ACTION;
    }

    @Override
    public InternalDataSeriesUpdater.PostUpdateCallback getPostUpdateCallback() {
        return new DefaultPostUpdateCallback();
    }

    @Override
    public SeriesAnimator createAnimator() {
        return new DefaultSeriesAnimator();
    }

    @Override
    public HitTester createHitTester() {
        return new DefaultHitTester();
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.STANDARD;
    }

    @Override
    public Snapshotter createSnapshotter() {
        return new DefaultSnapshotter();
    }

    @Override
    public Invalidator createInvalidator() {
        return new Invalidator() {
            @Override
            public void invalidate(Series<?> series) {
                // Ignores which series changed and redraws the whole series view of the series'
                // chart.
                series.chart.seriesView.invalidate();
            }
        };
    }
}
