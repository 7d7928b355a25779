package com.rentavan.charts;

/**
 * A {@link TickListener} that does nothing.
 */
final class NoOpListener implements TickListener {
    /**
     * Both callbacks are empty, so this fits anywhere a TickListener is required but nothing
     * should happen.
     */
    @Override
    public final void reset() {
        // no-op
    }
    
    @Override
    public final void onTick(long nanos) {
        // no-op
    }
}
