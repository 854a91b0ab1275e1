/*
 * Callbacks a gesture detector delivers: drag offsets, a fling's start point with its velocities,
 * and a scale factor around a focus point.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures;

public interface OnGestureListener {

    public void onDrag(final float deltaX, final float deltaY);

    public void onFling(final float startX, final float startY, final float velocityX, final float velocityY);

    public void onScale(final float scaleFactor, final float focusX, final float focusY);
}
