package com.rentavan.charts;

/**
 * Event that runs the {@link Action} of each listener it is dispatched to.
 */
class ActionDispatcher extends ChartEvent {
    /**
     * One shared handler instance serves every dispatcher.
     */
    static final ChartEvent.Handler NO_OP_HANDLER = new ChartEvent.Handler();

    interface Action extends ChartEvent.Listener {
        void execute();
    }

    @Override
    void dispatch(ChartEvent.Listener action) {
        // The listener must implement Action, otherwise the cast throws ClassCastException.
        handle((Action) action);
    }

    @Override
    ChartEvent.Handler createHandler() {
        return NO_OP_HANDLER;
    }

    void handle(Action action) {
        action.execute();
    }
}
