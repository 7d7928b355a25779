/*
 * Callback through which deletion of a reminder is requested by its id.
 */
package com.cyvivio.reminders;

public interface DeleteRequestListener {
    public abstract void requestDelete(final int reminderId);
}
