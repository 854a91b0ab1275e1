/*
 * Gives an image view pinch zoom, double-tap zoom, drag and fling by driving its image matrix. The
 * constructor switches the view to the matrix scale type, registers this object for touch and
 * layout events, and passes it to the scale/drag detector so drags, pinches and flings come back
 * through onDrag, onScale and onFling. Each of those changes only mSuppMatrix; the shown matrix is
 * mBaseMatrix (the fit) followed by mSuppMatrix. checkAndDisplayMatrix clamps mSuppMatrix to the
 * drawable's edges and pushes the result. Zoom animations and flings are runnables re-posted each
 * frame, and only one fling is tracked at a time.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures.GestureDetector;
import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures.OnGestureListener;
import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.gestures.VersionedGestureDetector;
import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.log.LogManager;
import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.scrollerproxy.GingerScroller;
import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.scrollerproxy.IcsScroller;

/**
 * Attaches pinch zoom, double-tap zoom, drag and fling to an {@link ImageView}. The image view is switched to
 * {@link ScaleType#MATRIX}; the image is fitted to the view's centre and its matrix is kept within the drawable's
 * edges. Dragging at an edge lets the parent (e.g. a ViewPager) take over the gesture.
 */
public class PhotoViewAttacher implements OnGestureListener, View.OnTouchListener, View.OnLayoutChangeListener {

    private static final String LOG_TAG = "PhotoViewAttacher";
    /**
     * Read once when the class loads, so changing the log level later has no effect on this flag.
     */
    private static final boolean DEBUG = Log.isLoggable(LOG_TAG, Log.DEBUG);

    /**
     * Scales are measured on mSuppMatrix alone, so 1.0 is the fitted image and 3.0 is three times
     * that fit.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3.0f;
    /**
     * Length of a double-tap or snap-back zoom in milliseconds, used by
     * AnimatedZoomRunnable.interpolate.
     */
    private static final int ZOOM_DURATION = 200;

    /**
     * EDGE_BOTH is set when the image is no wider than the view and is centred; EDGE_NONE when
     * neither horizontal edge is reached.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    private final ImageView mImageView;
    private final GestureDetector mScaleDragDetector;
    private final android.view.GestureDetector mDoubleTapDetector;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    // Fits the drawable into the view
    private final Matrix mBaseMatrix = new Matrix();
    // Base matrix followed by the user's zoom and pan
    private final Matrix mDrawMatrix = new Matrix();
    // The user's zoom and pan
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Reused for every getDisplayRect result, so a caller's rectangle is overwritten by the next
     * call.
     */
    private final RectF mDisplayRect = new RectF();
    /**
     * Scratch array for reading matrix values in getScale.
     */
    private final float[] mMatrixValues = new float[9];

    /**
     * Written by checkMatrixBounds and read by onDrag right after it, so it reflects the position
     * after the latest drag.
     */
    private int mScrollEdge = EDGE_BOTH;
    private FlingRunnable mCurrentFlingRunnable;

    // What the base matrix was last worked out for
    private int mLastViewWidth = -1;
    /**
     * All four start at -1 so the first layout always differs; -1 is also stored when there is no
     * drawable.
     */
    private int mLastViewHeight = -1;
    private int mLastDrawableWidth = -1;
    private int mLastDrawableHeight = -1;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;

        // setImageMatrix only affects drawing in the matrix scale type.
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);

        mScaleDragDetector = VersionedGestureDetector.newInstance(imageView.getContext(), this);

        mDoubleTapDetector = new android.view.GestureDetector(imageView.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        try {
                            // Cycles the zoom: at 1.2 it animates to 1.75, at 2.0 to 3.0, and at
                            // 3.0 or above back to 1.0, always around the tapped point.
                            float scale = getScale();
                            float x = e.getX();
                            float y = e.getY();

                            if (scale < MID_SCALE) {
                                setScale(MID_SCALE, x, y);
                            } else if (scale < MAX_SCALE) {
                                setScale(MAX_SCALE, x, y);
                            } else {
                                setScale(MIN_SCALE, x, y);
                            }
                        } catch (ArrayIndexOutOfBoundsException e1) {
                            // Can sometimes happen when getX() and getY() are called
                        }
                        return true;
                    }
                });

        // Before layout the content size is zero or negative, so the base matrix stays identity;
        // onLayoutChange calls update again once real sizes differ from the recorded ones.
        update();
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (mScaleDragDetector.isScaling()) {
            return; // Do not drag while scaling
        }

        if (DEBUG) {
            LogManager.getLogger().d(LOG_TAG, String.format("onDrag: dx: %.2f. dy: %.2f", dx, dy));
        }

        // The raw translation is applied first and then clamped, so dragging past an edge is
        // undone by checkMatrixBounds.
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();

        // Let the parent take the gesture once the image is dragged against an edge
        ViewParent parent = mImageView.getParent();
        // With the image resting on its left edge, a rightward move of at least one pixel releases
        // the parent so it can scroll or page; EDGE_BOTH releases on any drag.
        if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                || (mScrollEdge == EDGE_RIGHT && dx <= -1f))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (DEBUG) {
            LogManager.getLogger().d(LOG_TAG, "onFling. sX: " + startX + " sY: " + startY + " Vx: " + velocityX
                    + " Vy: " + velocityY);
        }

        // Starting a fling drops any running one so two runnables never translate the matrix
        // together.
        cancelFling();
        mCurrentFlingRunnable = new FlingRunnable(mImageView.getContext());
        mCurrentFlingRunnable.fling(getImageViewWidth(), getImageViewHeight(), (int) velocityX, (int) velocityY);
        mImageView.post(mCurrentFlingRunnable);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        if (DEBUG) {
            LogManager.getLogger().d(LOG_TAG, String.format("onScale: scale: %.2f. fX: %.2f. fY: %.2f",
                    scaleFactor, focusX, focusY));
        }

        // The check uses the scale before this step and only blocks steps that move further out of
        // range, so at 3.2 a factor of 1.1 is ignored while 0.9 applies; one step may still carry
        // past a limit.
        float scale = getScale();
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndDisplayMatrix();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Without a drawable the event is not consumed and neither detector sees it.
        if (!hasDrawable()) {
            return false;
        }

        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the parent from intercepting; onDrag gives the gesture back at an edge
                ViewParent parent = v.getParent();
                if (parent != null) {
                    // The parent is blocked from intercepting at the start of every gesture;
                    // onDrag hands it back when the image sits against an edge.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // A new touch stops a running fling so the finger takes over immediately.
                cancelFling();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Zoomed out below the minimum: zoom back to it
                if (getScale() < MIN_SCALE) {
                    RectF rect = getDisplayRect();
                    if (rect != null) {
                        v.post(new AnimatedZoomRunnable(getScale(), MIN_SCALE, rect.centerX(), rect.centerY()));
                        handled = true;
                    }
                }
                break;
        }

        // Both detectors receive every event, and the event counts as handled if either consumes
        // it.
        if (mScaleDragDetector.onTouchEvent(ev)) {
            handled = true;
        }

        if (mDoubleTapDetector.onTouchEvent(ev)) {
            handled = true;
        }

        return handled;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        // Work the base matrix out again when the view's size or the drawable's size has changed
        Drawable d = mImageView.getDrawable();
        int drawableWidth = (d != null) ? d.getIntrinsicWidth() : -1;
        int drawableHeight = (d != null) ? d.getIntrinsicHeight() : -1;

        // Comparing against the recorded sizes avoids resetting the user's zoom on layout passes
        // that change nothing.
        if (getImageViewWidth() != mLastViewWidth || getImageViewHeight() != mLastViewHeight
                || drawableWidth != mLastDrawableWidth || drawableHeight != mLastDrawableHeight) {
            update();
        }
    }

    /**
     * Fits the drawable to the view again and drops the user's zoom and pan.
     */
    private void update() {
        // A running fling would keep translating the matrix that is about to be reset.
        cancelFling();

        Drawable d = mImageView.getDrawable();
        mLastViewWidth = getImageViewWidth();
        mLastViewHeight = getImageViewHeight();
        mLastDrawableWidth = (d != null) ? d.getIntrinsicWidth() : -1;
        mLastDrawableHeight = (d != null) ? d.getIntrinsicHeight() : -1;

        mBaseMatrix.reset();
        // ScaleToFit.CENTER scales uniformly and centres: a 1000x500 drawable in a 500x500 view
        // becomes 500x250 with its top at 125.
        if (mLastViewWidth > 0 && mLastViewHeight > 0 && mLastDrawableWidth > 0 && mLastDrawableHeight > 0) {
            RectF src = new RectF(0, 0, mLastDrawableWidth, mLastDrawableHeight);
            RectF dst = new RectF(0, 0, mLastViewWidth, mLastViewHeight);
            mBaseMatrix.setRectToRect(src, dst, ScaleToFit.CENTER);
        }

        // Clearing the user matrix returns the scale to 1.0 on every refit.
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    private boolean hasDrawable() {
        return mImageView.getDrawable() != null;
    }

    private float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        float scaleX = mMatrixValues[Matrix.MSCALE_X];
        float skewY = mMatrixValues[Matrix.MSKEW_Y];
        // The length of the first column gives the uniform scale even if the matrix were rotated;
        // with no rotation it is simply the x scale.
        return (float) Math.sqrt((scaleX * scaleX) + (skewY * skewY));
    }

    private void setScale(float scale, float focalX, float focalY) {
        // The animation starts from the current scale, so repeated taps continue from wherever the
        // zoom is.
        mImageView.post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
    }

    private void cancelFling() {
        if (mCurrentFlingRunnable != null) {
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the base fit first and the user's zoom and pan after it; the returned
        // matrix is a shared field.
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /**
     * @return The drawable's bounds as currently displayed, or {@code null} if there is no drawable.
     */
    private RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        // Drawables without an intrinsic size report zero or negative, so no rectangle can be
        // mapped.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }

        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's own bounds through the full matrix into view coordinates.
        getDrawMatrix().mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private void checkAndDisplayMatrix() {
        // When checkMatrixBounds returns false it has already pushed the unclamped matrix.
        if (checkMatrixBounds()) {
            setImageViewMatrix(getDrawMatrix());
        }
    }

    private void setImageViewMatrix(Matrix matrix) {
        if (mImageView.getScaleType() != ScaleType.MATRIX) {
            mImageView.setScaleType(ScaleType.MATRIX);
        }
        mImageView.setImageMatrix(matrix);
    }

    /**
     * Moves the user's matrix so that the image is centred when smaller than the view, and fills it up to its
     * edges otherwise; records which horizontal edge the image rests against.
     *
     * @return {@code False} if there is no drawable to bound.
     */
    private boolean checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            // With nothing to bound, the current matrix is still shown so the view reflects the
            // reset or change.
            setImageViewMatrix(getDrawMatrix());
            return false;
        }

        final float height = rect.height();
        final float width = rect.width();
        float deltaX = 0;
        float deltaY = 0;

        final int viewHeight = getImageViewHeight();
        if (height <= viewHeight) {
            // In an 800-pixel-high view, a 400-pixel image with its top at 50 moves by 150 so its
            // top lands at 200, centred.
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            // An image taller than the view is pulled up or down so no gap shows above or below
            // it.
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        final int viewWidth = getImageViewWidth();
        if (width <= viewWidth) {
            // Horizontal rules match the vertical ones and also record the edge state for onDrag.
            deltaX = (viewWidth - width) / 2 - rect.left;
            mScrollEdge = EDGE_BOTH;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
            mScrollEdge = EDGE_LEFT;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            mScrollEdge = EDGE_RIGHT;
        } else {
            mScrollEdge = EDGE_NONE;
        }

        // The correction goes into the user matrix, so later zooms and drags start from the
        // clamped position.
        mSuppMatrix.postTranslate(deltaX, deltaY);
        return true;
    }

    private int getImageViewWidth() {
        // Content width excluding padding; before layout this can be zero or negative, which
        // update treats as no size.
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    /**
     * Zooms from one scale to another around a focal point over {@link #ZOOM_DURATION} milliseconds.
     */
    private class AnimatedZoomRunnable implements Runnable {

        private final float mFocalX;
        private final float mFocalY;
        private final long mStartTime;
        private final float mZoomStart;
        private final float mZoomEnd;

        /**
         * The start scale and start time are captured when the runnable is created, not when it
         * first runs.
         */
        AnimatedZoomRunnable(final float currentZoom, final float targetZoom, final float focalX, final float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mStartTime = System.currentTimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            float t = interpolate();
            // Halfway through a zoom from 1.0 to 1.75 the target is 1.375; at a current scale of
            // 1.2 the step scales by about 1.146.
            float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            float currentScale = getScale();
            // Guards the division when the user matrix has collapsed to zero scale.
            if (currentScale > 0) {
                float deltaScale = scale / currentScale;
                mSuppMatrix.postScale(deltaScale, deltaScale, mFocalX, mFocalY);
                checkAndDisplayMatrix();
            }

            // We haven't hit our target scale yet, so post ourselves again
            if (t < 1f) {
                // Once t reaches 1 the last frame has set the end scale exactly, because the
                // interpolator maps 1 to 1.
                mImageView.postOnAnimation(this);
            }
        }

        private float interpolate() {
            // 100 milliseconds into a 200-millisecond zoom gives 0.5 before interpolation;
            // clamping keeps late frames at the end scale.
            float t = 1f * (System.currentTimeMillis() - mStartTime) / ZOOM_DURATION;
            t = Math.min(1f, t);
            return mInterpolator.getInterpolation(t);
        }
    }

    /**
     * Moves the image along a fling, one animation frame at a time.
     */
    private class FlingRunnable implements Runnable {

        private final GingerScroller mScroller;
        private int mCurrentX;
        private int mCurrentY;

        FlingRunnable(Context context) {
            mScroller = new IcsScroller(context);
        }

        void cancelFling() {
            // Stops the scroller so the next run returns at once, even if a post is still queued.
            mScroller.forceFinished(true);
        }

        void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            final RectF rect = getDisplayRect();
            if (rect == null) {
                return;
            }

            // Scroller coordinates are how far the image's left edge lies left of the view: with
            // left at -300, width 1500 and a 500-pixel view, x starts at 300 in the range 0 to
            // 1000.
            final int startX = Math.round(-rect.left);
            final int minX;
            final int maxX;
            final int minY;
            final int maxY;

            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                // An image no wider than the view gets a zero-length range, so it cannot move on
                // that axis.
                minX = maxX = startX;
            }

            final int startY = Math.round(-rect.top);
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }

            mCurrentX = startX;
            mCurrentY = startY;

            if (DEBUG) {
                LogManager.getLogger().d(LOG_TAG, "fling. StartX:" + startX + " StartY:" + startY + " MaxX:" + maxX
                        + " MaxY:" + maxY);
            }

            // If we actually can move, fling the scroller
            if (startX != maxX || startY != maxY) {
                // The last two zeros give the scroller no overscroll beyond the computed range.
                mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            if (mScroller.isFinished()) {
                return; // Remaining post that should not be handled
            }

            if (mScroller.computeScrollOffset()) {
                final int newX = mScroller.getCurrX();
                final int newY = mScroller.getCurrY();

                // A larger scroller position means the image moves further left: going from 300 to
                // 340 translates by -40.
                mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                // The range is enforced by the scroller's limits here rather than by
                // checkMatrixBounds, so mScrollEdge is not updated during a fling.
                setImageViewMatrix(getDrawMatrix());

                // The runnable posts itself again until computeScrollOffset reports the fling is
                // over.
                mCurrentX = newX;
                mCurrentY = newY;

                // Post on the next animation frame
                mImageView.postOnAnimation(this);
            }
        }
    }
}
