/*
 * Records the touch samples of one pointer, identified by pointer id, and derives movement from
 * them. addEvent appends samples, skipping one equal to the last. markLatest remembers the current
 * end, so getLatestVector measures movement since then. onActionChanged tracks whether the pointer
 * is down and keeps the last sample at lift or cancel, from which getFirstEventTime measures the
 * gesture. Velocity comes from a VelocityTracker reached through a holder, which clear also
 * resets.
 */
package com.rentavan.charts;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.ArrayList;

class TouchTracker {

    private final ArrayList<TouchSample> events;
    private final int pointerId;
    private final VelocityTrackerHolder velocityHolder;
    private int pointerIndex;
    private boolean active;
    private TouchSample lastUpEvent;

    TouchTracker(int pointerId, VelocityTrackerHolder velocityHolder) {
        this.events = new ArrayList<TouchSample>();
        this.pointerId = pointerId;
        this.velocityHolder = velocityHolder;
    }

    void clear() {
        pointerIndex = 0;
        events.clear();
        // The holder may have no tracker yet, so null is checked here and in getVelocity.
        if (velocityHolder.getVelocityTracker() != null) {
            velocityHolder.getVelocityTracker().clear();
        }
    }

    void reset() {
        // Unlike clear, this also forgets the lift sample, so getFirstEventTime returns 0 until
        // the pointer lifts again.
        lastUpEvent = null;
        clear();
    }

    TouchSample getLatestEvent() {
        // Throws when no samples are recorded, because getEvent indexes the list directly.
        return getEvent(pointerIndex);
    }

    VectorF getLatestVector() {
        // Movement from the marked sample to the newest one; it is zero if nothing was added since
        // markLatest.
        return getVectorBetween(pointerIndex, events.size() - 1);
    }

    VectorF getVectorBetween(int startIndex, int endIndex) {
        VectorF vector;
        final int size = events.size();
        // Out-of-range or non-increasing indices yield a zero vector instead of throwing; for
        // example, start 2 and end 2 give (0, 0).
        if (startIndex < endIndex && startIndex >= 0 && size > endIndex) {
            vector = VectorF.between(events.get(startIndex).position, events.get(endIndex).position);
        } else {
            vector = new VectorF(0F, 0F);
        }
        return vector;
    }

    TouchSample getFirstEvent() {
        return getEvent(0);
    }

    long getFirstEventTime() {
        // Measured by timeSince from the first sample to the lift sample; 0 before any lift.
        return lastUpEvent != null ? lastUpEvent.timeSince(getFirstEvent())
                : 0L;
    }

    TouchSample getEvent(int index) {
        return events.get(index);
    }

    VectorF getVelocity() {
        float magnitudeX = 0F;
        float magnitudeY = 0F;
        VelocityTracker velocity = velocityHolder.getVelocityTracker();
        if (velocity != null) {
            // Units of 1000 give velocity in pixels per second, read back for this pointer id
            // only.
            velocity.computeCurrentVelocity(1000);
            magnitudeX = velocity.getXVelocity(pointerId);
            magnitudeY = velocity.getYVelocity(pointerId);
        }
        return new VectorF(magnitudeX, magnitudeY);
    }

    void onActionChanged(int actionChange) {
        switch (actionChange) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                active = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Captured before active is cleared; it is null if no sample was recorded.
                lastUpEvent = getLastEvent();
                active = false;
                break;
            default:
                break;
        }
    }

    boolean addEvent(TouchSample event) {
        boolean added;
        // Skips a sample equal to the last one, so repeats add no zero-length steps.
        if (events.isEmpty() || event.equals(getLastEvent()) == false) {
            events.add(event);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    boolean isMovingBeyond(float screenPointThreshold) {
        boolean moving = false;
        float aggregatedX = 0F, aggregatedY = 0F;
        for (int i = 0; i < events.size() - 1; i++) {
            final VectorF latestVector = getVectorBetween(i, i + 1).absolute();
            aggregatedX += latestVector.x;
            aggregatedY += latestVector.y;
            // Sums absolute step lengths per axis, so back-and-forth motion adds up; with
            // threshold 10 and x steps of 6 and 5, it is moving after the second step (11 > 10).
            if (aggregatedX > screenPointThreshold || aggregatedY > screenPointThreshold) {
                moving = true;
                break;
            }
        }
        return moving;
    }

    TouchSample getLastEvent() {
        return events.isEmpty() ? null : getEvent(events.size() - 1);
    }

    void markLatest() {
        // With no samples the index becomes -1, which getLatestVector treats as a zero vector.
        pointerIndex = events.size() - 1;
    }

    boolean isActive() {
        return active;
    }
}
