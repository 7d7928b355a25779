/*
 * Callback that reports a requested move from a source screen to a destination.
 */
package com.cyvivio.reminders;

public interface NavigationListener {
    public abstract void onNavigate(final Enum source, final Enum destination);
}
