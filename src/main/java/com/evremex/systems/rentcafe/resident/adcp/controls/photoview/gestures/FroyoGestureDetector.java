/*
 * Turns raw touch events into the drag, fling and pinch callbacks of OnGestureListener. Every
 * event goes first to a ScaleGestureDetector, whose scale steps are forwarded as onScale. The
 * active pointer id is then updated from down, up and pointer-up events, and its index is looked
 * up for this event. handleDragAndFling reports moves past the touch slop as onDrag deltas and, on
 * release, hands the tracked velocity to onFling. Events are still tracked while no listener is
 * set, but nothing is reported.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.log.LogManager;

/**
 * {@link GestureDetector} for API 8 (Froyo) and up: tracks the active pointer for drags and flings
 * (with a {@link VelocityTracker}) and uses a {@link ScaleGestureDetector} for pinch zoom.
 */
@TargetApi(8)
public class FroyoGestureDetector implements GestureDetector {

    private static final String LOG_TAG = "FroyoGestureDetector";
    /**
     * Read once when the class loads.
     */
    private static final boolean DEBUG = Log.isLoggable(LOG_TAG, Log.DEBUG);
    private static final int INVALID_POINTER_ID = -1;

    protected OnGestureListener mListener;

    /**
     * Both thresholds come from ViewConfiguration and are already scaled to the screen density.
     */
    private final float mTouchSlop;
    private final float mMinimumVelocity;
    private final ScaleGestureDetector mDetector;

    /**
     * The id survives across events, while the index is recomputed for each event because indices
     * shift as pointers come and go.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private int mActivePointerIndex = 0;
    private float mLastTouchX;
    private float mLastTouchY;
    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;

    public FroyoGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();

        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                // Dropping a bad factor keeps NaN or infinity out of the listener's matrix;
                // returning false tells ScaleGestureDetector the step was not consumed.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }

                if (mListener != null) {
                    mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the scale gesture start so onScale is called.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // NO-OP
            }
        };
        mDetector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    public void setOnGestureListener(final OnGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isScaling() {
        return mDetector.isInProgress();
    }

    @Override
    public boolean isDragging() {
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The scale detector sees each event before the drag logic, so isScaling reflects this
        // event when onDrag is reached.
        mDetector.onTouchEvent(ev);

        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The active pointer has gone up: pick a new active pointer and adjust accordingly
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // With two pointers, if the one at index 0 lifts the other at index 1 becomes
                    // active; resetting the last position to it keeps the next move from jumping.
                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                }
                break;
        }

        // findPointerIndex returns a negative value for an id not in this event, so index 0 is
        // used instead.
        mActivePointerIndex = ev.findPointerIndex((mActivePointerId != INVALID_POINTER_ID) ? mActivePointerId : 0);
        if (mActivePointerIndex < 0) {
            mActivePointerIndex = 0;
        }

        return handleDragAndFling(ev);
    }

    private float getActiveX(MotionEvent ev) {
        try {
            // Falls back to the primary pointer if the stored index is not valid for this event.
            return ev.getX(mActivePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    private float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(mActivePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    private boolean handleDragAndFling(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A new tracker is started with each gesture and fed the down event as its first
                // sample.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);

                mLastTouchX = getActiveX(ev);
                mLastTouchY = getActiveY(ev);
                mIsDragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                if (!mIsDragging) {
                    // Only start dragging once the finger has moved further than the touch slop
                    mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
                }

                if (mIsDragging) {
                    if (mListener != null) {
                        mListener.onDrag(dx, dy);
                    }
                    mLastTouchX = x;
                    mLastTouchY = y;

                    // While under the slop, moves are not added to the tracker.
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                recycleVelocityTracker();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mIsDragging && mVelocityTracker != null) {
                    mLastTouchX = getActiveX(ev);
                    mLastTouchY = getActiveY(ev);

                    // Compute the velocity over the last second
                    mVelocityTracker.addMovement(ev);
                    // A unit of 1000 gives velocities in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);

                    final float vX = mVelocityTracker.getXVelocity();
                    final float vY = mVelocityTracker.getYVelocity();

                    // If the velocity is greater than the minimum, call the listener
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity && mListener != null) {
                        if (DEBUG) {
                            LogManager.getLogger().d(LOG_TAG, "onFling: " + vX + ", " + vY);
                        }
                        // The velocity is passed negated; the start point is where the finger
                        // lifted.
                        mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
                    }
                }

                recycleVelocityTracker();
                break;
            }
        }

        // Always consumes the event, so the caller treats every touch as handled by this detector.
        return true;
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // Clearing the flag here means both cancel and release end the drag.
        mIsDragging = false;
    }
}
