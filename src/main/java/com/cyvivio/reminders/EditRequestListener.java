/*
 * Callback through which editing of a reminder is requested by its id.
 */
package com.cyvivio.reminders;

public interface EditRequestListener {
    public abstract void requestEdit(final int reminderId);
}
