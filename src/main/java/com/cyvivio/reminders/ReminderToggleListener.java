package com.cyvivio.reminders;

/**
 * Reports a reminder's new enabled state, as switched from the list.
 */
public interface ReminderToggleListener {
    public abstract void onReminderToggled(final int reminderId, final boolean enabledState);
}
