package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures;

import android.view.MotionEvent;

/**
 * Implementations keep their own gesture state, changed only through onTouchEvent. isScaling and
 * isDragging report that state, and detected gestures go to the listener set here.
 */
public interface GestureDetector {

    /**
     * Informs whether a scaling action is currently being performed or not.
     *
     * @return Whether a scaling action is being done
     */
    public boolean isScaling();

    /**
     * Informs whether a dragging action is currently being performed or not.
     *
     * @return Whether a dragging action is being done
     */
    public boolean isDragging();

    /**
     * Set a new OnGestureListener to be used when a gesture is detected
     *
     * @param listener - The new gesture listener. {@link OnGestureListener}
     */
    public void setOnGestureListener(final OnGestureListener listener);

    /**
     * Handles a TouchEvent and updates the internal state according to the
     * event.
     *
     * @param ev - TouchEvent to handle.
     * @return {@code True} if the event was handled, {@code False} otherwise.
     */
    public boolean onTouchEvent(final MotionEvent ev);
}
